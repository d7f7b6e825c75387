/*
 * Static entry point that creates the YLKLive instance once in init and builds AppNames and
 * AppIDSet from the arguments and the app version read from the context. Every other method
 * forwards to that instance; before init they do nothing, or return 1, 0 or an empty string.
 */
package com.yy.yylivekit;

import android.content.Context;

import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.AppIDSet;
import com.yy.yylivekit.model.AppNames;
import com.yy.yylivekit.utils.RuntimeKit;
import com.yyproto.outlet.LoginRequest;

import java.util.Map;

public final class YLKEngine {
    private static final String TAG = "YLKEngine";
    /**
     * Assigned before YLKLive.init runs, so a later init call returns 1 even if the first one
     * failed.
     */
    private static YLKLive liveInstance = null;

    public static int init(Context context, String appName, String business,
                           int ent, int sceneId, String configLibPath,
                           Map<Byte, LoginRequest.ConfigDbgItem> customCfgItemMap) {
        // Overload that passes null as the log file path.
        return init(context, appName, business, ent, sceneId, configLibPath, null, customCfgItemMap);
    }

    /** YLK引擎初始化
     * @param context 上下文
     * @param appName 业务名
     * @param business 子业务名
     * @param ent 客户端app对应的yylivekit digitId
     * @param sceneId 场景id
     * @param configLibPath 库路径
     * @param logFilePath 日志路径，可为空
     * @param customCfgItemMap 自定义的配置信息
     * @return  初始化结果，已初始化过时返回1
     */
    public static int init(Context context, String appName, String business,
                           int ent, int sceneId, String configLibPath, String logFilePath,
                           Map<Byte, LoginRequest.ConfigDbgItem> customCfgItemMap) {
        // A repeat call returns 1 at once without initializing again.
        if (liveInstance != null) {
            return 1;
        }
        YLKLog.i(TAG, "YLKEngine init appName:" + appName + ",buzName:" + business +
                ",appId:" + ent + ",sceneId:" + sceneId + ",libPath:" + configLibPath);
        // ret stays 1 if YLKLive.instance() returns null.
        int ret = 1;

        liveInstance = YLKLive.instance();
        if (liveInstance != null) {
            String version = RuntimeKit.appVersion(context);
            ret = liveInstance.init(context, new AppNames(appName, business), version,
                    new AppIDSet(ent, sceneId),
                    configLibPath, logFilePath, customCfgItemMap);
        }
        return ret;
    }

    public interface DeInitEventHandler {
        void onDeInit();
    }

    public static void setDeInitEventHandler(DeInitEventHandler handler) {
        YLKLog.i(TAG, "setDeInitEventHandler" );
        if (liveInstance != null) {
            liveInstance.setDeInitEventHandler(handler);
        }
    }

    public static void deInitMediaTrans() {
        YLKLog.i(TAG, "deInitMediaTrans" );
        if (liveInstance != null) {
            liveInstance.deInitMediaTrans();
        }
    }

    public static void reInitMediaTrans() {
        YLKLog.i(TAG, "reInitMediaTrans" );
        if (liveInstance != null) {
            liveInstance.reInitMediaTrans();
        }
    }

    public static void enterBackground() {
        YLKLog.i(TAG, "enterBackground" );
        if (liveInstance != null) {
            liveInstance.enterBackground();
        }
    }

    public static void enterForeground() {
        YLKLog.i(TAG, "enterForeground" );
        if (liveInstance != null) {
            liveInstance.enterForeground();
        }
    }

    public static YLKLive getLive() {
        return liveInstance;
    }

    /**
     * Returns 0 when the ids were forwarded and 1 before init.
     */
    public static int setAppIds(int appId, int sceneId) {
        if (liveInstance != null) {
            YLKLog.i(TAG, "setAppIds appId:" + appId + ",sceneId:" + sceneId);
            liveInstance.setAppIds(new AppIDSet(appId, sceneId));
        } else {
            YLKLog.i(TAG, "setAppIds liveInstance nil");
            return 1;
        }
        return 0;
    }

    public static int getSceneId() {
        // Returns 0 before init or while no AppIDSet is set; getCurAppId follows the same rule.
        if (liveInstance != null && liveInstance.getAppIDSet() != null) {
            return liveInstance.getAppIDSet().sceneId;
        }
        return 0;
    }

    public static int getCurAppId() {
        if (liveInstance != null && liveInstance.getAppIDSet() != null) {
            return liveInstance.getAppIDSet().ent;
        }
        return 0;
    }

    public static String getBusiness() {
        // Returns an empty string before init or while no AppNames is set.
        if (liveInstance != null && liveInstance.getAppNames() != null) {
            return liveInstance.getAppNames().business;
        }
        return "";
    }
}
