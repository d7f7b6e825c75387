package com.duowan.mobile;

import android.content.Context;

import com.duowan.mobile.utils.YLog;

/**
 * Stand-in for the app framework's application object: started once per process.
 */
public class YYApp {

    private static volatile YYApp instance;

    private final Context context;

    public YYApp(Context context, Object config, boolean debuggable) {
        this.context = context;
    }

    public static YYApp getInstance() {
        return instance;
    }

    public void start() {
        instance = this;
        YLog.info("YYApp", "start " + context.getPackageName());
    }
}
