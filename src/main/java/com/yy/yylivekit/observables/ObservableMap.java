/*
 * Wraps a HashMap so that each put or remove tells registered observers before and after the map
 * changes. After each change, updated receives the live map. Observers are grouped per
 * registration context, and unregister removes a context's observers together. Replacing an
 * existing key is done as a full remove followed by an add. clear removes keys one by one, so
 * observers see each entry leave with its own callbacks.
 */
package com.yy.yylivekit.observables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * 支持MVVM模式的数据源结构.(<code>key</code> <code>value</code>)形式的数据结构
 *
 * @param <KeyType>   key 的类型
 * @param <ValueType> value 的类型
 */
public class ObservableMap<KeyType, ValueType> {

    /**
     * keySet and values return HashMap's live views of this map. Removing through those views
     * changes the map without calling any observer.
     */
    private HashMap<KeyType, ValueType> dictionary = new HashMap<>();
    /**
     * Observers are grouped by context object, in registration order within each group.
     */
    private HashMap<Object, ArrayList<Observer<KeyType, ValueType>>> observers = new HashMap<>();

    /**
     * 公布数据源变更
     */
    private void forAllObservers(Iterator<KeyType, ValueType> iterator) {
        // The order across contexts follows HashMap iteration and is unspecified. Within a
        // context, observers are called in registration order.
        for (ArrayList<Observer<KeyType, ValueType>> list : observers.values()) {
            for (Observer<KeyType, ValueType> o : list) {
                iterator.iterate(o);
            }
        }
    }

    //getters

    /**
     * 返回数据源大小
     */
    public int size() {
        return dictionary.size();
    }

    /**
     * key 集合
     */
    public Set<KeyType> keySet() {
        return dictionary.keySet();
    }

    /**
     * value 集合
     */
    public Collection<ValueType> values() {
        return dictionary.values();
    }

    /**
     * 往数据源中添加数据项
     *
     * @param key   key
     * @param value value
     */
    public void put(final KeyType key, final ValueType value) {
        // An existing key is first removed with its full callbacks. Putting k→2 over k→1 sends
        // willRemove(k,1), didRemove(k,1), updated, then willAdd(k,2), didAdd(k,2), updated.
        if (dictionary.containsKey(key)) {
            remove(key);
        }
        forAllObservers(new Iterator<KeyType, ValueType>() {
            @Override
            public void iterate(ObservableMap.Observer<KeyType, ValueType> observer) {
                observer.willAdd(key, value);
            }
        });
        // willAdd for every observer has finished before the map changes.
        dictionary.put(key, value);
        forAllObservers(new Iterator<KeyType, ValueType>() {
            @Override
            public void iterate(ObservableMap.Observer<KeyType, ValueType> observer) {
                observer.didAdd(key, value);
                observer.updated(dictionary);
            }
        });

    }

    /**
     * 根据 key 查询 value
     *
     * @param key key
     * @return value
     */
    public ValueType get(KeyType key) {
        return dictionary.get(key);
    }

    /**
     * 判断 key 是否存在
     *
     * @param key key
     * @return 存在返回 true,否则返回 false
     */
    public Boolean contains(KeyType key) {
        // This tests the stored value for null rather than calling containsKey. A key mapped to
        // null therefore reports false here, even though remove accepts that key.
        return dictionary.get(key) != null;
    }

    /**
     * 根据 key 移除对应的数据项
     *
     * @param key key
     */
    public void remove(final KeyType key) {
        // An absent key throws AssertionFailedError before any observer is told.
        Assert.assertTrue(dictionary.containsKey(key));
        // The value is captured before removal so that willRemove and didRemove report the same
        // pair.
        final ValueType value = dictionary.get(key);
        forAllObservers(new Iterator<KeyType, ValueType>() {
            @Override
            public void iterate(ObservableMap.Observer<KeyType, ValueType> observer) {
                observer.willRemove(key, value);
            }
        });
        dictionary.remove(key);
        forAllObservers(new Iterator<KeyType, ValueType>() {
            @Override
            public void iterate(ObservableMap.Observer<KeyType, ValueType> observer) {
                observer.didRemove(key, value);
                observer.updated(dictionary);
            }
        });
    }

    /**
     * 清空数据源
     */
    public void clear() {
        // Keys are copied out first because remove changes the map, and removing while iterating
        // keySet would throw ConcurrentModificationException. The unchecked cast succeeds because
        // KeyType[] erases to Object[].
        KeyType[] keys = (KeyType[]) (dictionary.keySet().toArray());
        for (KeyType key : keys) {
            remove(key);
        }
    }

    /**
     * 添加数据事件监听器
     *
     * @param context      设置观察者的注册时上下文
     * @param wantsInitial 是否需要触发初始化数据事件
     * @param observer     observer
     */
    public void register(Object context, Boolean wantsInitial, Observer<KeyType, ValueType> observer) {
        // A context seen for the first time gets a new list. Repeat registrations under the same
        // context append to it.
        ArrayList<Observer<KeyType, ValueType>> list = observers.get(context);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(context, list);
        }
        list.add(observer);
        // Only the observer just added gets this initial call, with the current map.
        if (wantsInitial) {
            observer.updated(dictionary);
        }
    }

    /**
     * 注销掉上下文中的监听器
     *
     * @param context 注册时上下文
     */
    public void unregister(Object context) {
        observers.remove(context);
    }

    /**
     * 监听接口抽象类
     *
     * @param <InnerKey>   key 的类型
     * @param <InnerValue> value 的类型
     */
    public static abstract class Observer<InnerKey, InnerValue> {
        /**
         * 添加数据到数据源前调用
         */
        public void willAdd(InnerKey key, InnerValue value) {

        }

        /**
         * 添加数据到数据源后方法调用
         */
        public void didAdd(InnerKey key, InnerValue value) {

        }

        /**
         * 从数据源中移除数据前调用
         */
        public void willRemove(InnerKey key, InnerValue value) {

        }

        /**
         * 从数据源中移除数据后调用
         */
        public void didRemove(InnerKey key, InnerValue value) {

        }

        /**
         * 数据源更新后方法调用
         */
        public void updated(Map<InnerKey, InnerValue> values) {

        }
    }

    /**
     * Lets forAllObservers run the loop while put and remove supply only the per-observer action.
     */
    private interface Iterator<InnerKey, InnerValue> {
        void iterate(Observer<InnerKey, InnerValue> observer);
    }
}
