/*
 * Holds one live and its streams and answers two questions about them. One is whether any stream
 * carries video. The other is which streams carry a video whose properties contain "mob", keyed by
 * that video's gear.
 */
package com.yy.yylivekit.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One live (an anchor's or a mix) and its streams.
 */
public class LiveInfo {
    /**
     * The property a video must list for streamsForCurrentProperties to pick it.
     */
    private static final String CURRENT_PROPERTY = "mob";

    public final long uid;
    public final int micNo;
    public final long sid;
    public final List<StreamInfo> streamInfoList;
    public final boolean isMix;

    public LiveInfo(long uid, int micNo, long sid, List<StreamInfo> streamInfoList, boolean isMix) {
        this.uid = uid;
        this.micNo = micNo;
        this.sid = sid;
        this.streamInfoList = streamInfoList;
        this.isMix = isMix;
    }

    /**
     * True at the first stream with a video; an empty list gives false.
     */
    public boolean hasVideo() {
        for (StreamInfo streamInfo : streamInfoList) {
            if (streamInfo.video != null) {
                return true;
            }
        }
        return false;
    }

    /** Gear to stream, for the streams whose video is meant for this client. */
    public Map<VideoGearInfo, StreamInfo> streamsForCurrentProperties() {
        Map<VideoGearInfo, StreamInfo> streams = new HashMap<>();
        for (StreamInfo streamInfo : streamInfoList) {
            if (streamInfo.video != null && streamInfo.video.properties.contains(CURRENT_PROPERTY)) {
                // Streams whose gears are equal (same gear, name, seq and rate) share a key, so
                // the later one in the list replaces the earlier.
                streams.put(streamInfo.video.videoGearInfo, streamInfo);
            }
        }
        return streams;
    }

    @Override
    public String toString() {
        return "LiveInfo{uid=" + uid + ", streams=" + streamInfoList.size() + ", isMix=" + isMix + "}";
    }
}
