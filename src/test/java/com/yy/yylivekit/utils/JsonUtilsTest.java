/*
 * Feeds JSON to JsonUtils under Robolectric and checks what it builds: live stream info with
 * gears, configs and mix layout (or null), a hardware-encode blacklist, and a publish encode
 * config with built-in defaults that follows the blacklist.
 */
package com.yy.yylivekit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.medialib.video.MediaVideoMsg.LiveStreamCfgKey;
import com.yy.yylivekit.model.HardwareEncodeBlacklist;
import com.yy.yylivekit.model.LiveInfo;
import com.yy.yylivekit.model.LiveMeta;
import com.yy.yylivekit.model.VideoGearInfo;
import com.yy.yylivekit.model.VideoInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    /** Two playable streams of appid 100, and one H265 stream this client cannot decode. */
    public static final String LIVE = "{\"appid\":100,\"wh_ratio\":\"16:9\","
            + "\"extend\":{\"layout\":[{\"mic\":1,\"uid\":9}]},\"stream\":["
            + "{\"v_stream_name\":\"s1\",\"v_rate\":2500,\"v_encoderType\":100,\"a_stream_name\":\"a1\",\"pair\":1,"
            + "\"extend\":{\"source\":\"2\",\"gearInfo\":\"{\\\"gear\\\":3,\\\"name\\\":\\\"super\\\",\\\"seq\\\":300}\"}},"
            + "{\"v_stream_name\":\"s2\",\"v_rate\":1300,\"v_encoderType\":100,\"pair\":2},"
            + "{\"v_stream_name\":\"s3\",\"v_rate\":1300,\"v_encoderType\":101,\"pair\":3}]}";

    @Test
    public void makeLiveInfoReadsStreamsGearsAndLayout() throws Exception {
        // s3 has v_encoderType 101 and is dropped, so two streams remain in input order.
        LiveInfo live = JsonUtils.makeLiveInfo(LIVE);

        assertTrue(live.isMix);
        assertEquals(2, live.streamInfoList.size());
        VideoInfo s1 = live.streamInfoList.get(0).video;
        assertEquals("s1", s1.streamName);
        assertEquals(16, s1.width);
        assertEquals(9, s1.height);
        // isMs is true for the two streams that have their own extend (s1 with source 2, v9 with
        // source 1) and false for s2, which has none.
        assertTrue(s1.isMs);
        // gearInfo is a JSON string inside extend giving gear 3, name super and seq 300; the rate
        // 2500 is the stream's v_rate.
        assertEquals(new VideoGearInfo(3, "super", 300, 2500), s1.videoGearInfo);
        assertEquals(Integer.valueOf(2), s1.config.get(LiveStreamCfgKey.STREAM_CONFIG_KEY_STREAM_TYPE));
        assertEquals(Integer.valueOf(16), s1.config.get(LiveStreamCfgKey.STREAM_CONFIG_KEY_RESOLUTION_WIDTH));
        // The mix layout comes from the top-level extend layout; its uid 9 is read as a long.
        assertEquals(9L, s1.mixLayout.params.get(0).uid);
        assertEquals("a1", live.streamInfoList.get(0).audio.streamName);
        assertFalse(live.streamInfoList.get(0).audio.config.containsKey(LiveStreamCfgKey.STREAM_CONFIG_KEY_RESOLUTION_WIDTH));

        VideoInfo s2 = live.streamInfoList.get(1).video;
        // With no gearInfo, s2 gets gear 2, high, seq 200, keeping its v_rate 1300 as the rate.
        assertEquals(new VideoGearInfo(2, "high", 200, 1300), s2.videoGearInfo);
        assertFalse(s2.isMs);

        // An extend without gearInfo keeps the stream and gets a synthesised gear.
        LiveInfo noGear = JsonUtils.makeLiveInfo("{\"wh_ratio\":\"4:3\",\"stream\":[{\"v_stream_name\":\"v9\","
                + "\"v_rate\":1300,\"v_encoderType\":100,\"extend\":{\"source\":\"1\"}}]}");
        VideoInfo v9 = noGear.streamInfoList.get(0).video;
        assertEquals(1, noGear.streamInfoList.size());
        assertEquals(1, v9.source);
        assertTrue(v9.isMs);
        assertEquals(new VideoGearInfo(2, "high", 200, 1300), v9.videoGearInfo);
    }

    @Test
    public void makeLiveInfoRefusesIncompleteInput() throws Exception {
        // Each input gives null: no wh_ratio with an empty stream list, appid -1, and no stream
        // key at all.
        assertNull(JsonUtils.makeLiveInfo("{\"stream\":[]}"));
        assertNull(JsonUtils.makeLiveInfo("{\"appid\":-1,\"wh_ratio\":\"16:9\",\"stream\":[]}"));
        assertNull(JsonUtils.makeLiveInfo("{\"wh_ratio\":\"16:9\"}"));
    }

    @Test
    public void theBuiltInEncodeConfigAndBlacklist() {
        // A null input gives the built-in blacklist, which holds both a device model and an
        // encoder name.
        HardwareEncodeBlacklist blacklist = JsonUtils.parseHardwareEncodeBlacklist(null);
        assertTrue(blacklist.contains("SM-N9006"));
        assertTrue(blacklist.contains("OMX.IMG.TOPAZ.VIDEO.Encoder"));
        assertTrue(JsonUtils.parseHardwareEncodeBlacklist("{\"anchor\":{\"blackCodec\":[\"c\"]}}").contains("c"));

        // An empty string falls back to the built-in config: interval 10 and two encode metas, of
        // which key 2 is the default with rate 1200, type 200 and two modify steps.
        Map<String, Object> config = JsonUtils.parsePublishEncodeConfig("", blacklist);
        assertEquals(10, config.get("modifyInterval"));
        @SuppressWarnings("unchecked")
        Map<Integer, LiveMeta.EncodeMeta> metas = (Map<Integer, LiveMeta.EncodeMeta>) config.get("encodeMetaMap");
        assertEquals(2, metas.size());
        assertEquals(1, metas.get(2).isDefault);
        assertEquals(1200, metas.get(2).currate);
        assertEquals(200, metas.get(2).type);
        assertEquals(2, metas.get(2).modifyMetaList.size());
    }

    @Test
    public void encodeConfigFollowsTheBlacklist() {
        // Build.MODEL goes in the second set, so this device itself is blacklisted.
        HardwareEncodeBlacklist blacklist = new HardwareEncodeBlacklist(new HashSet<String>(), new HashSet<>(List.of(Build.MODEL)));
        String json = "{\"anchor\":{\"resolutionModifyInterval\":5,\"resolution2\":["
                + "{\"key\":1,\"encode_id\":200,\"encode_param\":\"default\"},{\"key\":2,\"encode_id\":221}]}}";

        @SuppressWarnings("unchecked")
        Map<Integer, LiveMeta.EncodeMeta> metas = (Map<Integer, LiveMeta.EncodeMeta>)
                JsonUtils.parsePublishEncodeConfig(json, blacklist).get("encodeMetaMap");
        // For the blacklisted device, key 1's encode_id 200 becomes type 201, its param default
        // becomes empty and currate is -1, while key 2 keeps 221 and gets no modify steps.
        assertEquals(201, metas.get(1).type);
        assertEquals("", metas.get(1).param);
        assertEquals(-1, metas.get(1).currate);
        assertEquals(221, metas.get(2).type);
        assertTrue(metas.get(2).modifyMetaList.isEmpty());

        // Malformed JSON gives an empty config map and a blacklist without the built-in entries,
        // unlike null input.
        assertTrue(JsonUtils.parsePublishEncodeConfig("{", blacklist).isEmpty());
        assertFalse(JsonUtils.parseHardwareEncodeBlacklist("{").contains("SM-N9006"));
    }
}
