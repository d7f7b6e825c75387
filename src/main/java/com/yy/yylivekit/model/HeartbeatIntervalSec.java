package com.yy.yylivekit.model;

/**
 * A publisher's heartbeat interval and the silence after which it counts as gone, in seconds.
 */
public class HeartbeatIntervalSec {
    /**
     * These are boxed, so either may be null. Unboxing a null throws NullPointerException.
     */
    public final Long interval;
    public final Long timeout;

    public HeartbeatIntervalSec(Long interval, Long timeout) {
        this.interval = interval;
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "HeartbeatIntervalSec{interval=" + interval + ", timeout=" + timeout + "}";
    }
}
