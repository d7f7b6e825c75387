/*
 * Runs a stimulus repeatedly on its own HandlerThread, first at once and then every intervalMillis
 * after each run finishes. start replaces any running timer with a new thread, and stop removes
 * the pending callback and quits the thread. isAlive reports whether the current thread is
 * running.
 */
package com.yy.yylivekit.trigger;

import android.os.Handler;
import android.os.HandlerThread;

import com.yy.yylivekit.log.YLKLog;

public final class TimerPulse implements Pulse {

    private static final String TAG = "TimerPulse";

    private final long intervalMillis;

    private final String name;

    private HandlerThread thread;
    private Handler handler;
    private Runnable runnable;

    public TimerPulse(final String name) {
        this(name, 1000);
    }

    public TimerPulse(final String name, long intervalMillis) {
        YLKLog.i(TAG, "TimerPulse start " + name + "-Timer");
        this.intervalMillis = intervalMillis;
        this.name = name;
    }

    @Override
    public boolean isAlive() {
        // Read into a local once, so a concurrent stop that sets the field to null cannot be seen
        // between the check and the call.
        HandlerThread thread = this.thread;
        return thread == null ? false : thread.isAlive();
    }

    @Override
    public void start(final Runnable stimulus) {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (thread != null) {
            thread.quit();
        }
        YLKLog.i(TAG, "TimerPulse start runnable = [" + stimulus + "], " + name + "-Timer");
        // Each start creates a fresh thread and handler. The earlier runnable is removed from the
        // previous handler, and the previous thread quit, first.
        thread = new HandlerThread(name + "-Timer");
        thread.start();
        handler = new Handler(thread.getLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                stimulus.run();
                // Rescheduling after stimulus returns means the period is counted from the end of
                // each run, so a 200 ms stimulus with the default 1000 ms interval fires about
                // every 1200 ms.
                sendMsg(this, intervalMillis);
            }
        };
        sendMsg(runnable, 0);
    }

    private void sendMsg(Runnable runnable, long delayMillis) {
        // Posting is skipped when the thread has not started or has ended, which ends the
        // self-rescheduling chain.
        if (isAlive()) {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    @Override
    public void stop() {
        try {
            YLKLog.i(TAG, "TimerPulse remove runnable:" + this.runnable + ", " + name +"-Timer");
            if (handler != null) {
                handler.removeCallbacks(this.runnable);
                this.runnable = null;
            }

            if (thread != null && thread.quit()) {
                YLKLog.i(TAG, "TimerPulse close " + name + "-Timer");
                this.thread = null;
            }
        } catch (Exception e) {
            YLKLog.i(TAG, "stop timePulse exception:" + e);
        }
    }
}
