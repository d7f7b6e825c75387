package com.yy;

/**
 * Stand-in for the media engine's entry point: hands out the one engine of the process.
 */
public class IMediaVideoSDK {

    private static final IMediaVideoSDK instance = new IMediaVideoSDK();

    private final IMediaVideo media = new IMediaVideo();

    public static IMediaVideoSDK instance() {
        return instance;
    }

    public IMediaVideo getMedia() {
        return media;
    }
}
