/*
 * Holds one audio stream's fields as final values. config keeps the caller's map itself, not a
 * copy, so later changes the caller makes show through it.
 */
package com.yy.yylivekit.model;

import java.util.Map;

/**
 * One audio stream of a live.
 */
public class AudioInfo {
    public final int appId;
    public final String streamName;
    public final int source;
    public final boolean isMs;
    public final int pair;
    public final boolean isMix;
    public final Map<Integer, Integer> config;

    public AudioInfo(int appId, String streamName, int source, boolean isMs, int pair, boolean isMix,
                     Map<Integer, Integer> config) {
        this.appId = appId;
        this.streamName = streamName;
        this.source = source;
        this.isMs = isMs;
        this.pair = pair;
        this.isMix = isMix;
        this.config = config;
    }
}
