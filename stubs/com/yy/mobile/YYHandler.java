package com.yy.mobile;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the app framework's handler: an Android Handler on the given looper whose
 * {@link MessageHandler} methods receive the protocol events that {@link YYHandlerMgr} hands on.
 */
public class YYHandler extends Handler {

    public YYHandler(Looper looper) {
        super(looper);
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MessageHandler {
        int message();
    }
}
