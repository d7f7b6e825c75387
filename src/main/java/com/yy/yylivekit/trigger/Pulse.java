package com.yy.yylivekit.trigger;

/**
 * A source of regular ticks.
 */
public interface Pulse {
    /**
     * Whether the pulse is currently running.
     */
    boolean isAlive();

    /** Runs stimulus on every tick until stop(). */
    void start(Runnable stimulus);

    void stop();
}
