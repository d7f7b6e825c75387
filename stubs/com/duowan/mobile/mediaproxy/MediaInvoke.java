package com.duowan.mobile.mediaproxy;

import java.util.Map;

/**
 * Stand-in for the media engine's invoke types: the stream a line request names.
 */
public class MediaInvoke {

    public static class LiveStreamInfo {
        public final int appId;
        public final String streamName;
        public final Map<Integer, Integer> configs;

        public LiveStreamInfo(int appId, String streamName, Map<Integer, Integer> configs) {
            this.appId = appId;
            this.streamName = streamName;
            this.configs = configs;
        }

        @Override
        public String toString() {
            return "LiveStreamInfo{" + appId + ", " + streamName + ", " + configs + "}";
        }
    }
}
