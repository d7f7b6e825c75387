/*
 * Pairs one video with its audio and an int type. video may be null, and LiveInfo checks for that
 * before reading it.
 */
package com.yy.yylivekit.model;

/**
 * A video and its paired audio.
 */
public class StreamInfo {
    public final VideoInfo video;
    public final AudioInfo audio;
    public final int type;

    public StreamInfo(VideoInfo video, AudioInfo audio, int type) {
        this.video = video;
        this.audio = audio;
        this.type = type;
    }
}
