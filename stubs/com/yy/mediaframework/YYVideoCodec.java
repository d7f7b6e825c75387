package com.yy.mediaframework;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Stand-in for the media framework's codec probe: reads the device's encoder names from Android's
 * MediaCodecList.
 */
public class YYVideoCodec {

    public static String getH264EncodeName() {
        return encoderName("video/avc");
    }

    public static String getH265EncodeName() {
        return encoderName("video/hevc");
    }

    /** The first encoder for the MIME type, or null when the device has none. */
    private static String encoderName(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info.getName();
                }
            }
        }
        return null;
    }
}
