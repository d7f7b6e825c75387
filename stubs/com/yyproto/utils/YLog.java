package com.yyproto.utils;

/**
 * Stand-in for the protocol SDK's log: forwards to the logger the host registered.
 */
public class YLog {

    public interface ILog {
        void info(String tag, String msg);
    }

    private static volatile ILog logger;

    public static void registerLogger(ILog log) {
        logger = log;
    }

    public static void info(String tag, String msg) {
        if (logger != null) {
            logger.info(tag, msg);
        }
    }
}
