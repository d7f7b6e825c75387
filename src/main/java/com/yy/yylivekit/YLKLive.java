/*
 * Acts as a process-wide singleton front end over a media video engine and a protocol SDK, and
 * holds the joined uid, channel and live state. init wires everything once per process: the
 * environment, the framework app, a login watcher, the protocol SDK, the media engine, a media
 * message handler and a service channel-state handler, and then it loads configuration. join
 * records the uid and channel, moves the state from Pending to Joined, joins the media engine and
 * notifies the event handlers. Each undo step is pushed onto a Cleanup, so leave and
 * deInitMediaTrans can flush them and return the state to Idle.
 */
package com.yy.yylivekit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duowan.mobile.YYApp;
import com.duowan.mobile.mediaproxy.MediaInterface;
import com.duowan.mobile.utils.YLog;
import com.medialib.video.IMediaLogCallback;
import com.medialib.video.MediaVideoMsg;
import com.yy.IMediaVideo;
import com.yy.IMediaVideoSDK;
import com.yy.mobile.YYHandler;
import com.yy.mobile.YYHandlerMgr;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.yylivekit.config.ConfigRepo;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.AppIDSet;
import com.yy.yylivekit.model.AppNames;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.model.ClientRole;
import com.yy.yylivekit.model.LiveEventHandler;
import com.yy.yylivekit.services.Service;
import com.yy.yylivekit.threading.RunInMain;
import com.yy.yylivekit.utils.ArrayUtils;
import com.yy.yylivekit.utils.Cleanup;
import com.yy.yylivekit.utils.NetworkUtils;
import com.yy.yylivekit.utils.RuntimeKit;
import com.yyproto.base.IWatcher;
import com.yyproto.base.ProtoEvent;
import com.yyproto.outlet.IProtoMgr;
import com.yyproto.outlet.LoginEvent;
import com.yyproto.outlet.LoginRequest;
import com.yyproto.outlet.SDKParam;
import com.yyproto.outlet.SvcEvent;
import com.yyproto.outlet.SvcRequest;
import com.yyproto.utils.FP;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

/**
 * 视频直播
 */

public class YLKLive {
    private static final String TAG = "YLKLive";

    /**
     * Volatile so that the double-checked locking in instance() publishes a fully constructed
     * object to other threads.
     */
    private static volatile YLKLive sharedInstance;

    // Media
    private final IMediaVideo media = IMediaVideoSDK.instance().getMedia();

    /**
     * Stack of undo steps pushed by both join overloads, joinMedia and the join retry path;
     * performCleaning flushes it.
     */
    private final Cleanup cleanups = new Cleanup(getClass().getSimpleName());

    private Env env;
    private String sdkLogPath;
    private final Set<LiveEventHandler> handlers;
    /**
     * Set to Pending in start, to Joined at the end of joinMedia, and back to Idle only in
     * performCleaning; only the json join overload checks it.
     */
    private State state = State.Idle;

    // 当前加入直播的用户 uid
    private long uid = 0;
    /**
     * Set by either join overload and cleared again by the pushed reset and onLeave cleanup steps.
     */
    private Channel channel;

    // 当前加入直播的频道信息
    private String channelSource;

    // 用于当media在activity生命周期变化时重新初始化
    private Map<Integer, Integer> mediaConfigCache = new HashMap<>();

    /**
     * Copy-on-write, so the media message handler can iterate it while other threads register or
     * remove handlers.
     */
    private List<MediaMsgEventHandler> msgEventHandlers = new CopyOnWriteArrayList<>();

    /**
     * Stays null until the first addLiveChangeEventHandler call, so every reader checks for null
     * or empty first.
     */
    private List<LiveChangeEventHandler> liveChangeEventHandlers = null;

    /**
     * Holds the application context; a non-null value marks init as done, and later init calls
     * then return 1.
     */
    private AtomicReference<Context> contextRef = new AtomicReference<>();

    /**
     * Counts join attempts made while Env is not ready; it is reset by a join that gets past the
     * readiness check and by performCleaning.
     */
    private final AtomicInteger joinCount = new AtomicInteger(0);

    private Handler joinHandler = new Handler(Looper.getMainLooper());

    /**
     * Latest retry runnable; the CleanJoin step reads this field when it runs, so it cancels
     * whichever retry was posted last.
     */
    private Runnable joinTask;

    /**
     * Written by the login watcher and read by the channel-state handler on another path, hence
     * volatile.
     */
    private volatile boolean isLogined = false;
    /**
     * Last state carried by a channel-state event; it stays 0 until the first event arrives.
     */
    private volatile int svcState = 0;

    /**
     * Default no-op, so the uninstall message can call onDeInit even if setDeInitEventHandler was
     * never called.
     */
    private YLKEngine.DeInitEventHandler deInitEventHandler = new YLKEngine.DeInitEventHandler() {
        @Override
        public void onDeInit() {

        }
    };
    /**
     * Created in init; it removes itself on the uninstall message, and reInitMediaTrans adds it
     * back.
     */
    private YYHandler deInitHandler;
    private YLKLog.Logger logger;

    /**
     * The role goes to Env before any change handler can exist, so no roleChanged call happens
     * here; loggers are registered at construction, ahead of init.
     */
    private YLKLive() {
        setClientRole(ClientRole.Audience);
        handlers = new HashSet<>();
        initMediaLogger();
    }

    /**
     * 获取YLKLive单例
     *
     * @return 获取YLKLive单例
     */
    public static YLKLive instance() {
        if (sharedInstance == null) {
            synchronized (YLKLive.class) {
                if (sharedInstance == null) {
                    sharedInstance = new YLKLive();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * A null or empty path falls back to a yysdklog directory under the app cache dir, e.g. cache
     * dir /x/cache gives /x/cache/yysdklog.
     */
    private static String getSdkLogPath(Context ctx, String logPath) {
        if (FP.empty(logPath)) {
            return ctx.getCacheDir().getPath() + File.separator + "yysdklog";
        }

        return logPath;
    }


    /**
     * The list does not filter duplicates, so a handler added twice receives each media message
     * twice.
     */
    public void registerMediaEventHandler(MediaMsgEventHandler handler) {
        msgEventHandlers.add(handler);
    }

    public void unRegisterMediaEventHandler(MediaMsgEventHandler handler) {
        msgEventHandlers.remove(handler);
    }

    /**
     * 参会状态的切换
     */
    public enum State {
        /** 初始化状态 */
        Idle,
        /** 等待加入Vp服务器 */
        Pending,
        /** 已加入Vp服务器 */
        Joined
    }


    /**
     * SDK 角色切换监听
     */
    public interface LiveChangeEventHandler {
        /**
         * Called synchronously from setClientRole, on the caller's thread, for each registered
         * handler.
         */
        void roleChanged(ClientRole clientRole, boolean needToMute);
        void svcStateReady();//svc状态ready通知
    }

    public interface MediaMsgEventHandler {
        /**
         * Receives every message the media engine delivers to the handler installed in init,
         * including the uninstall message.
         */
        void handleMessage(Message msg);
    }

    /**
     * 添加直播事件监听
     *
     * @param handler 监听器
     * @return 成功 代表异步调用已经提交
     */
    public int addEventHandler(LiveEventHandler handler) {
        // A null handler fails the JUnit assertion and throws instead of returning a code.
        Assert.assertNotNull(handler);
        synchronized (handlers) {
            // Backed by a HashSet, so adding the same handler twice keeps a single entry.
            handlers.add(handler);
        }
        return 0;
    }

    /**
     * 移除直播事件监听
     *
     * @param handler 监听器
     * @return 成功 代表异步调用已经提交
     */
    public int removeEventHandler(LiveEventHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
        return 0;
    }

    /**
     * 获取SDK版本号
     *
     * @return 版本号
     */
    public String getVersion() {
        return "1.11.26-SNAPSHOT";
    }

    /**
     * 获取当前参会状态
     *
     * @return 当前状态
     */
    public State getState() {
        return state;
    }

    /**
     * 获取service状态
     * {@link com.yy.yylivekit.services.servicestate.YLKServiceState}
     * @return 当前service状态
     */
    public int getSvcState() {
        return svcState;
    }

    /**
     * 加入频道
     *
     * @param uid     加入到参会的用户Uid
     * @param top     顶级频道id
     * @param sub     子频道id
     * @param indexer json串 跟开发确认最新的设置值
     * @return 成功 代表异步调用已经提交
     */
    public int join(long uid, long top, long sub, String indexer) {
        YLKLog.i(TAG, "joinWithJson uid = [" + uid + "], top = [" + top + "], sub = [" + sub + "], json = [" + indexer + "]");

        // A null indexer throws through the JUnit assertion before any state changes.
        Assert.assertNotNull("Params json must not nil", indexer);

        // This overload refuses a second join and returns 1 while the state is Pending or Joined.
        if (state != State.Idle) {
            return 1;
        }

        this.uid = uid;
        this.channelSource = indexer;
        this.channel = new Channel(top, sub, true);

        // Undo step that clears the join fields when leave or deInitMediaTrans flushes the
        // cleanups.
        cleanups.push("reset (uid, channel)", new Runnable() {
            @Override
            public void run() {
                channel = null;
                YLKLive.this.uid = 0;
                channelSource = null;
            }
        });

        start();
        return 0;
    }

    /**
     * 加入频道
     *
     * @param uid    加入到参会的用户Uid
     * @param topCid 顶级频道id
     * @param subCid 子频道id
     * @return 成功 代表异步调用已经提交
     */
    public int join(final long uid, final long topCid, final long subCid) {

        // When Env is not ready, the join is retried on the main looper every 500 ms instead of
        // proceeding.
        if (!Env.isReady()){

            YLKLog.e(TAG ,  "join failed service not ready!");
            YLKLog.e(TAG , "join failed uid:" + uid + ",topCid:" + topCid + ",subCid:" + subCid);
            // getAndIncrement returns the prior count, so counts 0 to 3 schedule a retry and the
            // fifth attempt in a row (count 4) reports onJoinFailed(3) with no further retry.
            int joinCount = this.joinCount.getAndIncrement();
            if (joinCount > 3) {
                iterateEventHandlers(new EventHandlerVisitor() {
                    @Override
                    public void visit(LiveEventHandler handler) {
                        handler.onJoinFailed(3,"service not ready");
                    }
                });
            }else{
                joinTask = new Runnable() {
                    @Override
                    public void run() {
                        YLKLog.e(TAG , "YLKLive join retry!");
                        join(uid,topCid,subCid);
                    }
                };
                joinHandler.postDelayed(joinTask , 500);
                // Pushed once per scheduled retry, so leave cancels a retry that is still pending.
                cleanups.push("CleanJoin", new Runnable() {
                    @Override
                    public void run() {
                        joinHandler.removeCallbacks(joinTask);
                    }
                });
            }

            // Returns 3 whether a retry was scheduled or failure was reported.
            return 3;
        }

        // Getting past the readiness check resets the counter, so a later not-ready join again
        // gets its own retries.
        joinCount.set(0);

        this.uid = uid;
        // A subCid of 0 selects the one-argument Channel constructor instead of passing 0 as the
        // sub id.
        if (subCid == 0) {
            this.channel = new Channel(topCid);
        } else {
            this.channel = new Channel(topCid, subCid);
        }

        // Same undo step as in the json overload, clearing uid, channel and channel source.
        cleanups.push("reset (uid, channel)", new Runnable() {
            @Override
            public void run() {
                channel = null;
                YLKLive.this.uid = 0;
                channelSource = null;
            }
        });

        start();
        return 0;
    }

    private void start() {
        YLKLog.i(TAG, "YLKLive joinStart sdk version: " + getVersion());
        // Pending only lasts for the synchronous joinMedia call below, which ends in Joined.
        changeState(State.Pending);
        media.switchToLiveSystem(true);

        joinMedia();
    }

    private void joinMedia() {
        YLKLog.i(TAG, "YLKLive joinMedia channel:" + channel);
        // Uses this.channel, so a join overload must set the channel before start runs.
        this.media.join(this.channel.top, this.channel.sub);

        // Undo step that leaves the media engine on flush.
        cleanups.push("leaveMedia", new Runnable() {
            @Override
            public void run() {
                media.leave();
            }
        });

        // onJoinSuccess is dispatched right after media.join is called; this code does not wait
        // for any media message first.
        iterateEventHandlers(new EventHandlerVisitor() {
            @Override
            public void visit(LiveEventHandler handler) {
                handler.onJoinSuccess(channel);
            }
        });

        // Undo step that dispatches onLeave to the event handlers and clears the join fields.
        cleanups.push("onLeave", new Runnable() {
            @Override
            public void run() {
                iterateEventHandlers(new EventHandlerVisitor() {
                    @Override
                    public void visit(LiveEventHandler handler) {
                        handler.onLeave();
                    }
                });
                uid = 0;
                channel = null;
                channelSource = null;
            }
        });
        changeState(State.Joined);
    }

    /**
     * 切换角色为主播或观众
     *
     * @param role 要切换的角色
     * @return 成功 代表异步调用已经提交
     */
    public int setClientRole(ClientRole role) {
        // The one-argument form passes needToMute as true.
        return setClientRole(role, true);
    }

    public int setClientRole(ClientRole role, boolean needToMute) {
        YLKLog.i(TAG, "YLKLive setClientRole role: " + role+",updateImmediate:"+needToMute);
        // Env receives the role before any change handler hears about it.
        Env.instance().setRole(role);

        if (liveChangeEventHandlers!=null)
        for (LiveChangeEventHandler handler : liveChangeEventHandlers){
            handler.roleChanged(role, needToMute);
        }
        return 0;
    }


    /**
     * 退房
     *
     * @return 成功 代表异步调用已经提交
     */
    public int leave() {
        YLKLog.i(TAG, "YLKLive leave");
        // Flushes every pushed undo step (media leave, onLeave, field reset, pending retry
        // removal), then sets Idle and resets the retry count.
        performCleaning(null);
        return 0;
    }


    /**
     * 用户禁言与关闭禁言
     *
     * @param uid         禁言用户的Uid
     * @param isForbidden 是否禁言
     * @return 成功 代表异步调用已经提交
     */
    public int forbiddenTalking(long uid, boolean isForbidden) {
        // A uid of 0 is rejected with 1 and nothing is sent to the media engine.
        if (uid == 0) {
            return 1;
        }

        YLKLog.i(TAG, "YLKLive forbiddenTalking:" + uid + ",isForbidden:" + isForbidden);
        // The flag is inverted for the media call: isForbidden true sends 0, false sends 1.
        int enable = isForbidden ? 0 : 1;
        media.muteAudioByUid(uid, enable);
        return 0;
    }

    /**
     * 麦克风关闭与	开启
     *
     * @param isMute true代表麦克风关闭
     * @return 成功 代表异步调用已经提交
     */
    public int setMute(boolean isMute) {
        YLKLog.i(TAG, "YLKLive setMute:" + isMute);
        // isMute is passed straight through, so true switches the voice off.
        media.switchVoice(isMute);
        return 0;
    }

    public void addLiveChangeEventHandler(LiveChangeEventHandler liveChangeEventHandler) {
        // A fresh list replaces an empty one, not only a null one.
        if (FP.empty(liveChangeEventHandlers)) {
            liveChangeEventHandlers = new ArrayList<>();
        }
        liveChangeEventHandlers.add(liveChangeEventHandler);
    }

    public void removeLiveChangeEventHandler(LiveChangeEventHandler liveChangeEventHandler) {
        if (!FP.empty(liveChangeEventHandlers))
            liveChangeEventHandlers.remove(liveChangeEventHandler);
    }

    /**
     * 设置注入参数
     */
    public void setConfigs(int nEntId, Map<Integer, Integer> extraConfig) {
        media.setConfigs(nEntId, extraConfig);
    }


    /**
     * 获取注入参数
     */
    public int getConfig(int key) {
        return media.getConfig(key);
    }

    /**
     * 设置ab test的value
     *
     * @param abtestKey
     * @param abtestValue
     */
    public void setAbtest(String abtestKey, String abtestValue) {
        YLKLog.i(TAG, "setAbtest abtestKey : " + abtestKey + "," + abtestValue);
        // A later value for the same key replaces the earlier one.
        abtest.put(abtestKey, abtestValue);
    }


    public String getAbtestVideoQuality() {
        String value = abtest.get(AbTestKey.VideoQuality);
        // Returns an empty string when the key was never set or holds an empty value, never null.
        return FP.empty(value) ? "" : value;
    }

    public interface AbTestKey {
        String VideoQuality = "videoQuality";  //视频质量
    }

    private Map<String, String> abtest = new HashMap<>();

    /**
     * 初始化伴随整个APP生命周期
     *
     * @param context
     * @param names
     * @param version
     * @param appIds
     * @param libPath
     * @param initSdkLogPath
     * @param dbgItem
     * @return
     */
    public int init(final Context context, AppNames names, String version, AppIDSet appIds,
                    String libPath, String initSdkLogPath, Map<Byte, LoginRequest.ConfigDbgItem> dbgItem) {
        YLKLog.d(TAG, "YLKLive init begin>>>>");
        //已经初始化过则直接返回
        if (null != contextRef.get()) {
            return 1;
        }
        // A missing network is only logged; initialisation continues.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            YLKLog.e(TAG, "network is unAvailable");
        }
        // Only the application context is kept, so callers may pass an Activity.
        this.contextRef.set(context.getApplicationContext());

        this.env = Env.instance();
        // Env must be initialised first, since the log path, proto SDK and media setup all read
        // names and app ids from it.
        this.env.init(context, names, version, appIds);

        this.sdkLogPath = getSdkLogPath(context, initSdkLogPath);

        YLKLog.i(TAG, "YLKLive initSdk version: " + getVersion());

        //1.初始化YYMobileFramework
        initYYMobileFramework();

        setupLoginWatcher();

        //2.初始化SDK
        initProtoSDK(libPath, dbgItem);

        //3.初始化mediaTrans
        initMediaTrans();

        // Forwards every media message to msgEventHandlers before checking for the uninstall
        // message.
        deInitHandler = new YYHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                for (MediaMsgEventHandler eventHandler : msgEventHandlers) {
                    eventHandler.handleMessage(msg);
                }
                //销毁完成
                if (msg.what == 135) {
                    YLKLog.i(TAG, "onUninstallSDK onDeInit");
                    //获取当前Liver的配置项，以便下次初始化init使用
                    MediaVideoMsg.UninstallSDK obj = (MediaVideoMsg.UninstallSDK) msg.obj;
                    if (null != obj) {
                        mediaConfigCache = obj.appConfigs;
                        YLKLog.i(TAG, "onUninstallSDK() onDeInit mediaConfigCache = [" + mediaConfigCache + "]");
                    }
                    media.removeMsgHandler(this);
                    deInitEventHandler.onDeInit();
                }
            }
        };

        media.addMsgHandler(deInitHandler);

        // Channel-state events reach this handler through the manager that initProtoSDK set up to
        // watch the service module.
        YYHandlerMgr.instance().add(new YYHandler(Looper.getMainLooper()) {

            @YYHandler.MessageHandler(message = 3)
            public void onChannelState(final SvcEvent.ETSvcChannelState event) {
                svcState = event.state;
                // For state 2 the stream service is subscribed, config is reloaded if login
                // already succeeded, and svcStateReady is sent to each change handler.
                if (event.state == 2) {
                    registerServiceAppIDs();
                    if (isLogined)
                    initConfig(false);

                    if (!FP.empty(liveChangeEventHandlers))
                    for (LiveChangeEventHandler handler : liveChangeEventHandlers){
                        handler.svcStateReady();
                    }
                    YLKLog.i(TAG, "Env onChannelState 完成初始化");
                }
            }
        });

        // First configuration load, done before the service channel is ready or login has
        // finished.
        initConfig(true);

        YLKLog.d(TAG, "YLKLive init finish!!!!!!");
        return 0;
    }


    public void setExtraExcutor(ExecutorService excutor) {
        Service.instance().setExtraExecutor(excutor);
    }

    /**
     * Cancels the subscription before the ids change and subscribes again afterwards, then passes
     * the new ent and sceneId to the media engine.
     */
    void setAppIds(AppIDSet appIds) {
        YLKLog.i(TAG, "setAppIds appIds = [" + appIds + "]");
        unRegisterServiceAppIDs();
        env.setAppIDs(appIds);
        registerServiceAppIDs();
        media.liveSetAppInfo(appIds.ent, appIds.sceneId);
    }

    AppIDSet getAppIDSet() {
        return env.appIDs();
    }

    AppNames getAppNames() {
        return env.names();
    }


    private void initConfig(boolean isFirst) {
        initConfig(isFirst, false);
    }

    private void initConfig(boolean isFirst, boolean isAfterLogin) {
        // isFirst marks the load made at init; isAfterLogin is true only for the load triggered by
        // the login watcher.
        ConfigRepo.getInstance().loadConfig(isFirst, isAfterLogin);
    }


    /**
     * 初始化YY，相当于Application
     */
    private void initYYMobileFramework() {
        YYApp yyapp = YYApp.getInstance();
        // A framework app is created and started only when none exists yet, using the stored
        // application context.
        if (null == yyapp) {
            new YYApp(contextRef.get(), null, true).start();
        }
        YLKLog.d(TAG, "initYYMobileFramework() called");
    }

    /**
     * 初始化mediaTrans
     */
    private void initMediaTrans() {
        YLKLog.d(TAG, "initMediaTrans init begin");
        IMediaVideo mediaVideo = IMediaVideoSDK.instance().getMedia();
        // The media engine logs to the same sdkLogPath as the proto SDK, at log level 1.
        mediaVideo.init(contextRef.get(), new SDKParam.AppInfo() {{
            appname = env.names().business.getBytes();
            appVer = RuntimeKit.appVersion(contextRef.get()).getBytes();
            logLevel = 1;
            logPath = sdkLogPath.getBytes();
            libPath = null;
        }});


        mediaVideo.setConfigs(0, new HashMap<Integer, Integer>() {{
            // Key 305 reads the ent id from Env, so the app ids must already be set before this
            // runs.
            put(305, env.appIDs().ent);               // 设置switchUid为appId yyproto
            put(334, 1);                              // 是否视频游戏业务渲染
            put(309, 0);                              //禁止预览视频
            put(101, 1500);
            put(201, 1500);  //开启音频处理
            put(208, 1);//软编
            put(320, 1);
            put(316, 0);
            put(333, 1);
        }});

        //最新媒体直播系统设置模块
        //usage, avcodec, SDKparams, 业务渲染
        mediaVideo.liveSetAppInfo(env.appIDs().ent, env.appIDs().sceneId);

        YLKLog.i(TAG, "YLKLive init switchToLiveSystem");
        mediaVideo.switchToLiveSystem(true);
        YLKLog.d(TAG, "initMediaTrans init finish");
    }

    /**
     * The hardcoded media configs are applied first, then the cached configs from the last
     * uninstall message overlay them. The deInit handler is then registered again, since it
     * removes itself on the uninstall message.
     */
    void reInitMediaTrans() {
        initMediaTrans();

        YLKLog.i(TAG, "reInitMediaTrans mediaConfigCache=" + mediaConfigCache);
        if (!FP.empty(mediaConfigCache)) {
            media.setConfigs(0, mediaConfigCache);
        }

        media.addMsgHandler(deInitHandler);
    }


    void deInitMediaTrans() {
        // The handler stays registered until the engine's uninstall message (135) arrives, and
        // removes itself then.
        // Flushing leaves any joined channel, running the leave and onLeave steps, before the
        // media engine is torn down.
        performCleaning(null);
        // The flush runs first, so any joined channel is left before the engine is torn down.
        media.deInit();
    }

    void enterBackground() {
        // Only forwards the background flag to the media engine; join state is untouched.
        media.onAppBackground(true);
    }


    void enterForeground() {
        media.onAppBackground(false);
    }

    /**
     * 设置deinit时回调，外部可以根据这个回调来设置退出流程
     *
     * @param deInitEventHandler
     */
    void setDeInitEventHandler(YLKEngine.DeInitEventHandler deInitEventHandler) {
        // Replaces the no-op default; it is called when the uninstall message reaches
        // deInitHandler.
        this.deInitEventHandler = deInitEventHandler;
    }



    private void setupLoginWatcher() {
        // Registered before initProtoSDK runs, on the login module from IProtoMgr.instance().
        IProtoMgr.instance().getLogin().watch(new IWatcher() {
            @Override
            public void onEvent(ProtoEvent evt) {
                if (evt.modType() == 0 && evt.eventType() == 40){
                    //登录成功
                    LoginEvent.LoginResNGEvent rsp = (LoginEvent.LoginResNGEvent)evt;
                    YLKLog.i(TAG, "setupLoginWatcher login uSrvResCode = ["+rsp.uSrvResCode+"]");
                    // Only result code 200 sets isLogined and triggers the after-login config
                    // load; other codes are just logged.
                    if (rsp.uSrvResCode == 200){
                        isLogined = true;
                        initConfig(false,true);
                    }
                }
            }
        });
    }

    /**
     * 初始化ProtoSDK，for 框架Service
     */
    private void initProtoSDK(String libraryDir, Map<Byte, LoginRequest.ConfigDbgItem> dbgItem) {
        YLKLog.d(TAG, "initProtoSDK init begin");

        SDKParam.AppInfo appInfo = new SDKParam.AppInfo();
        appInfo.appname = env.names().business.getBytes();
        appInfo.appVer = RuntimeKit.appVersion(contextRef.get()).getBytes();
        appInfo.logPath = sdkLogPath.getBytes();
        // libraryDir must be non-null here, since getBytes is called on it directly.
        appInfo.libPath = libraryDir.getBytes();
        appInfo.type2Icon.put(1, "4095".getBytes());
        appInfo.type2Icon.put(2, "4092".getBytes());
        IProtoMgr.instance().init(contextRef.get(), appInfo, dbgItem);
        // The login, session, service and report modules all report to YYHandlerMgr, which
        // delivers them to handlers such as the channel-state one added in init.
        IProtoMgr.instance().getLogin().watch(YYHandlerMgr.instance());
        IProtoMgr.instance().getSess().watch(YYHandlerMgr.instance());

        IProtoMgr.instance().getSvc().watch(YYHandlerMgr.instance());

        IProtoMgr.instance().getReport().watch(YYHandlerMgr.instance());
        // Called for its side effect of creating the Service singleton during init.
        Service.instance();
        YLKLog.d(TAG, "initProtoSDK init finish");
    }

    /**
     * 服务登录之后，swvc channel才是正常，这时候调用此方法去订阅服务，否则编辑器服务无法进入
     */
    private void registerServiceAppIDs() {
        // The set holds a single id, Env.STREAM_SERVICE_ROUTER.
        final Set<Integer> idset = new HashSet<Integer>() {{
            add(Env.STREAM_SERVICE_ROUTER);
        }};
        int[] setBufIDSet = ArrayUtils.toPrimitive(idset.toArray(new Integer[0]));
        YLKLog.i(TAG, "registerServiceAppIDs called:" + FP.toList(idset));
        // Send failures are logged and swallowed, so init and setAppIds carry on.
        try {
            SvcRequest.SvcSubscribeReq subscribeReq = new SvcRequest.SvcSubscribeReq(setBufIDSet);
            IProtoMgr.instance().getSvc().sendRequest(subscribeReq);

        } catch (Exception e) {
            YLKLog.e(TAG, "Service Subscribe RES_ERROR " + e);
        }

    }

    /**
     * 反订阅
     */
    private void unRegisterServiceAppIDs() {
        final Set<Integer> idset = new HashSet<Integer>() {{
            add(Env.STREAM_SERVICE_ROUTER);
        }};
        int[] setBufIDSet = ArrayUtils.toPrimitive(idset.toArray(new Integer[0]));
        YLKLog.i(TAG, "unRegisterServiceAppIDs IDSet:" + FP.toList(idset));
        // Catches Throwable, so even errors during unsubscribe are only logged.
        try {
            SvcRequest.SvcCancelSubscribeReq unSubscribeReq = new SvcRequest.SvcCancelSubscribeReq(setBufIDSet);
            IProtoMgr.instance().getSvc().sendRequest(unSubscribeReq);
        } catch (Throwable e) {
            YLKLog.e(TAG, "Service unSubscribe Throwable:" + e);
        }
    }

    /**
     * 获取加入时传进去的json串
     *
     * @return
     */
    public String getChannelSource() {
        // Returns null for a null or empty source, otherwise a new String with the same content.
        return FP.empty(channelSource) ? null : (new String(channelSource));
    }

    public Channel getChannel() {
        return channel;
    }

    public long getUid() {
        return uid;
    }

    /**
     * The order is flush undo steps, then Idle, then reset the retry count; the cleanup steps
     * themselves run while the state is still Pending or Joined.
     */
    private void performCleaning(Cleanup.FlushCallback cb) {
        cleanups.flush(cb);
        changeState(State.Idle);
        joinCount.set(0);
    }

    private void iterateEventHandlers(final EventHandlerVisitor visitor) {
        // The size is read for logging outside the lock; the loop below runs under it.
        YLKLog.i(TAG, "iterateEventHandlers handlers = [" + FP.size(handlers) + "]");
        synchronized (handlers) {
            for (final LiveEventHandler handler : handlers) {
                // Each visit is handed to RunInMain.dispatch rather than called inline; the lock
                // only guards the walk over the set.
                RunInMain.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        visitor.visit(handler);
                    }
                });
            }
        }
    }

    private void changeState(State to) {
        // A repeated state is ignored, so only real transitions get logged.
        if (this.state == to) {
            return;
        }
        YLKLog.i(TAG, "YLKLive changeState:" + this.state + " -> " + to);
        this.state = to;
    }

    public YLKLog.Logger getLogger() {
        // Lazily created on the first call, which comes from initMediaLogger in the constructor.
        if (null == logger) {
            logger = new YLKLog.Logger();
        }
        return logger;
    }

    private interface EventHandlerVisitor {
        void visit(LiveEventHandler handler);
    }

    private void initMediaLogger() {
        // The same logger instance is registered with three logging facilities so that all their
        // output goes through YLKLog.
        YLog.registerLogger(getLogger());
        com.yyproto.utils.YLog.registerLogger(getLogger());
        YMFLog.registerLogger(getLogger());
        String mediaTag = "MediaLibrary";
        MediaInterface.setMediaLogCallback(new IMediaLogCallback() {
            @Override
            public void onMediaLogWithLevel(int logLevel, int module, String logText) {
                // 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal, 10 report
                switch (logLevel) {
                    case 0:
                        YLKLog.v(mediaTag, "[module:%d] V: %s", module, logText);
                        break;
                    case 1:
                        YLKLog.d(mediaTag, "[module:%d] D: %s", module, logText);
                        break;
                    case 2:
                        YLKLog.i(mediaTag, "[module:%d] I: %s", module, logText);
                        break;
                    case 3:
                        YLKLog.w(mediaTag, "[module:%d] W: %s", module, logText);
                        break;
                    case 4:
                    // Levels 4 and 5 share the error output.
                    case 5:
                        YLKLog.e(mediaTag, "[module:%d] E: %s", module, logText);
                        break;
                    // Level 10 goes to the info output, marked with an R prefix.
                    case 10:
                        YLKLog.i(mediaTag, "[module:%d] R: %s", module, logText);
                        break;
                    // Any other level is dropped without logging.
                    default:
                        break;
                }
            }
        });
    }

}
