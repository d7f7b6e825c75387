/*
 * Handler that logs the looper's full queue dump before and after each message it enqueues here,
 * plus whether the enqueue succeeded.
 */
package com.yy.yylivekit.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Printer;

import com.yy.yylivekit.log.YLKLog;

public class YLKHandler extends Handler {
    public YLKHandler(Looper looper) {
        super(looper);
    }

    private Printer mPrinter = new Printer() {
        @Override
        public void println(String msg) {
            YLKLog.i("Service", msg);
        }
    };

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        // post, sendMessage and their delayed forms all reach this method, so their messages are
        // logged here; the dumps run on the sending thread, not the looper thread.
        getLooper().dump(mPrinter, "Service_pyf");
        boolean enqueue = super.sendMessageAtTime(msg, uptimeMillis);
        YLKLog.i("Service", "dispatch() -> enqueue successful ? = " + enqueue + ", looper = " +  getLooper() + ", looper's queue = " + getLooper().getQueue());
        getLooper().dump(mPrinter, "Service_pyf");
        return enqueue;
    }
}
