/*
 * Writes the SDK's logs through android.util.Log. Each level has a plain form and a format form
 * that runs String.format before delegating to the plain one. Logger forwards info calls from
 * three log interfaces to i.
 */
package com.yy.yylivekit.log;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log. {@link Logger} receives the logs of the media
 * engine, the protocol SDK and the video renderer.
 */
public class YLKLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * String.format throws IllegalFormatException when format and args do not match, so text that
     * may hold a percent sign belongs in the two-argument form.
     */
    public static void v(String tag, String format, Object... args) {
        v(tag, String.format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        d(tag, String.format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        i(tag, String.format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        w(tag, String.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        e(tag, String.format(format, args));
    }

    public static class Logger implements com.duowan.mobile.utils.YLog.ILog,
            com.yyproto.utils.YLog.ILog, com.yy.videoplayer.utils.YMFLog.IYMFLog {

        /**
         * Whatever arrives here is logged at info level through i, under the caller's tag.
         */
        @Override
        public void info(String tag, String msg) {
            i(tag, msg);
        }
    }
}
