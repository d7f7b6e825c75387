/*
 * Holds a publisher's encode settings as plain values. Each EncodeMeta is one resolution level
 * with its rates, encode type, preview size and a list of ModifyMeta ranges. toString on both
 * prints a short form for logs.
 */
package com.yy.yylivekit.model;

import java.util.List;

/**
 * A publisher's encode settings as the service sends them.
 */
public class LiveMeta {

    /** One resolution level. type is the encode id: 200/201 H264 hard/soft, 220/221 H265. */
    public static class EncodeMeta {
        public final int isDefault;
        public final int key;
        public final int width;
        public final int height;
        public final int codeRate;
        public final int currate;
        public final int minrate;
        public final int maxrate;
        public final int frameRate;
        /**
         * type and param are the only EncodeMeta fields left non-final, so the encode id can be
         * changed after construction, e.g. from 200 to 201.
         */
        public int type;
        public String param;
        public final int previewWidth;
        public final int previewHeight;
        public final int previewFrameRate;
        /**
         * Kept as passed; toString prints it through ModifyMeta.toString.
         */
        public final List<ModifyMeta> modifyMetaList;

        public EncodeMeta(int isDefault, int key, int width, int height, int codeRate,
                          int currate, int minrate, int maxrate, int frameRate,
                          int type, String param,
                          int previewWidth, int previewHeight, int previewFrameRate,
                          List<ModifyMeta> modifyMetaList) {
            this.isDefault = isDefault;
            this.key = key;
            this.width = width;
            this.height = height;
            this.codeRate = codeRate;
            this.currate = currate;
            this.minrate = minrate;
            this.maxrate = maxrate;
            this.frameRate = frameRate;
            this.type = type;
            this.param = param;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.previewFrameRate = previewFrameRate;
            this.modifyMetaList = modifyMetaList;
        }

        @Override
        public String toString() {
            // Prints key, size, currate, type and the modify list, e.g. EncodeMeta{key=1,
            // 1280x720, currate=1500, type=200, modify=[]}. The other rates, the frame rate and
            // the preview fields are left out.
            return "EncodeMeta{key=" + key + ", " + width + "x" + height + ", currate=" + currate
                    + ", type=" + type + ", modify=" + modifyMetaList + "}";
        }
    }

    /** A range the encoder may move within while live. */
    public static class ModifyMeta {
        public final int width;
        public final int height;
        public final int minCodeRate;
        public final int maxCodeRate;
        public final int minFrameRate;
        public final int maxFrameRate;
        /**
         * encodeId and encodeParam stay non-final, like type and param in EncodeMeta.
         */
        public int encodeId;
        public String encodeParam;

        public ModifyMeta(int width, int height, int minCodeRate, int maxCodeRate,
                          int minFrameRate, int maxFrameRate, int encodeId, String encodeParam) {
            this.width = width;
            this.height = height;
            this.minCodeRate = minCodeRate;
            this.maxCodeRate = maxCodeRate;
            this.minFrameRate = minFrameRate;
            this.maxFrameRate = maxFrameRate;
            this.encodeId = encodeId;
            this.encodeParam = encodeParam;
        }

        @Override
        public String toString() {
            // Only the size and encodeId are printed, e.g. ModifyMeta{640x360, encodeId=201}; the
            // rate ranges are left out.
            return "ModifyMeta{" + width + "x" + height + ", encodeId=" + encodeId + "}";
        }
    }
}
