/*
 * Posts jobs to one shared background Looper thread, which is created and started lazily through
 * nested holder classes the first time dispatch runs.
 */
package com.yy.yylivekit.threading;

import android.os.Handler;
import android.os.HandlerThread;

public class RunInWork {

    public static void dispatch(Runnable job) {
        Holder.workHandler.post(job);
    }

    private static class Holder {
        /**
         * Class initialization builds the handler only on first access, and the JVM runs it once
         * even if several threads dispatch at the same time.
         */
        private static final Handler workHandler = new Handler(WorkHandlerThread.instance().getLooper());
    }

    private static class WorkHandlerThread extends HandlerThread {

        WorkHandlerThread() {
            super("ylk_work_thread");
            start();
        }

        public static WorkHandlerThread instance() {
            return Holder.instance;
        }

        private static class Holder {
            private static final WorkHandlerThread instance = new WorkHandlerThread();
        }
    }
}
