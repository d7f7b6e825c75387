package com.medialib.video;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the media engine's message codes, constants and message payloads.
 */
public class MediaVideoMsg {

    public interface MsgType {
        /** A video stream's status changed; obj is a {@link LiveVideoStreamInfo}. */
        int onLiveVideoStreamStatus = 503;
    }

    public interface LiveSubcribeStatus {
        int LIVE_SUBCRIBE_SUCCESS = 0;
        int LIVE_SUBCRIBE_PARAM_ERROR = 1;
        int LIVE_SUBCRIBE_FAILED = 2;
        int LIVE_SUBCRIBE_CANCEL = 3;
    }

    public interface LiveVideoStreamStatus {
        int LIVE_VIDEOSTREAM_STATUS_ARRIVE = 0;
        int LIVE_VIDEOSTREAM_STATUS_START = 1;
        int LIVE_VIDEOSTREAM_STATUS_STOP = 2;
    }

    public interface LiveAudioStreamStatus {
        int LIVE_AUDIOSTREAM_STATUS_UID_CHANGE = 0;
        int LIVE_AUDIOSTREAM_STATUS_START = 1;
        int LIVE_AUDIOSTREAM_STATUS_STOP = 2;
    }

    public interface LiveStreamType {
        int STREAM_TYPE_AUDIO = 1;
        int STREAM_TYPE_VIDEO = 2;
    }

    public interface LiveStreamCfgKey {
        int STREAM_CONFIG_KEY_STREAM_TYPE = 0;
        int STREAM_CONFIG_KEY_SPEAKER_UID = 1;
        int STREAM_CONFIG_KEY_STREAM_A_V_PAIR_ID = 2;
        int STREAM_CONFIG_KEY_ENABLE_FAST_ACCESS = 3;
        int STREAM_CONFIG_KEY_CODE_RATE = 4;
        int STREAM_CONFIG_KEY_ENCODE_TYPE = 5;
        int STREAM_CONFIG_KEY_RESOLUTION_WIDTH = 6;
        int STREAM_CONFIG_KEY_RESOLUTION_HEIGHT = 7;
        int STREAM_CONFIG_KEY_STREAM_LINE_GROUP = 8;
    }

    /** Sent (code 135) when the engine is uninstalled, with the configs it held. */
    public static class UninstallSDK {
        public final Map<Integer, Integer> appConfigs;

        public UninstallSDK(Map<Integer, Integer> appConfigs) {
            this.appConfigs = appConfigs;
        }
    }

    public static class LiveVideoStreamInfo {
        public final long streamId;
        public final int status;
        public final int decodeType;

        public LiveVideoStreamInfo(long streamId, int status, int decodeType) {
            this.streamId = streamId;
            this.status = status;
            this.decodeType = decodeType;
        }
    }

    public static class StreamLineInfo {
        public final String streamName;
        public final List<Integer> lines;

        public StreamLineInfo(String streamName, List<Integer> lines) {
            this.streamName = streamName;
            this.lines = lines;
        }
    }

    public static class LiveStreamLineInfo {
        public final Map<Integer, List<StreamLineInfo>> appIdToLineMap;

        public LiveStreamLineInfo(Map<Integer, List<StreamLineInfo>> appIdToLineMap) {
            this.appIdToLineMap = appIdToLineMap;
        }
    }
}
