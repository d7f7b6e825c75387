package com.yyproto.outlet;

/**
 * Stand-in for the protocol SDK's service-channel requests. Each keeps what it was built with.
 */
public class SvcRequest {

    public static class SvcSubscribeReq {
        public final int[] svcTypes;

        public SvcSubscribeReq(int[] svcTypes) {
            this.svcTypes = svcTypes;
        }
    }

    public static class SvcCancelSubscribeReq {
        public final int[] svcTypes;

        public SvcCancelSubscribeReq(int[] svcTypes) {
            this.svcTypes = svcTypes;
        }
    }

    public static class SvcDataReq {
        public final int svcType;
        public final long topCid;
        public final long subCid;
        public final byte[] data;

        public SvcDataReq(int svcType, long topCid, long subCid, byte[] data) {
            this.svcType = svcType;
            this.topCid = topCid;
            this.subCid = subCid;
            this.data = data;
        }
    }
}
