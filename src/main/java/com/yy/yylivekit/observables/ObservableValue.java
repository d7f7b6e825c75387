/*
 * Holds a single value and notifies observers whenever set stores a different reference. For each
 * change, every observer's willChange is dispatched, then the value is stored, then every
 * observer's updated is dispatched. Each callback goes through that observer's own Dispatcher.
 * Observers are kept both in a flat list, which set iterates, and in per-group lists, which let a
 * whole group be removed. Observers registered with a null group share one list. onlySave stores a
 * value without any callbacks.
 */
package com.yy.yylivekit.observables;

import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.threading.Dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * 基于 MVVM(Model View ViewModel) 按照数据结构，使用观察者设计模式实现.
 */
public class ObservableValue<ValueType> {
    private static final String TAG = "ObservableValue";
    //直接使用当前线程
    private static Dispatcher directDispatcher = new Dispatcher() {
        @Override
        public void dispatch(Runnable runnable) {
            runnable.run();
        }
    };
    /**
     * Each list here is also referenced by the group field of its observers.
     */
    private Map<Object, List<Observer<ValueType>>> groups = new HashMap<>();
    /**
     * Every observer from every group, including the null group. set notifies from this list.
     */
    private List<Observer<ValueType>> observers = new ArrayList<>();
    private ValueType value;
    /**
     * removeObserver(Object) only looks in groups, so observers in this list can only be removed
     * one at a time.
     */
    private List<Observer<ValueType>> nullGroup = new ArrayList<>();

    /**
     * 通过初始值，构建对象
     */
    public ObservableValue(ValueType initial) {
        value = initial;
    }

    /**
     * 获取泛型对应的值
     */
    public ValueType get() {
        return value;
    }

    /**
     * 入参数值，给泛型对象赋值
     */
    public void set(final ValueType newValue) {
        // This compares references, not equals. Two distinct String objects with the same text
        // still trigger callbacks.
        if (newValue == value) {
            YLKLog.i(TAG, "set same value, ignore: oldValue = [" + value + "] newValue = [" + newValue + "] this：" + this);
            return;
        }
        YLKLog.i(TAG, "set called with: newValue = " + newValue + " oldValue = " + value + " this: " + this);
        // The snapshot means that observers added or removed inside a callback do not change who
        // is notified in this round.
        List<Observer<ValueType>> cpy = new ArrayList<>(this.observers);
        // Captured so every dispatched task reports the same from value, even if it runs after the
        // field changes.
        final ValueType oldValue = this.value;
        for (final Observer<ValueType> o : cpy) {
            o.dispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    o.willChange(oldValue, newValue);
                }
            });
        }
        this.value = newValue;
        for (final Observer<ValueType> o : cpy) {
            o.dispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    o.updated(false, oldValue, newValue);
                }
            });
        }
    }

    /**
     * 注册添加观察者
     *
     * @param group        利用注册时的上下文进行分组
     * @param wantsInitial 是否需要触发初始化事件更新
     * @param dispatcher   事件分发句柄
     * @param observer     观察者
     */
    public void addObserver(Object group, boolean wantsInitial, Dispatcher dispatcher, final Observer<ValueType> observer) {
        // A null dispatcher falls back to direct calls. Both dispatcher and group are stored on
        // the observer itself, so adding one observer to two values keeps only the later settings.
        observer.dispatcher = dispatcher == null ? directDispatcher : dispatcher;
        List<Observer<ValueType>> obsGroup;
        if (group == null) {
            obsGroup = nullGroup;
        } else {
            obsGroup = this.groups.get(group);
            if (obsGroup == null) {
                obsGroup = new ArrayList<>();
                this.groups.put(group, obsGroup);
            }
        }
        observer.group = obsGroup;
        obsGroup.add(observer);
        // The observer is added to both lists. Adding the same observer twice puts it in each list
        // twice.
        this.observers.add(observer);
        if (wantsInitial) {
            observer.dispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the task runs, so the value reported is whatever is
                    // current at that moment. from and to are equal, and isInitial is true.
                    observer.updated(true, ObservableValue.this.value, ObservableValue.this.value);
                }
            });
        }
    }

    /**
     * 添加观察者
     */
    public void addObserver(Object group, boolean wantsInitial, Observer<ValueType> observer) {
        // Uses synchronous, same-thread dispatch.
        addObserver(group, wantsInitial, directDispatcher, observer);
    }

    /**
     * 移除观察者
     */
    public void removeObserver(Object group) {
        // An unknown group, or null, returns with nothing removed.
        List<Observer<ValueType>> obsGroup = this.groups.get(group);
        if (obsGroup == null) {
            return;
        }
        // removeAll drops every occurrence of these observers from the flat list.
        this.observers.removeAll(obsGroup);
        obsGroup.clear();
        this.groups.remove(group);
    }

    /**
     * 移除指定观察者
     */
    public void removeObserver(Observer<ValueType> observer) {
        // junit's assertTrue throws AssertionFailedError for an observer that is not registered.
        Assert.assertTrue("无法移除一个已经不存在的观察者", this.observers.contains(observer));
        // ArrayList.remove(Object) deletes only the first occurrence from each list.
        observer.group.remove(observer);
        this.observers.remove(observer);
    }

    /**
     * 返回当前对象各观察者分组的数量信息
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(makeGroupString(nullGroup, ""));
        for (Object g : this.groups.keySet()) {
            List<Observer<ValueType>> group = groups.get(g);
            // Groups are labelled by the key's simple class name, so two contexts of one class
            // print the same label. The null group always comes first, with an empty name.
            String groupName = g.getClass().getSimpleName();
            sb.append(", ").append(makeGroupString(group, groupName));
        }

        return sb.toString();
    }

    /**
     * 返回该分组内的观察者的size信息
     */
    private String makeGroupString(List<Observer<ValueType>> group, String groupName) {
        return "{" + groupName + ": " + group.size() + "}";
    }

    /**
     * 仅仅更新当前 ObservableValue 的值，并不触发事件
     */
    public void onlySave(ValueType newValue) {
        // Same reference check as set. No observer is notified in either branch.
        if (newValue == value) {
            YLKLog.i(TAG, "onlySave() called with: oldValue = [" + value + "]" + newValue + "[" + newValue + "]");
            return;
        }
        this.value = newValue;
    }

    /**
     * 观察者数据源实体
     *
     * @param <InnerType> 泛型
     */
    public static abstract class Observer<InnerType> {
        /**
         * Assigned by addObserver before any callback is dispatched.
         */
        private Dispatcher dispatcher;
        /**
         * The group list this observer was added to. removeObserver(observer) removes it from this
         * list.
         */
        private List<Observer<InnerType>> group;

        /**
         * 值变更前触发
         *
         * @param from old 数据
         * @param to   new 数据
         */
        public void willChange(InnerType from, InnerType to) {

        }

        /**
         * 值变更后触发，或注册时的初始回调
         *
         * @param isInitial 是否为注册时的初始回调
         * @param from      old 数据
         * @param to        new 数据
         */
        public void updated(boolean isInitial, InnerType from, InnerType to) {
        }
    }
}
