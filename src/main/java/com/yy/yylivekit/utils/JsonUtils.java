/*
 * Turns server JSON into live-streaming models: the publish encode configuration with its
 * resolution tiers and rate limits, a hardware encoder blacklist that remaps encode ids, and a
 * stream description that becomes a LiveInfo with per-stream audio and video configs. The two
 * config parsers substitute built-in JSON when handed an empty string and log parse failures
 * instead of throwing, while makeLiveInfo throws on malformed input. parsePublishEncodeConfig
 * needs the blacklist from parseHardwareEncodeBlacklist, since each tier's encode id is adjusted
 * against it. Small helpers check Gson objects for required keys, build mix layouts and read
 * code-rate levels.
 */
package com.yy.yylivekit.utils;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.medialib.video.MediaVideoMsg;
import com.yy.mediaframework.YYVideoCodec;
import com.yy.yylivekit.Env;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.AudioInfo;
import com.yy.yylivekit.model.BuzInfo;
import com.yy.yylivekit.model.HardwareEncodeBlacklist;
import com.yy.yylivekit.model.LiveInfo;
import com.yy.yylivekit.model.LiveMeta;
import com.yy.yylivekit.model.MixVideoLayout;
import com.yy.yylivekit.model.StreamInfo;
import com.yy.yylivekit.model.VideoGearInfo;
import com.yy.yylivekit.model.VideoInfo;
import com.yy.yylivekit.model.VideoQuality;
import com.yyproto.utils.FP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {


    private static final String TAG = "JsonUtils";

    /**
     * Returns a map holding "modifyInterval" as an Integer and "encodeMetaMap" as tier key to
     * EncodeMeta. A null blacklist fails inside configsFromJsonArray, which then yields null, so
     * encodeMetaMap is stored as null.
     */
    public static Map<String, Object> parsePublishEncodeConfig(String json, HardwareEncodeBlacklist hardwareEncodeBlacklist) {
        if (FP.empty(json)) {
            YLKLog.e(TAG, "HardwareEncodeBlacklist null params");
            // Built-in fallback: interval 10 and two tiers, keys 1 and 2, with key 2 marked
            // default; both use encode id 200 before blacklist adjustment.
            json = "{\"anchor\":{\n" +
                    "    \"entEncode\":1,\n" +
                    "    \"bframeswitch\": 0,\n" +
                    "    \"resolutionModifyInterval\":10,\n" +
                    "    \"resolution2\":[\n" +
                    "        {\n" +
                    "            \"key\":1,\n" +
                    "            \"width\":368,\n" +
                    "            \"height\":640,\n" +
                    "            \"codeRate\":800,\n" +
                    "            \"currate\":800,\n" +
                    "            \"frameRate\":24,\n" +
                    "            \"isDefault\":0,\n" +
                    "            \"meiyan\":\"\",\n" +
                    "            \"encode_id\":200,\n" +
                    "            \"param\":\"\",\n" +
                    "            \"modifyConfig\":[\n" +
                    "                {\n" +
                    "                    \"width\":368,\n" +
                    "                    \"height\":640,\n" +
                    "                    \"minCodeRate\":200,\n" +
                    "                    \"maxCodeRate\":800,\n" +
                    "                    \"minFrameRate\":15,\n" +
                    "                    \"maxFrameRate\":24\n" +
                    "                }\n" +
                    "            ]\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"key\":2,\n" +
                    "            \"width\":544,\n" +
                    "            \"height\":960,\n" +
                    "            \"codeRate\":1200,\n" +
                    "            \"currate\":1200,\n" +
                    "            \"frameRate\":24,\n" +
                    "            \"isDefault\":1,\n" +
                    "            \"meiyan\":\"\",\n" +
                    "            \"encode_id\":200,\n" +
                    "            \"param\":\"\",\n" +
                    "            \"modifyConfig\":[\n" +
                    "                {\n" +
                    "                    \"width\":368,\n" +
                    "                    \"height\":640,\n" +
                    "                    \"minCodeRate\":200,\n" +
                    "                    \"maxCodeRate\":1000,\n" +
                    "                    \"minFrameRate\":15,\n" +
                    "                    \"maxFrameRate\":24\n" +
                    "                },\n" +
                    "                {\n" +
                    "                    \"width\":544,\n" +
                    "                    \"height\":960,\n" +
                    "                    \"minCodeRate\":600,\n" +
                    "                    \"maxCodeRate\":1200,\n" +
                    "                    \"minFrameRate\":15,\n" +
                    "                    \"maxFrameRate\":24\n" +
                    "                }\n" +
                    "            ]\n" +
                    "        }\n" +
                    "    ]\n" +
                    "}}";
        }

        Map<String, Object> configMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing anchor object throws a NullPointerException on the next line, which is
            // caught below, and the map comes back empty. A missing resolution2 array reaches
            // configsFromJsonArray as null, which returns null, so encodeMetaMap is stored as
            // null.
            JSONObject anchorObj = jsonObject.optJSONObject("anchor");
            int modifyInterval = anchorObj.optInt("resolutionModifyInterval");
            JSONArray resolution = anchorObj.optJSONArray("resolution2");
            Map encodeMetaMap = JsonUtils.configsFromJsonArray(resolution, hardwareEncodeBlacklist);

            configMap.put("modifyInterval", modifyInterval);
            configMap.put("encodeMetaMap", encodeMetaMap);

        } catch (Exception e) {
            YLKLog.e(TAG, "parseEncodeMeta failed!" + Log.getStackTraceString(e));
        }
        return configMap;
    }

    /**
     * Malformed JSON, or a missing anchor object or array, is logged instead of thrown; the
     * blacklist then holds only what was read before it.
     */
    public static HardwareEncodeBlacklist parseHardwareEncodeBlacklist(String json) {
        // An empty string falls back to a built-in list of one codec name and several device model
        // names.
        if (FP.empty(json)) {
            YLKLog.e(TAG, "HardwareEncodeBlacklist null params");
            json = "{\"anchor\":{\"blackCodec\":[\"OMX.IMG.TOPAZ.VIDEO.Encoder\"],\"blackModel\":[\"SM-N9006\",\"SM-N900\",\"Moto X Pro\",\"HM 2A\",\"Lenovo A938t\",\"HUAWEI P7-L09\",\"HUAWEI P7-L07\",\"L39u\",\"Lenovo A788t\",\"Coolpad 8720L\",\"Coolpad 8705\",\"vivo X5Pro D\",\"SCL-CL00\",\"GT-I9300\",\"HS-X8T\",\"vivo V3M A\",\"vivo X5L\"]}}";
        }

        HashSet<String> encoders = new HashSet<>();
        HashSet<String> models = new HashSet<>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject anchorObj = jsonObject.optJSONObject("anchor");
            JSONArray blackCodec = anchorObj.optJSONArray("blackCodec");
            // Entries go into sets, so repeated names collapse, and a non-string entry is kept as
            // its string form.
            for (int i = 0; i < blackCodec.length(); ++i) {
                String encoder = blackCodec.optString(i);
                encoders.add(encoder);
            }

            JSONArray blackModel = anchorObj.optJSONArray("blackModel");
            for (int i = 0; i < blackModel.length(); ++i) {
                String model = blackModel.optString(i);
                models.add(model);
            }

        } catch (Exception e) {
            YLKLog.e(TAG, "parseHardwareEncodeBlacklist failed!" + Log.getStackTraceString(e));
        }

        return new HardwareEncodeBlacklist(encoders, models);
    }


    /**
     * Builds one EncodeMeta per array item, keyed by its "key" field; if two items share a key,
     * only the later one is kept. Any exception, such as a null array or a non-object item,
     * discards all tiers and returns null rather than a partial map. Missing optional rates and
     * preview sizes default to -1, and a missing encode_id defaults to 200.
     */
    private static Map<Integer, LiveMeta.EncodeMeta> configsFromJsonArray(JSONArray jsonArray, HardwareEncodeBlacklist blacklist) {
        try {
            Map<Integer, LiveMeta.EncodeMeta> configs = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                int key = item.optInt("key");
                int isDefault = item.optInt("isDefault", 0);
                int encodeId = item.optInt("encode_id", 200);
                // Adjusted before the encode_param check below, so the hardware test sees the
                // fallback id.
                encodeId = adjustedEncodeId(encodeId, blacklist);
                String encodeParam = item.optString("encode_param", "");
                // An encode_param of "default" survives only for ids that Env reports as hardware
                // encoder types; for any other id it becomes empty, while other values pass
                // through unchanged.
                if (encodeParam.equals("default") && !Env.instance().isHardwareEncoderType(encodeId)) {
                    encodeParam = "";
                }

                configs.put(key, new LiveMeta.EncodeMeta(
                        isDefault,
                        key,
                        item.optInt("width"),
                        item.optInt("height"),
                        item.optInt("codeRate"),
                        item.optInt("currate", -1), item.optInt("minrate", -1), item.optInt("maxrate", -1),
                        item.optInt("frameRate"),
                        encodeId,
                        encodeParam,
                        item.optInt("previewWidth", -1),
                        item.optInt("previewHeight", -1),
                        item.optInt("previewFrameRate", -1),
                        JsonUtils.modifyConfigFromJsonArray(item.optJSONArray("modifyConfig"))));

            }

            YLKLog.i("YLK", " configsFromJsonArray configs = [" + configs + "]");

            return configs;
        } catch (Exception e) {
            YLKLog.e("YLK", " configsFromJsonArray Exception: " + e);
        }

        return null;
    }

    /**
     * One match among the device model and the current H.264 and H.265 encoder names is enough.
     * Only 200 and 220 are changed; any other id, such as 201 or 100, is returned as given.
     */
    private static int adjustedEncodeId(int raw, HardwareEncodeBlacklist blacklist) {

        // blacklisted devices or encoders fall back from 200/220 to 201/221
        if (blacklist.contains(Build.MODEL) || blacklist.contains(YYVideoCodec.getH264EncodeName()) || blacklist.contains(YYVideoCodec.getH265EncodeName())){
            if (raw == 200) {
                return 201;
            } else if (raw == 220) {
                return 221;
            }
        }

        return raw;
    }

    /**
     * Unlike configsFromJsonArray, failure here returns an empty list, never null: a missing
     * modifyConfig array or a non-object item discards the whole list. Missing numbers default to
     * 0, and a missing encode_param defaults to the empty string.
     */
    private static List<LiveMeta.ModifyMeta> modifyConfigFromJsonArray(JSONArray jsonArray) {
        try {
            List<LiveMeta.ModifyMeta> configs = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                configs.add(new LiveMeta.ModifyMeta(
                        item.optInt("width", 0),
                        item.optInt("height", 0),
                        item.optInt("minCodeRate", 0),
                        item.optInt("maxCodeRate", 0),
                        item.optInt("minFrameRate", 0),
                        item.optInt("maxFrameRate", 0),
                        item.optInt("encode_id", 0),
                        item.optString("encode_param", "")
                ));
            }

            return configs;
        } catch (Exception e) {
            YLKLog.e("YLK", " modifyConfigFromJsonArray Exception: " + e);
        }

        return new ArrayList<>();
    }

    /**
     * check the jsonElement if match elements[]
     */
    public static boolean validateJsonObject(JsonElement jsonElement, String[] elements) {
        // A non-object element fails at once, and an empty names array passes any object. Only key
        // presence is checked, so a key mapped to JSON null still counts.
        if (!jsonElement.isJsonObject()) {
            return false;
        }

        JsonObject jsonObject = jsonElement.getAsJsonObject();
        for (String name : elements) {
            if (!jsonObject.has(name)) {
                return false;
            }
        }
        return true;
    }


    /**
     * create layout params
     */
    public static MixVideoLayout createLayoutParams(SparseArray<Long> mic2Uid) {
        // Each mic gets a Params with zero position and size, in ascending mic order, since
        // SparseArray keeps its keys sorted.
        List<MixVideoLayout.Params> layoutParams = new ArrayList<>();
        for (int i = 0; i < mic2Uid.size(); i++) {
            int mic = mic2Uid.keyAt(i);
            long uid = mic2Uid.get(mic);
            layoutParams.add(new MixVideoLayout.Params(0, 0, 0, 0, mic, uid));
        }
        return new MixVideoLayout(MixVideoLayout.Style.NA, layoutParams);
    }

    public static List<Integer> parseCodeRateRange(JSONObject jsonObj){
        // Returns three values in the fixed order standard, high, super; a missing or non-numeric
        // level reads as 0.
        String[] rateLevelName = {"standard", "high", "super"};
        List<Integer> codeRange = new ArrayList<Integer>();
        for (String name : rateLevelName) {
            codeRange.add(jsonObj.optInt(name));
        }
        return codeRange;
    }

    /**
     * build a LiveInfo from the stream info json.
     */
    public static LiveInfo makeLiveInfo(String json) throws JSONException {
        // Malformed JSON throws JSONException to the caller rather than returning null.
        JSONObject streamInfoObj = new JSONObject(json);
        if (streamInfoObj == null) {
            return null;
        }

        // A missing appid defaults to 15013; null comes back if appid is -1, wh_ratio is empty or
        // the stream array is missing.
        int appidElement = streamInfoObj.optInt("appid", 15013);
        String whRatioElement = streamInfoObj.optString("wh_ratio");
        JSONArray streamsElement = streamInfoObj.optJSONArray("stream");

        if (appidElement == -1 || FP.empty(whRatioElement) || streamsElement == null) {
            return null;
        }
        SparseArray<Long> mic2Uid = new SparseArray<>(2);
        JSONObject extendObj = streamInfoObj.optJSONObject("extend");
        if (extendObj != null) {
            // layout may be a JSON array or a string holding one, and converting it with toString
            // before reparsing accepts both. A repeated mic keeps the later uid, and a missing mic
            // or uid reads as 0.
            Object layoutObj = extendObj.opt("layout");
            if (layoutObj != null) {
                JSONArray layoutArray = new JSONArray(layoutObj.toString());
                for (int i = 0; i < layoutArray.length(); i++) {
                    JSONObject paramObj = layoutArray.optJSONObject(i);
                    if (paramObj != null) {
                        int mic = paramObj.optInt("mic", 0);
                        long uid = paramObj.optLong("uid", 0);
                        mic2Uid.put(mic, uid);
                    }
                }
            }
        }

        List<StreamInfo> streamInfoList = new ArrayList<>();
        for (int index = 0; index < streamsElement.length(); index++) {
            JSONObject streamObj = streamsElement.optJSONObject(index);
            int aEncoderType = streamObj.optInt("a_encoderType");
            int aRate = streamObj.optInt("a_rate");
            String aStreamName = streamObj.optString("a_stream_name");
            int vEncoderType = streamObj.optInt("v_encoderType");
            int vRate = streamObj.optInt("v_rate");
            String vStreamName = streamObj.optString("v_stream_name");
            int pair = streamObj.optInt("pair");

            int source = 0;
            boolean isMs = false;
            VideoGearInfo videoGearInfo = null;
            // A non-empty source must be an integer string, or Integer.valueOf throws
            // NumberFormatException out of this method; its presence alone sets isMs. gearInfo is
            // itself JSON text and is parsed a second time.
            JSONObject extend = streamObj.optJSONObject("extend");
            if (extend != null) {
                String sourceVal = extend.optString("source");
                if (!FP.empty(sourceVal)) {
                    source = Integer.valueOf(sourceVal);
                    isMs = true;
                }
                String gearInfo = extend.optString("gearInfo");
                JSONObject gearObj = FP.empty(gearInfo) ? null : new JSONObject(gearInfo);
                if (gearObj != null) {
                    int gear = gearObj.optInt("gear", -1);
                    String name = gearObj.optString("name", "");
                    int seq = gearObj.optInt("seq", -1);
                    // Gear info is kept if any one of gear, name or seq is present; when all three
                    // are absent, the fallback below is used.
                    if (gear != -1 || !FP.empty(name) || seq != -1) {
                        videoGearInfo = new VideoGearInfo(gear, name, seq, vRate);
                    }
                }
            }

            if (videoGearInfo == null) {
                // Fallback gear from the rate: encoder type 100 is evaluated as 200 and anything
                // else as 220. A quality with ordinal 1 yields gear 2 and seq 200.
                int liveEncodeType = vEncoderType == 100 ? 200 : 220;
                VideoQuality quality = VideoQualityCalc.eval(vRate, liveEncodeType);
                videoGearInfo = new VideoGearInfo(quality.ordinal() + 1, VideoQuality.description(quality), (quality.ordinal() + 1) * 100, vRate);
                YLKLog.i(TAG, "makeLiveInfo fake video gear=" + videoGearInfo);
            }


            // The audio config uses the stream's pair id, uid 0 and a_rate, so the audio and video
            // of one stream share the pair value.
            AudioInfo audioInfo = new AudioInfo(appidElement, aStreamName, source, isMs, pair, true, makeAudioConfig(pair, 0, aRate, aEncoderType));
            // wh_ratio "16:9" gives width 16 and height 9; a value without a colon, or with
            // non-numeric parts, throws out of this method.
            String[] wh = whRatioElement.split(":");
            int width = Integer.valueOf(wh[0]);
            int height = Integer.valueOf(wh[1]);
            VideoInfo videoInfo = new VideoInfo(appidElement, vStreamName, source, isMs, width, height, vRate, vEncoderType, 0, pair,
                    new BuzInfo(-1, -1),
                    createLayoutParams(mic2Uid),
                    true,
                    videoGearInfo,
                    makeVideoConfig(pair, 0, vRate, vEncoderType, width, height),
                    new HashSet<String>() {{
                        // Double-brace initialization makes an anonymous HashSet subclass holding
                        // the single tag "mob".
                        add("mob");
                    }}
            );


            // A stream whose video encode value is 101 is dropped unless the media configs report
            // H.265 decode support; all other streams are kept.
            if (Env.instance().getYlkMediaConfigs().isSupportH265Decode()
                    || videoInfo.encode != 101) {
                streamInfoList.add(new StreamInfo(videoInfo, audioInfo, 2));
            }
        }

        // The stream list may be empty when every stream was filtered out.
        return new LiveInfo(0, -1, 0, streamInfoList, true);
    }

    private static Map<Integer, Integer> makeAudioConfig(int pair, long uid, int rate, int encodeType) {
        return makeConfig(pair, uid, MediaVideoMsg.LiveStreamType.STREAM_TYPE_AUDIO, rate, encodeType, 0, 0);
    }

    private static Map<Integer, Integer> makeVideoConfig(int pair, long uid, int rate, int encodeType, int width, int height) {
        return makeConfig(pair, uid, MediaVideoMsg.LiveStreamType.STREAM_TYPE_VIDEO, rate, encodeType, width, height);
    }

    /**
     * Shared by the audio and video builders. The uid is narrowed to int, so only its low 32 bits
     * are kept, and fast access is always set to 1.
     */
    private static Map<Integer, Integer> makeConfig(int pair, long uid, int streamType, int rate, int encodeType, int width, int height) {
        return new HashMap<Integer, Integer>() {{
            put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_STREAM_TYPE, streamType);
            put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_SPEAKER_UID, (int) uid);
            put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_STREAM_A_V_PAIR_ID, pair);
            put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_ENABLE_FAST_ACCESS, 1);
            put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_CODE_RATE, rate);
            put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_ENCODE_TYPE, encodeType);
            // Resolution keys are added only for video streams.
            if (streamType == MediaVideoMsg.LiveStreamType.STREAM_TYPE_VIDEO) {
                put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_RESOLUTION_WIDTH, width);
                put(MediaVideoMsg.LiveStreamCfgKey.STREAM_CONFIG_KEY_RESOLUTION_HEIGHT, height);
            }
        }};
    }
}
