package com.medialib.video;

/**
 * Stand-in for the media engine's log callback.
 */
public interface IMediaLogCallback {
    void onMediaLogWithLevel(int level, int module, String text);
}
