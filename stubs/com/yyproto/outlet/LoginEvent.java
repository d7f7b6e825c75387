package com.yyproto.outlet;

import com.yyproto.base.ProtoEvent;

/**
 * Stand-in for the protocol SDK's login events (module 0).
 */
public class LoginEvent {

    /** Login result; 200 means logged in. */
    public static class LoginResNGEvent extends ProtoEvent {
        public final int uSrvResCode;

        public LoginResNGEvent(int uSrvResCode) {
            this.uSrvResCode = uSrvResCode;
        }

        @Override
        public int modType() {
            return 0;
        }

        @Override
        public int eventType() {
            return 40;
        }
    }
}
