package com.duowan.mobile.mediaproxy;

import com.medialib.video.IMediaLogCallback;

/**
 * Stand-in for the media engine's proxy: holds the log callback the engine writes to.
 */
public class MediaInterface {

    private static volatile IMediaLogCallback callback;

    public static void setMediaLogCallback(IMediaLogCallback logCallback) {
        callback = logCallback;
    }

    /** The engine's log output, handed to the callback if one is set. */
    public static void onMediaLog(int level, int module, String text) {
        if (callback != null) {
            callback.onMediaLogWithLevel(level, module, text);
        }
    }
}
