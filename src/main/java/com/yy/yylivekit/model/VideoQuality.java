package com.yy.yylivekit.model;

/**
 * Quality levels, lowest first, named as in the service's codeRateLevelDefinition.
 */
public enum VideoQuality {
    Standard,
    High,
    Super;

    /**
     * Standard gives "standard", which is the key used in codeRateLevelDefinition.
     */
    public static String description(VideoQuality quality) {
        return quality.name().toLowerCase();
    }
}
