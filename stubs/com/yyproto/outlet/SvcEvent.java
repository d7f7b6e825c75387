package com.yyproto.outlet;

import com.yyproto.base.ProtoEvent;

/**
 * Stand-in for the protocol SDK's service-channel events (module 4).
 */
public class SvcEvent {

    /** Service channel state change; 2 means ready. */
    public static class ETSvcChannelState extends ProtoEvent {
        public final int state;

        public ETSvcChannelState(int state) {
            this.state = state;
        }

        @Override
        public int modType() {
            return 4;
        }

        @Override
        public int eventType() {
            return 4;
        }
    }

    /** Data pushed by a service: a reply or a broadcast. */
    public static class ETSvcData extends ProtoEvent {
        public final int mSvcType;
        public final byte[] mData;

        public ETSvcData(int svcType, byte[] data) {
            this.mSvcType = svcType;
            this.mData = data;
        }

        @Override
        public int modType() {
            return 4;
        }

        @Override
        public int eventType() {
            return 1;
        }
    }
}
