/*
 * Loads the SDK's startup configuration and pushes it into Env, either from built-in defaults or
 * from the server. The viewer config first tries a local cache. A lazily created singleton holds
 * one GetConfigStrategyEx per InitConfig kind; construction always registers system parameters and
 * viewer media config. loadConfig walks every registered strategy and, based on that strategy's
 * flags, picks defaults, a server request, or nothing. Each server request sets its requesting
 * flag before launch and clears it in both callbacks. A failure falls back to that strategy's
 * getDefault.
 */
package com.yy.yylivekit.config;

import com.yy.IMediaVideo;
import com.yy.IMediaVideoSDK;
import com.yy.yylivekit.Env;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.model.HardwareEncodeBlacklist;
import com.yy.yylivekit.model.HeartbeatIntervalSec;
import com.yy.yylivekit.model.LiveMeta;
import com.yy.yylivekit.model.NewSystemSupports;
import com.yy.yylivekit.model.YLKMediaConfigs;
import com.yy.yylivekit.services.OpGetMediaMeta;
import com.yy.yylivekit.services.Service;
import com.yy.yylivekit.services.retrystrategies.RetryNone;
import com.yy.yylivekit.utils.FileStorageUtils;
import com.yy.yylivekit.utils.JsonUtils;
import com.yy.yylivekit.utils.VideoQualityCalc;
import com.yyproto.utils.FP;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 负责从服务器请求配置信息
 *
 * 支持配置有:
 * "SystemParamInit", //系统配置信息
 * "EncodeMetaUpdate", //主播编码信息
 * "MediaConfigUpdate", //观众，硬件解码信息
 *
 */
public class ConfigRepo {

    private static final String TAG = "ConfigRequestManager";

    /**
     * Media SDK handle taken at construction. Only the viewer-config server path uses it to push
     * decode switches; the default path fetches the SDK again.
     */
    private final IMediaVideo media;
    private Env env;
    /**
     * Built once in the constructor and never replaced. loadConfig iterates it in HashMap order,
     * so the order in which kinds load is not fixed.
     */
    private Map<InitConfig, GetConfigStrategyEx> configs;

    public enum InitConfig {
        SystemParamInit, //系统配置信息
        EncodeMetaUpdate,
        MediaConfigUpdate, //观众，硬件解码信息
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call. Class initialisation
     * guarantees it is built once, even across threads.
     */
    private static class Holder {
        private static final ConfigRepo INSTANCE = new ConfigRepo();
    }

    public static ConfigRepo getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The media SDK and Env must be available at the first getInstance call, because both are
     * fetched here.
     */
    private ConfigRepo() {
        media = IMediaVideoSDK.instance().getMedia();
        env = Env.instance();
        configs = createConfigs();
    }

    /**
     * Same as loadConfig(isDefault, false), so configs already loaded are not reloaded.
     */
    public void loadConfig(boolean isDefault) {
        loadConfig(isDefault, false);
    }

    /**
     * isDefault wins: every strategy applies defaults even while a request is in flight. Otherwise
     * a strategy goes to the server when it has neither loaded nor is loading. It also goes when
     * forced and not already loading, so a forced call reloads loaded configs but never starts a
     * second concurrent request.
     */
    public void loadConfig(boolean isDefault, boolean isForceFromService) {
        YLKLog.i(TAG, "loadConfig called with: isDefault = [" + isDefault + "], " +
                "isForceFromService = [" + isForceFromService + "]");
        for (Map.Entry<InitConfig, GetConfigStrategyEx> strategyEntry : getConfigs().entrySet()) {
            GetConfigStrategyEx strategy = strategyEntry.getValue();
            if (isDefault) {
                strategy.getDefault();
            } else if (strategy.shouldLoadFromNet() || (!strategy.mIsRequestingFromNet && isForceFromService)) {
                strategy.getFromService();
            } else {
                YLKLog.i(TAG, String.format("ignore load config: %s, isRequesting: %b, hasLoaded: %b",
                        strategy.getLogTag(), strategy.mIsRequestingFromNet, strategy.mHasLoadedFromNet));
            }
        }
    }


    /**
     * The anonymous HashMap subclass calls the strategy factories in its initializer, so strategy
     * objects exist right after construction.
     */
    private Map<InitConfig, GetConfigStrategyEx> createConfigs() {
        return new HashMap<InitConfig, GetConfigStrategyEx>() {
            {
                if ("0".equals("1")) {
                    put(InitConfig.EncodeMetaUpdate, encodeMetaUpdateStrategy());
                }
                put(InitConfig.SystemParamInit, sysParamInitStrategy());
                put(InitConfig.MediaConfigUpdate, mediaConfigStrategy());
            }
        };
    }

    /**
     * Viewer media config: code-rate level thresholds per codec, H.265 decode support, and
     * hardware-decode switches.
     */
    private GetConfigStrategyEx mediaConfigStrategy() {
        return new GetConfigStrategyEx() {
            @Override
            public String getLogTag() {
                return "viewerConfig";
            }

            // Reads the cached server reply first; built-in defaults are used when there is no
            // cache or parsing it throws.
            @Override
            public void getDefault() {
                YLKLog.i(TAG, "viewerConfig getDefault called");
                boolean needUseDefault = false;
                String viewerConfig = FileStorageUtils.getCache(Env.instance().context(), "viewerConfig");
                if (!FP.empty(viewerConfig)) {
                    try {
                        // Thresholds default to empty lists and H.265 support to 0 when their JSON
                        // sections are absent, so a partial cache still yields a config.
                        List<Integer> h264Thresholds = Collections.emptyList(), h265Thresholds = Collections.emptyList();
                        JSONObject vcObj = new JSONObject(viewerConfig);
                        JSONObject crldObj = vcObj.optJSONObject("codeRateLevelDefinition");
                        JSONObject h265dsObj = vcObj.optJSONObject("h265DecodeSupport");
                        if (crldObj != null) {
                            JSONObject h264Levels = crldObj.optJSONObject("h264");
                            JSONObject h265Levels = crldObj.optJSONObject("h265");
                            h264Thresholds = JsonUtils.parseCodeRateRange(h264Levels);
                            h265Thresholds = JsonUtils.parseCodeRateRange(h265Levels);
                        }
                        int h265Suport = 0;
                        if (h265dsObj != null) {
                            h265Suport = h265dsObj.optInt("h265DecodeSupport", 0);
                        }

                        YLKLog.i(TAG, "didGetMediaConfigs cacheMediaConfig = " + viewerConfig);
                        // The cached path passes an empty map as the last argument. Unlike the
                        // default block below, it sets no decode switches on the media SDK.
                        final YLKMediaConfigs mediaConfigs =
                                new YLKMediaConfigs(
                                        h264Thresholds,
                                        h265Thresholds,
                                        h265Suport,
                                        Collections.emptyMap());

                        ConfigRepo.this.env.onUpdateMediaConfig(mediaConfigs);
                    } catch (Exception e) {
                        // Any parse or construction exception routes to the built-in defaults
                        // below instead of propagating.
                        needUseDefault = true;
                    }
                }

                if (needUseDefault || FP.empty(viewerConfig)) {
                    final YLKMediaConfigs defaultMediaConfig = VideoQualityCalc.getDefaultMediaConfigs();
                    // Each switch is sent as 1 when the default config reports hardware decoding
                    // available for that codec, else 0.
                    final int h264DecodeType = defaultMediaConfig.isH264HardwareDecodeAvailable() ? 1 : 0;
                    final int h265DecodeType = defaultMediaConfig.isH265HardwareDecodeAvailable() ? 1 : 0;
                    YLKLog.i(TAG, "didGetMediaConfigs defaultMediaConfig = [" + defaultMediaConfig + "]");
                    IMediaVideo media = IMediaVideoSDK.instance().getMedia();

                    media.setConfigs(0, new HashMap<Integer, Integer>() {
                        {
                            // 316: H265 硬解, 302: H264 硬解
                            put(316,
                                    h265DecodeType);
                            put(302,
                                    h264DecodeType);
                        }
                    });

                    ConfigRepo.this.env.onUpdateMediaConfig(defaultMediaConfig);
                }
            }

            @Override
            public void getFromService() {
                // Set before launch so that a concurrent loadConfig skips this strategy instead of
                // sending a second request.
                mIsRequestingFromNet = true;
                YLKLog.i(TAG, "viewerConfig getFromService called");
                OpGetMediaMeta.ForViewerConfig forViewerConfig =
                        new OpGetMediaMeta.ForViewerConfig(new OpGetMediaMeta.ForViewerConfig.Completion() {
                            @Override
                            public void didGetMediaConfigs(String orginal, YLKMediaConfigs liveRoomParams) {
                                mHasLoadedFromNet = true;
                                mIsRequestingFromNet = false;

                                // Stores the raw reply under the key getDefault reads, so later
                                // default loads reuse the last server answer. An empty reply
                                // leaves the old cache in place.
                                if (!FP.empty(orginal)) {
                                    FileStorageUtils.setCache(orginal, Env.instance().context(), "viewerConfig", 0);
                                }

                                YLKLog.i(TAG, "didGetMediaConfigs" + " liveRoomParams = [" + liveRoomParams + "]");
                                final int h264DecodeType = liveRoomParams.isH264HardwareDecodeAvailable() ? 1 : 0;
                                final int h265DecodeType = liveRoomParams.isH265HardwareDecodeAvailable() ? 1 : 0;
                                // Unlike the default path, each switch is pushed only when the
                                // customer has not set it through Env, so the user's choice
                                // overrides the server.
                                media.setConfigs(0, new HashMap<Integer, Integer>() {
                                    {
                                        //用户没有设置才设置
                                        if (!Env.instance().isCustomerSetH265HwEnable()) {
                                            put(316,
                                                    h265DecodeType);
                                        }
                                        //用户没有设置才设置
                                        if (!Env.instance().isCustomerSetH264HwEnable()) {
                                            put(302,
                                                    h264DecodeType);
                                        }
                                    }
                                });
                                ConfigRepo.this.env.onUpdateMediaConfig(liveRoomParams);
                            }
                        });

                Service.instance().launch(
                        new OpGetMediaMeta(
                                new Channel(0L),
                                forViewerConfig,
                                new OpGetMediaMeta.Failure() {
                                    @Override
                                    public void didFailGettingMediaMeta() {
                                        // Clearing both flags lets a later loadConfig retry.
                                        // Meanwhile getDefault applies the cache or built-in
                                        // values.
                                        mHasLoadedFromNet = false;
                                        mIsRequestingFromNet = false;
                                        getDefault();
                                    }
                                }
                        ),
                        null,
                        new RetryNone(Integer.MAX_VALUE));
            }
        };
    }


    /**
     * System parameters: new-system support and heartbeat intervals. Defaults use no cache.
     */
    private GetConfigStrategyEx sysParamInitStrategy() {
        return new GetConfigStrategyEx() {
            @Override
            public String getLogTag() {
                return "sysParamInit";
            }

            @Override
            public void getDefault() {
                YLKLog.i(TAG, "sysParamInit getDefault called");
                // The default is BlackList mode with an empty list, plus fixed heartbeat values.
                NewSystemSupports newSystem = new NewSystemSupports(
                        NewSystemSupports.Mode.BlackList,
                        Collections.emptyList());

                HeartbeatIntervalSec heartbeatIntervalSec = new HeartbeatIntervalSec(5L, 30L);

                ConfigRepo.this.env.onInitSysParams(newSystem, heartbeatIntervalSec);
            }

            @Override
            public void getFromService() {
                mIsRequestingFromNet = true;
                YLKLog.i(TAG, "sysParamInit getFromService called");
                OpGetMediaMeta.ForSystemParams forSystemParams = new OpGetMediaMeta.ForSystemParams(
                        new OpGetMediaMeta.ForSystemParams.Completion() {
                            @Override
                            public void didGetSystemParams(final NewSystemSupports supports, final HeartbeatIntervalSec publisherHeartbeatIntervalSec) {
                                // Flags change before Env is notified, so code reacting inside
                                // onInitSysParams already sees this strategy as loaded.
                                mHasLoadedFromNet = true;
                                mIsRequestingFromNet = false;
                                YLKLog.i(TAG, "didGetSystemParams: NewSystemSupports: " + supports);
                                ConfigRepo.this.env.onInitSysParams(supports, publisherHeartbeatIntervalSec);
                                // Logs the interval Env holds after the update, not the received
                                // argument.
                                YLKLog.i(TAG, ConfigRepo.this.env.heartbeatIntervalSec().toString());
                            }
                        }
                );

                Service.instance().launch(
                        new OpGetMediaMeta(
                                new Channel(0L),
                                forSystemParams,
                                new OpGetMediaMeta.Failure() {
                                    @Override
                                    public void didFailGettingMediaMeta() {
                                        // Failure clears both flags and applies the fixed
                                        // defaults, so a later loadConfig retries.
                                        mHasLoadedFromNet = false;
                                        mIsRequestingFromNet = false;
                                        YLKLog.e(TAG, "didFailGettingMediaMeta - ForSystemParams");
                                        getDefault();
                                    }
                                }
                        ),
                        null,
                        new RetryNone(Integer.MAX_VALUE));
            }
        };
    }

    /**
     * Publisher encode metadata. Its defaults come from ForPublishEncodeMeta.getDefaultConfig,
     * which reports through the same completion shape a server reply uses.
     */
    private GetConfigStrategyEx encodeMetaUpdateStrategy() {
        return new GetConfigStrategyEx() {
            @Override
            public String getLogTag() {
                return "encodeMetaUpdate";
            }

            @Override
            public void getDefault() {
                YLKLog.i(TAG, "encodeMetaUpdate getDefault called");
                new OpGetMediaMeta.ForPublishEncodeMeta(
                        new OpGetMediaMeta.ForPublishEncodeMeta.Completion() {
                            @Override
                            public void didGetEncodeMeta(Integer modifyInterval, Map<Integer, LiveMeta.EncodeMeta> encodeMetaMap, HardwareEncodeBlacklist blacklist) {
                                ConfigRepo.this.env.onUpdateEncodeMeta(modifyInterval, encodeMetaMap, blacklist);
                            }
                        }).getDefaultConfig();
            }

            @Override
            public void getFromService() {
                YLKLog.i(TAG, "encodeMetaUpdate getFromService called");
                mIsRequestingFromNet = true;
                OpGetMediaMeta.ForPublishEncodeMeta forEncodeMeta = new OpGetMediaMeta.ForPublishEncodeMeta(
                        new OpGetMediaMeta.ForPublishEncodeMeta.Completion() {
                            @Override
                            public void didGetEncodeMeta(Integer modifyInterval, Map<Integer, LiveMeta.EncodeMeta> encodeMetaMap, HardwareEncodeBlacklist blacklist) {
                                mHasLoadedFromNet = true;
                                mIsRequestingFromNet = false;
                                ConfigRepo.this.env.onUpdateEncodeMeta(modifyInterval, encodeMetaMap, blacklist);
                            }
                        });

                Service.instance().launch(
                        new OpGetMediaMeta(
                                new Channel(0L),
                                forEncodeMeta,
                                new OpGetMediaMeta.Failure() {
                                    @Override
                                    public void didFailGettingMediaMeta() {
                                        // Failure clears both flags, allowing a retry, and then
                                        // applies getDefaultConfig values.
                                        mIsRequestingFromNet = false;
                                        mHasLoadedFromNet = false;
                                        getDefault();
                                    }
                                }
                        ),
                        null,
                        new RetryNone(Integer.MAX_VALUE));
            }
        };
    }

    private Map<InitConfig, GetConfigStrategyEx> getConfigs() {
        return configs;
    }




}
