package com.yy.videoplayer.utils;

/**
 * Stand-in for the video renderer's log: forwards to the logger the host registered.
 */
public class YMFLog {

    public interface IYMFLog {
        void info(String tag, String msg);
    }

    private static volatile IYMFLog logger;

    public static void registerLogger(IYMFLog log) {
        logger = log;
    }

    public static void info(String tag, String msg) {
        if (logger != null) {
            logger.info(tag, msg);
        }
    }
}
