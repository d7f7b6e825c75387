/*
 * Wraps an ArrayList so that each add or remove tells registered observers twice. First it sends
 * willAdd or willRemove while the list is unchanged. Then it sends didAdd or didRemove, followed
 * by updated(false, list), after the change. Observers are grouped under an arbitrary context
 * object, and unregister drops a whole group at once. clear and remove(object) both go through
 * remove(index), so each element removed produces its own set of callbacks. Reads such as get, at
 * and size send no callbacks.
 */
package com.yy.yylivekit.observables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/**
 * 支持MVVM模式的数据源结构, 当发生数据更新的时候触发相应的回调
 *
 * @param <ValueType> 可泛型的数据类型
 */
public class ObservableList<ValueType> {
    /**
     * get() returns this same instance, so edits made through it reach no observer. updated also
     * receives this live list rather than a snapshot.
     */
    private final List<ValueType> list = new ArrayList<>();
    /**
     * One context can own several observers, kept in registration order within its own list.
     */
    private final HashMap<Object, ArrayList<Observer<ValueType>>> observers = new HashMap<>();

    /**
     * 公布数据源变更
     */
    private void forAllObservers(Iterator<ValueType> iterator) {
        // Within a context, observers are called in registration order. HashMap does not specify
        // the order in which contexts come up.
        for (ArrayList<Observer<ValueType>> list : observers.values()) {
            for (Observer<ValueType> o : list) {
                iterator.iterate(o);
            }
        }
    }

    //getter

    /**
     * 获取数据源
     */
    public List<ValueType> get() {
        return list;
    }

    /**
     * 数据源的大小
     */
    public int size() {
        return list.size();
    }

    /**
     * 数据源是否为空
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * 往数据源中添加数据
     */
    public void add(final ValueType object) {
        // Every observer's willAdd runs before insertion, so an observer that reads the list here
        // sees its prior contents.
        forAllObservers(new Iterator<ValueType>() {
            @Override
            public void iterate(Observer<ValueType> observer) {
                observer.willAdd(object);
            }
        });
        list.add(object);
        // Each observer gets didAdd and then updated before the next observer is called. isInitial
        // is false for ordinary changes.
        forAllObservers(new Iterator<ValueType>() {
            @Override
            public void iterate(Observer<ValueType> observer) {
                observer.didAdd(object);
                observer.updated(false, list);
            }
        });
    }

    /**
     * 像数据源中某个位置处添加数据
     *
     * @param index  指定的位置
     * @param object 数据
     */
    public void add(int index, final ValueType object) {
        forAllObservers(new Iterator<ValueType>() {
            @Override
            public void iterate(Observer<ValueType> observer) {
                observer.willAdd(object);
            }
        });
        // ArrayList accepts 0 to size inclusive. Any other index throws IndexOutOfBoundsException
        // after willAdd has already gone to every observer.
        list.add(index, object);
        forAllObservers(new Iterator<ValueType>() {
            @Override
            public void iterate(Observer<ValueType> observer) {
                observer.didAdd(object);
                observer.updated(false, list);
            }
        });
    }

    /**
     * 移除一个数据对象
     *
     * @param object 当前待移除的数据对象
     */
    public void remove(final ValueType object) {
        // junit's assertTrue throws AssertionFailedError whenever the condition is false, whatever
        // the JVM assertion flags. An absent object therefore stops the call here.
        Assert.assertTrue(list.contains(object));
        if (!list.contains(object)) {
            return;
        }
        // indexOf takes the first equal element, so only the earliest duplicate goes. For example,
        // removing a from [a, b, a] leaves [b, a].
        int idx = list.indexOf(object);
        remove(idx);
    }

    /**
     * 在指定位置移除一个数据源对象
     *
     * @param index 对象的位置
     */
    public void remove(int index) {
        // This rejects index >= size. A negative index passes this check and then fails in
        // list.get with IndexOutOfBoundsException.
        Assert.assertTrue(list.size() > index);
        // The element is captured before removal so that the same object can be reported to both
        // willRemove and didRemove.
        final ValueType object = list.get(index);
        forAllObservers(new Iterator<ValueType>() {
            @Override
            public void iterate(Observer<ValueType> observer) {
                observer.willRemove(object);
            }
        });
        list.remove(index);
        forAllObservers(new Iterator<ValueType>() {
            @Override
            public void iterate(Observer<ValueType> observer) {
                observer.didRemove(object);
                observer.updated(false, list);
            }
        });
    }

    /**
     * 获取数据源中某一位置处的数据对象
     */
    public ValueType at(int index) {
        return list.get(index);
    }

    /**
     * 清空数据源
     */
    public void clear() {
        // Elements are removed from the front one at a time, with full callbacks for each.
        // Clearing [x, y, z] sends three updated calls, seeing lists of size 2, 1 and 0.
        while (!list.isEmpty()) {
            ValueType object = list.get(0);
            remove(object);
        }
    }

    /**
     * 判断数据源中是否包含某一对象
     */
    public Boolean contains(ValueType object) {
        return list.contains(object);
    }

    /**
     * 注册一个数据源监听器
     *
     * @param context       注册事件的上下文
     * @param wantsInitial  是否需要触发一次数据源更新事件
     * @param observer      需要监听的对象
     */
    public void register(Object context, Boolean wantsInitial, Observer<ValueType> observer) {
        // A context seen for the first time gets a fresh list. A later register call with the same
        // context appends to it, and an observer registered twice is notified twice.
        ArrayList<Observer<ValueType>> itsObservers = observers.get(context);
        if (itsObservers == null) {
            itsObservers = new ArrayList<>();
            observers.put(context, itsObservers);
        }
        itsObservers.add(observer);
        // The initial call goes only to the new observer, with isInitial true and the current
        // list.
        if (wantsInitial) {
            observer.updated(true, list);
        }
    }

    /**
     * 注销掉上下文中的监听器
     */
    public void unregister(Object context) {
        // Removes every observer under this context at once.
        observers.remove(context);
    }

    /**
     * 返回数据源列表中数据信息
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The header counts contexts, not observers. A single element is printed right after the
        // header: [a] with no contexts gives "(ObservableList[0]a\n)".
        sb.append("(ObservableList[").append(observers.size()).append("]");
        if (list.size() == 0) {
            sb.append(" <empty> ");
        } else if (list.size() > 1) {
            sb.append("\n");
        }

        for (ValueType v : list) {
            sb.append(v).append("\n");
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * 数据源监听接口抽象类
     *
     * @param <InnerValue> 泛型
     */
    public static abstract class Observer<InnerValue> {
        /**
         * 添加数据到数据源前调用
         */
        public void willAdd(InnerValue object) {
        }

        /**
         * 添加数据到数据源后调用
         */
        public void didAdd(InnerValue object) {
        }

        /**
         * 从数据源中移除数据前调用
         */
        public void willRemove(InnerValue object) {
        }

        /**
         * 从数据源中移除数据后调用
         */
        public void didRemove(InnerValue object) {
        }

        /**
         * 数据源更新后调用
         */
        public void updated(boolean isInitial, List<InnerValue> objects) {
        }
    }

    /**
     * Lets forAllObservers run the loop while each mutator supplies only the per-observer action.
     */
    private interface Iterator<InnerValue> {
        void iterate(ObservableList.Observer<InnerValue> observer);
    }
}
