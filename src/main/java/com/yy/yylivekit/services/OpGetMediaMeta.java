/*
 * Fetches one named config from the stream router service and hands the parsed result to a
 * completion, or reports failure. As a Service.Operation it reports fixed routing (major 9702,
 * minor 1, Jsonp) plus its channel, builds the request in packRequest and takes the reply in
 * processResponse. processResponse checks the reply code, lets the Part parse the config into its
 * own fields, and only then calls complete, which reads those fields. Each Part subclass supplies
 * the config name and the parsing for one result type.
 */
package com.yy.yylivekit.services;

import com.yy.yylivekit.Env;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.model.HardwareEncodeBlacklist;
import com.yy.yylivekit.model.HeartbeatIntervalSec;
import com.yy.yylivekit.model.LiveMeta;
import com.yy.yylivekit.model.NewSystemSupports;
import com.yy.yylivekit.model.YLKMediaConfigs;
import com.yy.yylivekit.services.core.Pack;
import com.yy.yylivekit.services.core.Unpack;
import com.yy.yylivekit.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one config from the stream router service ({@link Env#STREAM_SERVICE_ROUTER}, major
 * 9702, minor 1) as Jsonp: the request body and the reply body are UTF-8 JSON.
 *
 * <p>Request: {@code {"config": name, "appId": ent, "sceneId": sceneId, "appName": appName,
 * "business": business, "version": configsVersion, "topCid": top, "subCid": sub}}, where name is
 * "MediaConfigUpdate" (ForViewerConfig), "SystemParamInit" (ForSystemParams) or
 * "EncodeMetaUpdate" (ForPublishEncodeMeta).
 *
 * <p>Reply: {@code {"code": 0, "config": {...}}}; any other code, or a config that does not parse,
 * calls {@link Failure#didFailGettingMediaMeta()}. The config of each part:
 * <ul>
 * <li>MediaConfigUpdate: {@code {"codeRateLevelDefinition": {"h264": {"standard": n, "high": n,
 * "super": n}, "h265": {...}}, "h265DecodeSupport": {"h265DecodeSupport": 0|1},
 * "hardwareDecode": {"h264": 0|1, "h265": 0|1}}}</li>
 * <li>SystemParamInit: {@code {"newSystem": {"mode": "BlackList"|"WhiteList", "topCids": [n]},
 * "heartbeat": {"interval": sec, "timeout": sec}}}</li>
 * <li>EncodeMetaUpdate: {@code {"anchor": {...}}}, read by both
 * {@link JsonUtils#parseHardwareEncodeBlacklist} and {@link JsonUtils#parsePublishEncodeConfig}.</li>
 * </ul>
 */
public class OpGetMediaMeta implements Service.Operation {

    private static final String TAG = "OpGetMediaMeta";

    public interface Failure {
        void didFailGettingMediaMeta();
    }

    /** One config: parse reads it from the reply, complete hands it on. */
    public static abstract class Part {
        /**
         * Sent as the request's "config" field and also used in the failure log.
         */
        abstract String configName();

        /** Throws when the config is not in the part's shape. */
        abstract void parse(JSONObject config) throws JSONException;

        /**
         * Called only after parse returned without throwing, so it may read whatever parse stored.
         */
        abstract void complete();
    }

    /**
     * Supplies the request's topCid and subCid and is what channel() returns.
     */
    private final Channel channel;
    private final Part part;
    private final Failure failure;

    /**
     * A Part keeps its last parse result in its fields, so two operations sharing one Part can
     * overwrite each other's results.
     */
    public OpGetMediaMeta(Channel channel, Part part, Failure failure) {
        this.channel = channel;
        this.part = part;
        this.failure = failure;
    }

    @Override
    public int serviceType() {
        return Env.STREAM_SERVICE_ROUTER;
    }

    @Override
    public int serviceNumber() {
        return 9702;
    }

    @Override
    public int jobNumber() {
        return 1;
    }

    @Override
    public PackType type() {
        return PackType.Jsonp;
    }

    @Override
    public Channel channel() {
        return channel;
    }

    @Override
    public void packRequest(Pack pack) {
        // Reads app ids, names and configsVersion from Env when packing, so the request carries
        // Env's current values rather than those at construction.
        Env env = Env.instance();
        try {
            JSONObject request = new JSONObject()
                    .put("config", part.configName())
                    .put("appId", env.appIDs().ent)
                    .put("sceneId", env.appIDs().sceneId)
                    .put("appName", env.names().appName)
                    .put("business", env.names().business)
                    .put("version", env.configsVersion())
                    .put("topCid", channel.top)
                    .put("subCid", channel.sub);
            // The whole request is one UTF-8 byte block, and the reply is read back with
            // popString.
            pack.push(request.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // put's checked JSONException is rethrown unchecked, since packRequest declares none.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void processResponse(int minorType, Unpack unpack) {
        try {
            // A body that is not a JSON object throws here and ends in failure.
            JSONObject reply = new JSONObject(unpack.popString());
            // A missing code counts as -1, so only a code of 0 goes on; {"code": 3} throws with
            // the message "error code 3".
            if (reply.optInt("code", -1) != 0) {
                throw new JSONException("error code " + reply.opt("code"));
            }
            // getJSONObject throws when "config" is missing or is not an object.
            part.parse(reply.getJSONObject("config"));
        } catch (Exception e) {
            YLKLog.e(TAG, part.configName() + " failed: " + e);
            failure.didFailGettingMediaMeta();
            // Returns without complete, so a reply leads to failure or to complete, never both.
            return;
        }
        part.complete();
    }

    /**
     * Reads MediaConfigUpdate into a YLKMediaConfigs and keeps the config's own JSON text
     * alongside it for the completion.
     */
    public static class ForViewerConfig extends Part {

        public interface Completion {
            void didGetMediaConfigs(String orginal, YLKMediaConfigs liveRoomParams);
        }

        private final Completion completion;
        /**
         * The config as compact JSON text, set by parse; it is null before that.
         */
        private String orginal;
        private YLKMediaConfigs configs;

        public ForViewerConfig(Completion completion) {
            this.completion = completion;
        }

        @Override
        String configName() {
            return "MediaConfigUpdate";
        }

        @Override
        void parse(JSONObject config) throws JSONException {
            JSONObject levels = config.getJSONObject("codeRateLevelDefinition");
            Map<String, Integer> hardwareDecode = new HashMap<>();
            // hardwareDecode is optional. Without it the map stays empty and both hardware checks
            // of YLKMediaConfigs answer false.
            JSONObject hardwareObj = config.optJSONObject("hardwareDecode");
            if (hardwareObj != null) {
                for (Iterator<String> it = hardwareObj.keys(); it.hasNext(); ) {
                    String codec = it.next();
                    // A value that is not a number makes getInt throw and fails the reply.
                    // {"h264": 1, "h265": 0} makes only h264 available.
                    hardwareDecode.put(codec, hardwareObj.getInt(codec));
                }
            }
            // Unlike hardwareDecode, codeRateLevelDefinition (with both h264 and h265) and the
            // h265DecodeSupport object are required. Inside that object a missing
            // h265DecodeSupport means 0, not supported.
            configs = new YLKMediaConfigs(
                    JsonUtils.parseCodeRateRange(levels.getJSONObject("h264")),
                    JsonUtils.parseCodeRateRange(levels.getJSONObject("h265")),
                    config.getJSONObject("h265DecodeSupport").optInt("h265DecodeSupport", 0),
                    hardwareDecode);
            // configs and orginal are both written only after every read above succeeded.
            orginal = config.toString();
        }

        @Override
        void complete() {
            completion.didGetMediaConfigs(orginal, configs);
        }
    }

    /**
     * Reads SystemParamInit into a NewSystemSupports and a HeartbeatIntervalSec.
     */
    public static class ForSystemParams extends Part {

        public interface Completion {
            void didGetSystemParams(NewSystemSupports supports, HeartbeatIntervalSec publisherHeartbeatIntervalSec);
        }

        private final Completion completion;
        private NewSystemSupports supports;
        private HeartbeatIntervalSec heartbeat;

        public ForSystemParams(Completion completion) {
            this.completion = completion;
        }

        @Override
        String configName() {
            return "SystemParamInit";
        }

        @Override
        void parse(JSONObject config) throws JSONException {
            JSONObject newSystem = config.getJSONObject("newSystem");
            // An empty topCids array is accepted. With BlackList it makes every channel supported,
            // and with WhiteList none.
            JSONArray cids = newSystem.getJSONArray("topCids");
            List<Long> topCids = new ArrayList<>();
            for (int i = 0; i < cids.length(); i++) {
                topCids.add(cids.getLong(i));
            }
            // Read before either field is set, so a missing heartbeat leaves supports unset as
            // well.
            JSONObject heartbeatObj = config.getJSONObject("heartbeat");
            // mode must be exactly "BlackList" or "WhiteList". Mode.valueOf throws
            // IllegalArgumentException for anything else, e.g. "blacklist", and processResponse
            // turns that into failure.
            supports = new NewSystemSupports(NewSystemSupports.Mode.valueOf(newSystem.getString("mode")), topCids);
            // Both values are required: {"interval": 5, "timeout": 30} gives 5 and 30 seconds.
            heartbeat = new HeartbeatIntervalSec(heartbeatObj.getLong("interval"), heartbeatObj.getLong("timeout"));
        }

        @Override
        void complete() {
            completion.didGetSystemParams(supports, heartbeat);
        }
    }

    /**
     * Reads EncodeMetaUpdate through JsonUtils: first the hardware encode blacklist, then the
     * encode config built with that blacklist.
     */
    public static class ForPublishEncodeMeta extends Part {

        public interface Completion {
            void didGetEncodeMeta(Integer modifyInterval, Map<Integer, LiveMeta.EncodeMeta> encodeMetaMap, HardwareEncodeBlacklist blacklist);
        }

        private final Completion completion;
        private HardwareEncodeBlacklist blacklist;
        /**
         * JsonUtils returns the encode config as a map, and complete reads its "modifyInterval"
         * and "encodeMetaMap" entries.
         */
        private Map<String, Object> encodeConfig;

        public ForPublishEncodeMeta(Completion completion) {
            this.completion = completion;
        }

        @Override
        String configName() {
            return "EncodeMetaUpdate";
        }

        @Override
        void parse(JSONObject config) throws JSONException {
            read(config.toString());
            // Only a missing encodeMetaMap fails the reply. A missing modifyInterval passes and
            // reaches the completion as null.
            if (encodeConfig.get("encodeMetaMap") == null) {
                throw new JSONException("no encode config");
            }
        }

        private void read(String json) {
            blacklist = JsonUtils.parseHardwareEncodeBlacklist(json);
            // The blacklist is read first because the encode config parser takes it as input.
            encodeConfig = JsonUtils.parsePublishEncodeConfig(json, blacklist);
        }

        @Override
        @SuppressWarnings("unchecked")
        void complete() {
            // The map must hold an Integer or null under modifyInterval and an
            // Integer-to-EncodeMeta map under encodeMetaMap for these casts to succeed.
            completion.didGetEncodeMeta((Integer) encodeConfig.get("modifyInterval"),
                    (Map<Integer, LiveMeta.EncodeMeta>) encodeConfig.get("encodeMetaMap"), blacklist);
        }

        /** Hands JsonUtils' built-in encode config and blacklist to the completion. */
        public void getDefaultConfig() {
            // Skips parse and its encodeMetaMap check, calling complete with whatever read(null)
            // produced.
            read(null);
            complete();
        }
    }
}
