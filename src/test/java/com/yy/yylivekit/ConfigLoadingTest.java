/*
 * Drives the config loading that follows login: the service gets two config requests, which are
 * answered with chosen JSON replies, and the test then checks where the values end up. The values
 * land in Env's media configs, in the engine's config keys, in the new-system white list, in the
 * heartbeat values and in the viewerConfig cache file. Test a answers with failures, b answers
 * with real configs, and c clears the media configs and reloads them from the cache that b wrote.
 */
package com.yy.yylivekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.yylivekit.config.ConfigRepo;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.utils.FileStorageUtils;
import com.yy.yylivekit.utils.VideoQualityCalc;
import com.yyproto.outlet.SvcRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** In name order: each step builds on the configs the one before left behind. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigLoadingTest {

    /**
     * H264 thresholds 100/200/300, H265 thresholds 50/150/250, H265 decode on, hardware decode on
     * for H264 and off for H265.
     */
    static final String VIEWER_CONFIG = "{\"code\":0,\"config\":{"
            + "\"codeRateLevelDefinition\":{\"h264\":{\"standard\":100,\"high\":200,\"super\":300},"
            + "\"h265\":{\"standard\":50,\"high\":150,\"super\":250}},"
            + "\"h265DecodeSupport\":{\"h265DecodeSupport\":1},"
            + "\"hardwareDecode\":{\"h264\":1,\"h265\":0}}}";
    /**
     * A white list whose only top channel id is 55, plus heartbeat interval 3 and timeout 9.
     */
    static final String SYSTEM_PARAMS = "{\"code\":0,\"config\":{"
            + "\"newSystem\":{\"mode\":\"WhiteList\",\"topCids\":[55]},"
            + "\"heartbeat\":{\"interval\":3,\"timeout\":9}}}";

    @Before
    public void setUp() {
        Host.init();
    }

    /** Logs in, then answers each config request the service gets with the reply for its name. */
    private static List<String> loginAndAnswer(String viewerReply, String systemReply) throws Exception {
        // Counting first makes awaitDataRequests read only the requests this login causes, not
        // those from earlier steps.
        int before = Host.dataRequests().size();
        Host.login(200);
        List<String> names = new ArrayList<>();
        // After the login event with code 200, exactly two data requests are expected.
        for (SvcRequest.SvcDataReq request : Host.awaitDataRequests(before, 2)) {
            assertEquals(Env.STREAM_SERVICE_ROUTER, request.svcType);
            JSONObject body = new JSONObject(Host.open(request).json());
            assertEquals(Host.APP_ID, body.getInt("appId"));
            assertEquals("biz", body.getString("business"));
            String name = body.getString("config");
            names.add(name);
            // The reply is chosen by the config name in the body rather than by arrival order;
            // test b also checks the names with containsAll.
            Host.reply(request, name.equals("MediaConfigUpdate") ? viewerReply : systemReply);
        }
        // Runs whatever handling the replies queued on the main looper before the caller asserts.
        Host.idle();
        return names;
    }

    @Test
    public void a_failedRepliesLeaveTheDefaultsInForce() throws Exception {
        // State 2 is the state that YLKLiveTest sees reported as ready.
        Host.channelState(2);
        // The viewer reply carries code 1 and the system reply an empty config, so no value should
        // change.
        loginAndAnswer("{\"code\":1}", "{\"code\":0,\"config\":{}}");

        // With no configs applied, the defaults hold: default thresholds, heartbeat interval 5,
        // and channel 55 counted as new-system.
        assertEquals(VideoQualityCalc.getDefaultMediaConfigs().h264Thresholds, Env.instance().getYlkMediaConfigs().h264Thresholds);
        assertEquals(Long.valueOf(5), Env.instance().heartbeatIntervalSec().interval);
        assertTrue(Env.instance().isNewSysSupport(new Channel(55)));
        // Keys 302 and 316 are the ones test b sees set from hardwareDecode's h264 and h265 flags.
        assertEquals(0, YLKEngine.getLive().getConfig(302));
        assertEquals(0, YLKEngine.getLive().getConfig(316));
        // A failed viewer reply leaves no readable viewerConfig file.
        assertNull(FileStorageUtils.getCache(Env.instance().context(), "viewerConfig"));
    }

    @Test
    public void b_repliesLandInEnvEngineAndCache() throws Exception {
        List<String> names = loginAndAnswer(VIEWER_CONFIG, SYSTEM_PARAMS);

        // Both config names must have been requested, in either order.
        assertTrue(names.containsAll(List.of("MediaConfigUpdate", "SystemParamInit")));
        assertEquals(List.of(100, 200, 300), Env.instance().getYlkMediaConfigs().h264Thresholds);
        assertTrue(Env.instance().getYlkMediaConfigs().isSupportH265Decode());
        // hardwareDecode h264:1 appears as engine key 302 = 1, and h265:0 as key 316 = 0.
        assertEquals(1, YLKEngine.getLive().getConfig(302));
        assertEquals(0, YLKEngine.getLive().getConfig(316));
        // In WhiteList mode with topCids [55], channel 55 is on the new system and 56 is not.
        assertTrue(Env.instance().isNewSysSupport(new Channel(55)));
        assertFalse(Env.instance().isNewSysSupport(new Channel(56)));
        assertEquals(Long.valueOf(9), Env.instance().heartbeatIntervalSec().timeout);
        // The cache holds only the reply's inner config object, as JSONObject.toString serializes
        // it.
        String cache = FileStorageUtils.getCache(Env.instance().context(), "viewerConfig");
        assertEquals(new JSONObject(VIEWER_CONFIG).getJSONObject("config").toString(), cache);
    }

    @Test
    public void c_theCacheIsReadBackAsTheDefault() {
        // The defaults are restored first, so the H265 values checked below can only come from the
        // cache that step b wrote.
        Env.instance().onUpdateMediaConfig(VideoQualityCalc.getDefaultMediaConfigs());

        // Afterwards the cached viewer config is in force.
        ConfigRepo.getInstance().loadConfig(true);

        assertEquals(List.of(50, 150, 250), Env.instance().getYlkMediaConfigs().h265Thresholds);
        assertTrue(Env.instance().getYlkMediaConfigs().isSupportH265Decode());
        // The heartbeat interval reads 5 after the reload.
        assertEquals(Long.valueOf(5), Env.instance().heartbeatIntervalSec().interval);
    }
}
