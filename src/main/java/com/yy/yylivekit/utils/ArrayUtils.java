/*
 * Unboxes an Integer array into a new int array, position by position; a null element throws
 * NullPointerException.
 */
package com.yy.yylivekit.utils;

public class ArrayUtils {

    public static int[] toPrimitive(Integer[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
