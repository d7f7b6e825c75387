package com.yy.videoplayer.videoview;

/**
 * Stand-in for the video renderer's video info callback; the stand-in renderer reports nothing
 * through it.
 */
public interface IVideoInfoCallback {
}
