package com.yy.yylivekit.model;

import java.util.List;
import java.util.Map;

/**
 * The viewer's media config: code rate thresholds (standard, high, super) per codec, whether H265
 * can be decoded, and which codecs may decode in hardware ("h264"/"h265" set to 1).
 */
public class YLKMediaConfigs {
    public final List<Integer> h264Thresholds;
    public final List<Integer> h265Thresholds;
    public final int h265DecodeSupport;
    public final Map<String, Integer> hardwareDecode;

    public YLKMediaConfigs(List<Integer> h264Thresholds, List<Integer> h265Thresholds,
                           int h265DecodeSupport, Map<String, Integer> hardwareDecode) {
        this.h264Thresholds = h264Thresholds;
        this.h265Thresholds = h265Thresholds;
        this.h265DecodeSupport = h265DecodeSupport;
        this.hardwareDecode = hardwareDecode;
    }

    public boolean isH264HardwareDecodeAvailable() {
        // Written this way so a missing codec gives false instead of a NullPointerException. A
        // value of 0 gives false as well.
        return Integer.valueOf(1).equals(hardwareDecode.get("h264"));
    }

    public boolean isH265HardwareDecodeAvailable() {
        return Integer.valueOf(1).equals(hardwareDecode.get("h265"));
    }

    public boolean isSupportH265Decode() {
        // Any value other than 1 means unsupported. The parser uses 0 when the value is missing.
        return h265DecodeSupport == 1;
    }

    @Override
    public String toString() {
        return "YLKMediaConfigs{h264=" + h264Thresholds + ", h265=" + h265Thresholds
                + ", h265DecodeSupport=" + h265DecodeSupport + ", hardwareDecode=" + hardwareDecode + "}";
    }
}
