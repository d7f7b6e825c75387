package com.yy.videoplayer.decoder;

/**
 * Stand-in for the video renderer's constants: how a frame fills its view.
 */
public class VideoConstant {

    public enum ScaleMode {
        FillParent,
        AspectFit,
        ClipToBounds
    }
}
