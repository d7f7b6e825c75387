/*
 * Holds process-wide live-streaming settings in a single lazily created instance. It carries the
 * app identity from init, system parameters and heartbeat from onInitSysParams, encode settings
 * from onUpdateEncodeMeta, and media configs. onUpdateEncodeMeta groups each EncodeMeta by video
 * quality and prefers H265 entries (types 220/221) over H264 entries (200/201) for the same
 * quality; qualityEncodeMetaMap repeats that grouping on every read. adjustHardwareEncode turns
 * hardware types into software ones when the device model or an encoder name is blacklisted. No
 * field is synchronized.
 */
package com.yy.yylivekit;

import android.content.Context;
import android.os.Build;

import com.yy.mediaframework.YYVideoCodec;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.AppIDSet;
import com.yy.yylivekit.model.AppNames;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.model.ClientRole;
import com.yy.yylivekit.model.HardwareEncodeBlacklist;
import com.yy.yylivekit.model.HeartbeatIntervalSec;
import com.yy.yylivekit.model.LiveMeta.EncodeMeta;
import com.yy.yylivekit.model.LiveMeta.ModifyMeta;
import com.yy.yylivekit.model.NewSystemSupports;
import com.yy.yylivekit.model.VideoQuality;
import com.yy.yylivekit.model.YLKMediaConfigs;
import com.yy.yylivekit.services.Service;
import com.yy.yylivekit.utils.VideoQualityCalc;
import com.yyproto.utils.FP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Env {
    public static final String TAG = "YLK";

    public final static int STREAM_SERVICE_ROUTER = 10588;
    public final static int STREAM_UPDATE_APPID = 10599;
    public final static int STREAM_RECORD_APPID = 10557;

    private Context context;
    private AppNames names;
    private String configsVersion;
    private AppIDSet appIDs;
    private HeartbeatIntervalSec heartbeatSec;
    //host频道客户端默认推得流id数量
    public int defaultVideoLineNum = -1;
    //流版本
    public long currentStreamVersion = 0;

    /**
     * Starts empty, so availableQualities returns an empty list until a non-empty encode map has
     * been pushed.
     */
    private Map<VideoQuality, EncodeMeta> qualityEncodeMetaMap = new HashMap<>();
    /**
     * Raw map as last pushed; kept so qualityEncodeMetaMap can regroup it on each read.
     */
    private Map<Integer, EncodeMeta> encodeMetaMap;
    private Integer modifyInterval;
    private NewSystemSupports newSystem;
    private HardwareEncodeBlacklist blacklist;

    private YLKMediaConfigs ylkMediaConfigs;
    //客户端角色
    private ClientRole role = ClientRole.Audience;
    /**
     * Bit flags set by setHwEnableCustomerValue: the low nibble marks customer-enabled H264
     * hardware encoding and the high nibble marks H265.
     */
    private byte hwEnableCustomerVal = 0x0;
    //直接配置streammanage相关token、ver
    private String streamManageToken;
    private long streaManageVer;

    private Env() {};

    /**
     * Holder idiom: the JVM creates the instance once, on the first call to instance(), and class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        private final static Env instance = new Env();
    }

    public static Env instance() {
        return Holder.instance;
    }

    static boolean isReady() {
       return Service.isReady();
    }

    public void onInitSysParams(NewSystemSupports newSystem, HeartbeatIntervalSec heartbeatSec) {
        this.newSystem = newSystem;
        this.heartbeatSec = heartbeatSec;
    }

    /**
     * 下发编码信息
     *
     * @param encodeMetaMap#type 200表示安卓硬编码 201表示安卓软编码
     */
    public void onUpdateEncodeMeta(Integer modifyInterval, Map<Integer, EncodeMeta> encodeMetaMap, HardwareEncodeBlacklist blackist) {
        YLKLog.i(TAG, "onUpdateEncodeMeta: " + encodeMetaMap);
        //添加编码设置
        if (FP.empty(encodeMetaMap)) {
            YLKLog.e(TAG, "onUpdateEncodeMeta encodeMetaMap empty ");
            return;
        }
        this.blacklist = blackist;
        this.encodeMetaMap = encodeMetaMap;

        // Types other than 200, 201, 220 and 221 are dropped. If two metas of one codec evaluate
        // to the same quality, the one iterated later wins, and HashMap gives no fixed order.
        Map<VideoQuality, EncodeMeta> h264Map = new HashMap<>();
        Map<VideoQuality, EncodeMeta> h265Map = new HashMap<>();
        for (EncodeMeta meta : encodeMetaMap.values()) {
            if (meta.type == 200 || meta.type == 201) {
                h264Map.put(VideoQualityCalc.eval(meta.currate, meta.type), meta);
            } else if (meta.type == 220 || meta.type == 221) {
                h265Map.put(VideoQualityCalc.eval(meta.currate, meta.type), meta);
            }
        }
        // Example: h265Map {HD} and h264Map {SD, HD} give {HD: H265 meta, SD: H264 meta}, because
        // H264 only fills qualities that H265 lacks.
        Map<VideoQuality, EncodeMeta> qualityEncodeMetaMap = new HashMap<>(h265Map);
        for (Map.Entry<VideoQuality, EncodeMeta> entry : h264Map.entrySet()) {
            if (!h265Map.keySet().contains(entry.getKey())) {
                qualityEncodeMetaMap.put(entry.getKey(), entry.getValue());
            }
        }

        this.modifyInterval = modifyInterval;
        // The map is replaced as a whole, so copies already handed out by qualityEncodeMetaMap()
        // are not affected.
        this.qualityEncodeMetaMap = qualityEncodeMetaMap;
        YLKLog.i(TAG, "qualityEncodeMetaMap:" + qualityEncodeMetaMap);
    }

    public void onUpdateMediaConfig(YLKMediaConfigs ylkMediaConfigs) {
        YLKLog.i(TAG, "updateMediaConfig: " + ylkMediaConfigs);
        this.ylkMediaConfigs = ylkMediaConfigs;
    }

    void init(Context context, AppNames names, String configsVersion, AppIDSet appIDSet) {
        this.context = context;
        this.names = names;
        this.configsVersion = configsVersion;
        this.appIDs = appIDSet;
        //初始化直播服的token、ver
        streamManageToken = String.valueOf(System.currentTimeMillis()) + "_" + UUID.randomUUID().toString();
        // The version starts at millis times 1000, for example 1000 ms gives 1000000, and
        // incStreamManageVer counts up from there.
        streaManageVer = System.currentTimeMillis() * 1000;
    }

    /**
     * onInitSysParams must run first, or newSystem is null and this call throws.
     */
    boolean isNewSysSupport(Channel channel) {
        return newSystem.channelSupported(channel);
    }

    public Context context() {
        return context;
    }

    public AppIDSet appIDs() {
        return appIDs;
    }

    void setAppIDs(AppIDSet appIDs) {
        this.appIDs = appIDs;
    }

    public AppNames names() {
        return names;
    }

    public String configsVersion() {
        return configsVersion;
    }

    public HeartbeatIntervalSec heartbeatIntervalSec() {
        return heartbeatSec;
    }

    public List<VideoQuality> availableQualities() {
        // The list order follows HashMap iteration and is not fixed.
        return new ArrayList<>(qualityEncodeMetaMap().keySet());
    }

    public Map<VideoQuality, EncodeMeta> qualityEncodeMetaMap() {
        // Every read rebuilds the map from the stored raw encodeMetaMap. This replaces any result
        // of adjustHardwareEncode, although the EncodeMeta objects it changed in place keep their
        // new type and params. Before the first non-empty push this returns early, and the map
        // stays empty.
        onUpdateEncodeMeta(modifyInterval, encodeMetaMap, blacklist);

        // This is a copy, so callers cannot change the stored map, but the EncodeMeta values are
        // shared objects.
        return new HashMap<>(qualityEncodeMetaMap);
    }

    /**
     * Unboxing throws if no interval has been stored yet, so this needs a prior onUpdateEncodeMeta
     * with a non-null interval.
     */
    public int modifyInterval() {
        return modifyInterval;
    }

    //返回媒体配置，未下发时使用默认配置
    public YLKMediaConfigs getYlkMediaConfigs() {
        // The default is created once and cached. A later onUpdateMediaConfig overwrites it, and
        // pushing null brings back the default on the next read.
        if (ylkMediaConfigs == null) {
            ylkMediaConfigs = VideoQualityCalc.getDefaultMediaConfigs();
        }
        return ylkMediaConfigs;

    }

    //获取/设置客户端角色
    public ClientRole getRole() {
        return role;
    }

    public void setRole(ClientRole role) {
        this.role = role;
    }

    //返回直播服的token、ver
    public String getStreamManageToken() {
        return streamManageToken;
    }

    public long getStreamManageVer() {
        return streaManageVer;
    }

    public long incStreamManageVer() {
        // Pre-increment, so the caller gets the new value.
        return ++streaManageVer;
    }

    /**
     * 302 sets the H264 flag and 316 sets the H265 flag; other keys are ignored, and flags are
     * never cleared. After 316 the stored byte is negative, but masking with 0xf0 still yields
     * 240, so the H265 check reports true.
     */
    public void setHwEnableCustomerValue(int key) {
        switch (key) {
            case 302:
                hwEnableCustomerVal |= 0x0f;
                break;
            case 316:
                hwEnableCustomerVal |= 0xf0;
                break;
            default:
                break;
        }
    }

    public boolean isCustomerSetH265HwEnable() {
        return (hwEnableCustomerVal & 0xf0) > 0;
    }

    public boolean isCustomerSetH264HwEnable() {
        return (hwEnableCustomerVal & 0xf) > 0;
    }

    public boolean isHardwareEncoderType(int type) {
        //推流设置硬编码、软编码。200表示安卓硬编码 201表示安卓软编码

        switch (type) {
            case 200://安卓 H264 硬编码
            case 220://安卓 H265 硬编码
                return true;
            case 201://安卓H264 软编码
            case 221://安卓H265 软编码
                return false;
        }
        // Any type other than the four listed counts as not hardware.
        return false;
    }

    /**
     * A match on the model or on either encoder name downgrades both codecs: 200 becomes 201 and
     * 220 becomes 221. Software and unknown ids pass through unchanged.
     */
    private int adjustedEncodeId(int oriId, HardwareEncodeBlacklist blacklist) {
        // 硬编码
        // HardwareEncodeBlacklist 根据是否有某些机型需要一直用软编码跑而做的兼容
        if (blacklist.contains(Build.MODEL)
                || blacklist.contains(YYVideoCodec.getH264EncodeName())
                || blacklist.contains(YYVideoCodec.getH265EncodeName())) {
            if (oriId == 200) {
                return 201;
            }
            if (oriId == 220) {
                return 221;
            }
        }

        return oriId;
    }

    /**
     * Reads through qualityEncodeMetaMap(), so it regroups from the raw map first, then edits each
     * EncodeMeta in place. Example: a blacklisted device with type 200 ends up with type 201, an
     * empty param, and every ModifyMeta set to encodeId 201 with an empty encodeParam.
     */
    public void adjustHardwareEncode() {
        Map<VideoQuality, EncodeMeta> qualityEncodeMeta = new HashMap<>();//根据分辨率进行soft hard和h264 h265判断
        Set<Map.Entry<VideoQuality, EncodeMeta>> set = qualityEncodeMetaMap().entrySet();
        Map.Entry<VideoQuality, EncodeMeta> entry;
        for (Iterator<Map.Entry<VideoQuality, EncodeMeta>> it = set.iterator(); it.hasNext(); ) {
            entry = it.next();
            EncodeMeta meta = entry.getValue();
            VideoQuality quality = entry.getKey();
            int oriEncodeId = meta.type;
            int encodeId = adjustedEncodeId(oriEncodeId, blacklist);
            if (encodeId != oriEncodeId) {
                YLKLog.i(TAG, "adjustHardwareEncode from: " + oriEncodeId + " to:" + encodeId);
                // adjustedEncodeId only ever changes an id to 201 or 221, so params are cleared on
                // every change.
                if (!isHardwareEncoderType(encodeId)) {
                    meta.param = "";
                }
                for (ModifyMeta modifyMeta : meta.modifyMetaList) {
                    modifyMeta.encodeId = encodeId;
                    if (!isHardwareEncoderType(encodeId)) {
                        modifyMeta.encodeParam = "";
                    }
                }
                meta.type = encodeId;
            }
            qualityEncodeMeta.put(quality, meta);
        }
        this.qualityEncodeMetaMap = qualityEncodeMeta;
        YLKLog.i(TAG, "adjustHardwareEncode qualityEncodeMeta: " + qualityEncodeMetaMap);
    }
}
