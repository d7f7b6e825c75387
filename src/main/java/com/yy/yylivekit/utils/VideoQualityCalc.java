package com.yy.yylivekit.utils;

import com.yy.yylivekit.Env;
import com.yy.yylivekit.model.VideoQuality;
import com.yy.yylivekit.model.YLKMediaConfigs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rates a code rate against the standard/high/super thresholds of the current media configs.
 */
public class VideoQualityCalc {

    /**
     * The highest level whose threshold the rate reaches; Standard below every threshold. Encode
     * types 220/221 (H265) use the H265 thresholds, all others the H264 ones.
     */
    public static VideoQuality eval(int rate, int encodeType) {
        // The configs are read on every call, so an update applies to the next evaluation.
        YLKMediaConfigs configs = Env.instance().getYlkMediaConfigs();
        List<Integer> thresholds = encodeType == 220 || encodeType == 221
                ? configs.h265Thresholds : configs.h264Thresholds;
        VideoQuality[] levels = VideoQuality.values();
        // The loop runs from the highest level down to index 1; index 0 is never compared and
        // serves as the fallback. With thresholds [100, 200, 300], a rate of 250 gives levels[1]
        // and a rate of 50 gives levels[0]. Math.min allows a list shorter than the enum.
        for (int i = Math.min(thresholds.size(), levels.length) - 1; i > 0; i--) {
            if (rate >= thresholds.get(i)) {
                return levels[i];
            }
        }
        return levels[0];
    }

    /** Used until the service sends its own: software decode, no H265 decode. */
    public static YLKMediaConfigs getDefaultMediaConfigs() {
        return new YLKMediaConfigs(
                Arrays.asList(600, 1200, 2000),
                Arrays.asList(400, 800, 1500),
                0,
                Collections.<String, Integer>emptyMap());
    }
}
