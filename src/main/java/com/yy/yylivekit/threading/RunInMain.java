package com.yy.yylivekit.threading;

import android.os.Handler;
import android.os.Looper;

public class RunInMain {

    /**
     * Bound to the main looper once, whichever thread first loads this class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Posts the job to the end of the main looper's queue. */
    public static void dispatch(Runnable job) {
        mainHandler.post(job);
    }

    /** Posts the job ahead of everything already queued on the main looper. */
    public static void dispatchAtFrontOfQueue(Runnable job) {
        mainHandler.postAtFrontOfQueue(job);
    }
}
