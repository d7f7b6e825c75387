package com.yyproto.outlet;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the protocol SDK's init parameters, shared with the media engine.
 */
public class SDKParam {

    public static class AppInfo {
        public byte[] appname;
        public byte[] appVer;
        public byte[] logPath;
        public byte[] libPath;
        public int logLevel;
        public Map<Integer, byte[]> type2Icon = new HashMap<>();
    }
}
