package com.yy.yylivekit.model;

/**
 * The business a stream belongs to; -1 when not set.
 */
public class BuzInfo {
    /**
     * Check for -1 before treating either field as an id.
     */
    public final int buzType;
    public final int buzId;

    public BuzInfo(int buzType, int buzId) {
        this.buzType = buzType;
        this.buzId = buzId;
    }
}
