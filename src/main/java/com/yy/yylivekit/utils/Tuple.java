/*
 * An immutable pair of references whose toString prints them as (a, b).
 */
package com.yy.yylivekit.utils;

public class Tuple<A, B> {
    public final A a;
    public final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
