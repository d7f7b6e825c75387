/*
 * Holds one video stream's fields as final values. It builds from them the media engine's
 * MediaInvoke.LiveStreamInfo, which carries appId, streamName and the stream's config merged with
 * extra entries.
 */
package com.yy.yylivekit.model;

import com.duowan.mobile.mediaproxy.MediaInvoke;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One video stream of a live. properties names the clients it is meant for ("mob").
 */
public class VideoInfo {
    public final int appId;
    public final String streamName;
    public final int source;
    public final boolean isMs;
    public final int width;
    public final int height;
    public final int codeRate;
    public final int encode;
    public final int frameRate;
    public final int pair;
    public final BuzInfo buzInfo;
    public final MixVideoLayout mixLayout;
    public final boolean isMix;
    public final VideoGearInfo videoGearInfo;
    public final Map<Integer, Integer> config;
    public final Set<String> properties;

    public VideoInfo(int appId, String streamName, int source, boolean isMs, int width, int height,
                     int codeRate, int encode, int frameRate, int pair, BuzInfo buzInfo,
                     MixVideoLayout mixLayout, boolean isMix, VideoGearInfo videoGearInfo,
                     Map<Integer, Integer> config, Set<String> properties) {
        this.appId = appId;
        this.streamName = streamName;
        this.source = source;
        this.isMs = isMs;
        this.width = width;
        this.height = height;
        this.codeRate = codeRate;
        this.encode = encode;
        this.frameRate = frameRate;
        this.pair = pair;
        this.buzInfo = buzInfo;
        this.mixLayout = mixLayout;
        this.isMix = isMix;
        this.videoGearInfo = videoGearInfo;
        this.config = config;
        this.properties = properties;
    }

    /** The engine's description of this stream: its config with addCfg laid over it. */
    public MediaInvoke.LiveStreamInfo liveStreamInfo(Map<Integer, Integer> addCfg) {
        // Copies config first so the merge leaves this object's map unchanged. Neither config nor
        // addCfg may be null.
        Map<Integer, Integer> configs = new HashMap<>(config);
        // On a shared key addCfg wins: config {1=0, 2=5} with addCfg {1=1} gives {1=1, 2=5}. An
        // empty addCfg yields a plain copy of config.
        configs.putAll(addCfg);
        return new MediaInvoke.LiveStreamInfo(appId, streamName, configs);
    }
}
