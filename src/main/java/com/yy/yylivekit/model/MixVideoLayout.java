/*
 * Describes a mixed stream's layout. It has a style, whose only value here is NA, and one Params
 * for each placed video giving its rectangle (x, y, width, height) along with the mic and uid it
 * shows.
 */
package com.yy.yylivekit.model;

import java.util.List;

/**
 * Where each mic's video sits in a mixed stream.
 */
public class MixVideoLayout {

    public enum Style {
        NA
    }

    public static class Params {
        public final int x;
        public final int y;
        public final int width;
        public final int height;
        public final int mic;
        public final long uid;

        public Params(int x, int y, int width, int height, int mic, long uid) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.mic = mic;
            this.uid = uid;
        }
    }

    public final Style style;
    public final List<Params> params;

    public MixVideoLayout(Style style, List<Params> params) {
        this.style = style;
        this.params = params;
    }
}
