package com.yy.yylivekit.threading;

/**
 * Runs a task somewhere: on the caller's thread, the main thread or a worker.
 */
public interface Dispatcher {
    /**
     * Where, and whether immediately, the runnable runs is up to the implementation.
     */
    void dispatch(Runnable runnable);
}
