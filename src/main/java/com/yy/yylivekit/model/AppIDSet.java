/*
 * Holds the ent and sceneId ids that OpGetMediaMeta sends as appId and sceneId.
 */
package com.yy.yylivekit.model;

public class AppIDSet {
    public final int ent;
    public final int sceneId;

    public AppIDSet(int ent, int sceneId) {
        this.ent = ent;
        this.sceneId = sceneId;
    }

    @Override
    public String toString() {
        return "AppIDSet{ent=" + ent + ", sceneId=" + sceneId + "}";
    }
}
