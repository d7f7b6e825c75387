package com.yy;

import android.content.Context;
import android.os.Handler;

import com.duowan.mobile.mediaproxy.MediaInterface;
import com.duowan.mobile.mediaproxy.MediaInvoke;
import com.yy.videoplayer.videoview.YSpVideoView;
import com.yyproto.outlet.SDKParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the media engine. It decodes and plays nothing: it keeps the configs it is given,
 * the message handlers and video views registered with it, and reports each call through the
 * media log callback (level 2, module 0). The engine's own events are played through the hook
 * {@link #sendMessage(int, Object)}.
 */
public class IMediaVideo {

    private final Map<Integer, Integer> configs = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<YSpVideoView> views = new CopyOnWriteArrayList<>();

    private static void report(String call) {
        MediaInterface.onMediaLog(2, 0, call);
    }

    public void init(Context context, SDKParam.AppInfo appInfo) {
        report("init(" + new String(appInfo.appname) + ", logLevel=" + appInfo.logLevel + ")");
    }

    /** Tears the engine down: the configs it held are gone. */
    public void deInit() {
        configs.clear();
        report("deInit()");
    }

    public void setConfigs(int appId, Map<Integer, Integer> extraConfigs) {
        configs.putAll(extraConfigs);
        report("setConfigs(" + appId + ", " + extraConfigs + ")");
    }

    /** The value stored for the key, or -1 when none was set. */
    public int getConfig(int key) {
        Integer value = configs.get(key);
        return value == null ? -1 : value;
    }

    public void liveSetAppInfo(int appId, int sceneId) {
        report("liveSetAppInfo(" + appId + ", " + sceneId + ")");
    }

    public void switchToLiveSystem(boolean enable) {
        report("switchToLiveSystem(" + enable + ")");
    }

    public void join(long topCid, long subCid) {
        report("join(" + topCid + ", " + subCid + ")");
    }

    public void leave() {
        report("leave()");
    }

    public void muteAudioByUid(long uid, int enable) {
        report("muteAudioByUid(" + uid + ", " + enable + ")");
    }

    public void switchVoice(boolean mute) {
        report("switchVoice(" + mute + ")");
    }

    public void onAppBackground(boolean background) {
        report("onAppBackground(" + background + ")");
    }

    public void addMsgHandler(Handler handler) {
        handlers.add(handler);
    }

    public void removeMsgHandler(Handler handler) {
        handlers.remove(handler);
    }

    public void addSpVideoView(YSpVideoView view) {
        views.add(view);
        report("addSpVideoView(" + views.size() + ")");
    }

    public void removeSpVideoView(YSpVideoView view) {
        views.remove(view);
        report("removeSpVideoView(" + views.size() + ")");
    }

    public void liveGetStreamLineInfo(Map<Integer, ArrayList<MediaInvoke.LiveStreamInfo>> appIdToStreams) {
        report("liveGetStreamLineInfo(" + appIdToStreams + ")");
    }

    /** Hook: plays the engine by posting a message to every registered handler. */
    public void sendMessage(int what, Object obj) {
        for (Handler handler : handlers) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }
}
