/*
 * Checks Env's handling of encode metas and hardware flags: how metas are grouped by quality, how
 * a device-model blacklist moves hardware encode types to software ones, and how the customer
 * hardware decode flags are kept separately for each codec.
 */
package com.yy.yylivekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.yy.yylivekit.model.HardwareEncodeBlacklist;
import com.yy.yylivekit.model.LiveMeta.EncodeMeta;
import com.yy.yylivekit.model.LiveMeta.ModifyMeta;
import com.yy.yylivekit.model.VideoQuality;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvTest {

    /**
     * Each meta uses the current rate for both rate fields and carries one ModifyMeta of the same
     * type with param "hw".
     */
    private static EncodeMeta meta(int key, int currate, int type) {
        ModifyMeta modify = new ModifyMeta(368, 640, 200, 800, 15, 24, type, "hw");
        return new EncodeMeta(0, key, 368, 640, currate, currate, -1, -1, 24, type, "hw", -1, -1, -1, List.of(modify));
    }

    /**
     * Only the second set receives models; the first set stays empty.
     */
    private static HardwareEncodeBlacklist blacklist(String... models) {
        return new HardwareEncodeBlacklist(new HashSet<String>(), new HashSet<>(List.of(models)));
    }

    @Test
    public void h265WinsPerQualityAndOtherTypesAreDropped() {
        Map<Integer, EncodeMeta> metas = new HashMap<>();
        // Keys 1 and 2 are type 200, key 3 is type 221 and key 4 is type 300.
        metas.put(1, meta(1, 800, 200));
        metas.put(2, meta(2, 1300, 200));
        metas.put(3, meta(3, 900, 221));
        metas.put(4, meta(4, 2500, 300));
        Env.instance().onUpdateEncodeMeta(10, metas, blacklist());

        Map<VideoQuality, EncodeMeta> byQuality = Env.instance().qualityEncodeMetaMap();
        // Only Standard (key 1) and High (key 3) are present, so key 2 (type 200) lost High to the
        // type 221 meta, and type 300 produced no entry.
        assertEquals(2, byQuality.size());
        assertEquals(1, byQuality.get(VideoQuality.Standard).key);
        assertEquals(3, byQuality.get(VideoQuality.High).key);
        // modifyInterval is the first argument, 10.
        assertEquals(10, Env.instance().modifyInterval());
    }

    @Test
    public void blacklistedDevicesFallBackToSoftwareEncoding() {
        Map<Integer, EncodeMeta> metas = new HashMap<>();
        metas.put(1, meta(1, 800, 200));
        metas.put(2, meta(2, 2000, 220));
        // The running device's Build.MODEL is on the blacklist.
        Env.instance().onUpdateEncodeMeta(10, metas, blacklist(Build.MODEL));

        Env.instance().adjustHardwareEncode();

        EncodeMeta h264 = metas.get(1);
        EncodeMeta h265 = metas.get(2);
        // The change happens in place: 200 becomes 201 with param "", in both the meta and its
        // ModifyMeta, and 220 becomes 221.
        assertEquals(201, h264.type);
        assertEquals("", h264.param);
        assertEquals(201, h264.modifyMetaList.get(0).encodeId);
        assertEquals("", h264.modifyMetaList.get(0).encodeParam);
        assertEquals(221, h265.type);

        // A fresh meta replaces key 1 because the previous one was changed in place.
        metas.put(1, meta(1, 800, 200));
        Env.instance().onUpdateEncodeMeta(10, metas, blacklist("another"));
        Env.instance().adjustHardwareEncode();
        // When another model is blacklisted, type 200 and "hw" stay as they are.
        assertEquals(200, metas.get(1).type);
        assertEquals("hw", metas.get(1).param);
    }

    @Test
    public void customerHardwareDecodeFlagsAreKeptPerCodec() {
        assertFalse(Env.instance().isCustomerSetH264HwEnable());
        // Key 316 sets only the H265 flag and 302 only the H264 flag, matching the keys that
        // ConfigLoadingTest sees.
        Env.instance().setHwEnableCustomerValue(316);
        assertTrue(Env.instance().isCustomerSetH265HwEnable());
        assertFalse(Env.instance().isCustomerSetH264HwEnable());
        Env.instance().setHwEnableCustomerValue(302);
        assertTrue(Env.instance().isCustomerSetH264HwEnable());
    }
}
