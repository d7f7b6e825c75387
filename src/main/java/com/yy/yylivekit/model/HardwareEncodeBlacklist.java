package com.yy.yylivekit.model;

import java.util.Set;

/**
 * Encoders and device models that must not use hardware encoding.
 */
public class HardwareEncodeBlacklist {
    public final Set<String> encoders;
    public final Set<String> models;

    public HardwareEncodeBlacklist(Set<String> encoders, Set<String> models) {
        this.encoders = encoders;
        this.models = models;
    }

    /** True when the name is a blacklisted encoder or model. */
    public boolean contains(String name) {
        // Encoders and models share one namespace here: a name found in either set matches.
        return encoders.contains(name) || models.contains(name);
    }
}
