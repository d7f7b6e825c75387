/*
 * Calls a Visitor once for each item of a collection, in the collection's iteration order.
 */
package com.yy.yylivekit.utils;

import java.util.Collection;

public class CollectionUtils {

    public interface Visitor<T> {
        void visit(T item);
    }

    public static <T> void iterate(Collection<T> items, Visitor<T> visitor) {
        for (T item : items) {
            visitor.visit(item);
        }
    }
}
