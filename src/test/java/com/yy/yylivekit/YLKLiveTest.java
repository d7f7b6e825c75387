/*
 * Exercises the live object against the shared engine. Each test initialises once per JVM through
 * Host, registers a Recorder for join, leave and failure callbacks, and leaves afterwards so the
 * next test starts Idle. Engine effects are checked through the calls logged under MediaLibrary,
 * service effects through the requests IProtoMgr recorded, and callbacks by idling the main looper
 * after each action.
 */
package com.yy.yylivekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.util.Log;

import com.duowan.mobile.mediaproxy.MediaInterface;
import com.medialib.video.MediaVideoMsg;
import com.yy.IMediaVideoSDK;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.model.ClientRole;
import com.yy.yylivekit.model.LiveEventHandler;
import com.yyproto.outlet.IProtoMgr;
import com.yyproto.outlet.SvcRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YLKLiveTest {

    private YLKLive live;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        Host.init();
        live = YLKEngine.getLive();
        live.addEventHandler(recorder);
    }

    @After
    public void tearDown() {
        // Leaving resets the live state for the next test; removing the recorder keeps later
        // events out of it.
        live.leave();
        live.removeEventHandler(recorder);
    }

    @Test
    public void joinWithJsonThenLeave() {
        assertEquals(0, live.join(7, 100, 200, "{\"k\":1}"));
        // A repeat join made before the looper runs is refused with 1.
        assertEquals(1, live.join(7, 100, 200, "{\"k\":1}"));
        // The join completes on the main looper, so state and callback are checked only after
        // idling.
        Host.idle();
        assertEquals(YLKLive.State.Joined, live.getState());
        assertEquals(new Channel(100, 200), recorder.joined);
        // The JSON passed to join comes back as the channel source.
        assertEquals("{\"k\":1}", live.getChannelSource());
        assertTrue(Host.engineDid("join(100, 200)"));

        live.leave();
        Host.idle();
        // Leave fires onLeave once and resets the state, the channel and the uid to Idle, null and
        // 0.
        assertEquals(1, recorder.leaves);
        assertEquals(YLKLive.State.Idle, live.getState());
        assertNull(live.getChannel());
        assertEquals(0, live.getUid());
        assertTrue(Host.engineDid("leave()"));
    }

    @Test
    public void joinWithIdsWhenServiceIsReady() {
        // In service state 2 the ids form of join goes ahead.
        Host.channelState(2);
        assertEquals(0, live.join(7, 100, 0));
        Host.idle();
        // Passing 0 as the sub channel yields Channel(100, 100), the top id repeated.
        assertEquals(new Channel(100, 100), recorder.joined);
        assertEquals(7, live.getUid());
        assertTrue(Host.engineDid("join(100, 100)"));
    }

    @Test
    public void joinWhileNotReadyRetriesThenFails() {
        // In state 1, join returns 3 instead of joining.
        Host.channelState(1);
        assertEquals(3, live.join(7, 100, 200));
        // Four 500 ms advances of the looper clock, 2 s in all, are enough for the retries to give
        // up.
        for (int retry = 0; retry < 4; retry++) {
            Host.idleFor(500);
        }
        // The failure reaches onJoinFailed with code 3, the state ends Idle, and the engine never
        // joined.
        assertEquals(Integer.valueOf(3), recorder.failure);
        assertEquals(YLKLive.State.Idle, live.getState());
        assertFalse(Host.engineDid("join(100, 200)"));
    }

    @Test
    public void roleSwitchAndServiceReadyReachListeners() {
        final List<String> events = new ArrayList<>();
        YLKLive.LiveChangeEventHandler handler = new YLKLive.LiveChangeEventHandler() {
            @Override
            public void roleChanged(ClientRole clientRole, boolean needToMute) {
                // Records each role change as "role/mute".
                events.add(clientRole + "/" + needToMute);
            }

            @Override
            public void svcStateReady() {
                events.add("ready");
            }
        };
        live.addLiveChangeEventHandler(handler);
        live.setClientRole(ClientRole.Anchor, false);
        // The role switch reaches both the listeners and Env.
        assertEquals(ClientRole.Anchor, Env.instance().getRole());

        Host.channelState(2);
        // Channel state 2 fires svcStateReady and sends a subscribe for service type 10588.
        assertEquals(2, live.getSvcState());
        List<Object> sent = IProtoMgr.instance().getSvc().sentRequests();
        assertEquals(10588, ((SvcRequest.SvcSubscribeReq) sent.get(sent.size() - 1)).svcTypes[0]);

        live.removeLiveChangeEventHandler(handler);
        live.setClientRole(ClientRole.Audience);
        // After removal, the Audience switch reaches no listener, so only the two earlier entries
        // remain.
        assertEquals(List.of("Anchor/false", "ready"), events);
    }

    @Test
    public void forbiddenTalkingAndMute() {
        // Uid 0 is refused with 1.
        assertEquals(1, live.forbiddenTalking(0, true));
        assertEquals(0, live.forbiddenTalking(9, true));
        // The second argument is 0 when talking is forbidden and 1 when it is allowed again.
        assertTrue(Host.engineDid("muteAudioByUid(9, 0)"));
        live.forbiddenTalking(9, false);
        assertTrue(Host.engineDid("muteAudioByUid(9, 1)"));
        live.setMute(true);
        // setMute(true) reaches the engine as switchVoice(true).
        assertTrue(Host.engineDid("switchVoice(true)"));
    }

    @Test
    public void deInitEndsOnTheUninstallMessageAndReInitReappliesTheCache() {
        final int[] deInits = {0};
        final List<Integer> seen = new ArrayList<>();
        YLKEngine.setDeInitEventHandler(new YLKEngine.DeInitEventHandler() {
            @Override
            public void onDeInit() {
                deInits[0]++;
            }
        });
        live.registerMediaEventHandler(new YLKLive.MediaMsgEventHandler() {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what);
            }
        });
        YLKEngine.deInitMediaTrans();
        // Until reinit, engine key 305 reads -1.
        assertEquals(-1, live.getConfig(305));
        Map<Integer, Integer> engineConfigs = new HashMap<>();
        engineConfigs.put(401, 7);
        // Message 135 carrying UninstallSDK, with engine config 401 = 7, ends the deinit: onDeInit
        // runs once and the media handler sees 135.
        IMediaVideoSDK.instance().getMedia().sendMessage(135, new MediaVideoMsg.UninstallSDK(engineConfigs));
        Host.idle();
        assertEquals(1, deInits[0]);
        assertEquals(List.of(135), seen);
        // A second 135 without a payload does not count another deinit.
        IMediaVideoSDK.instance().getMedia().sendMessage(135, null);
        Host.idle();
        assertEquals(1, deInits[0]);

        YLKEngine.reInitMediaTrans();
        // Reinit reapplies the configs carried by UninstallSDK (401 = 7) and puts the app id back
        // under 305.
        assertEquals(7, live.getConfig(401));
        assertEquals(Env.instance().appIDs().ent, live.getConfig(305));
        // After reinit, a bare 135 counts a second deinit.
        IMediaVideoSDK.instance().getMedia().sendMessage(135, null);
        Host.idle();
        assertEquals(2, deInits[0]);
    }

    @Test
    public void backgroundAndForeground() {
        YLKEngine.enterBackground();
        // Entering background and foreground reach the engine as onAppBackground(true) and
        // onAppBackground(false).
        assertTrue(Host.engineDid("onAppBackground(true)"));
        YLKEngine.enterForeground();
        assertTrue(Host.engineDid("onAppBackground(false)"));
    }

    @Test
    public void setConfigsMergesIntoTheEngine() {
        Map<Integer, Integer> configs = new HashMap<>();
        configs.put(500, 3);
        live.setConfigs(0, configs);
        // setConfigs merges: key 500 = 3 is added while 305 keeps the app id.
        assertEquals(3, live.getConfig(500));
        assertEquals(Env.instance().appIDs().ent, live.getConfig(305));
    }

    @Test
    public void abTestVideoQuality() {
        // With no VideoQuality abtest set, the value reads as an empty string.
        assertEquals("", live.getAbtestVideoQuality());
        live.setAbtest(YLKLive.AbTestKey.VideoQuality, "720p");
        assertEquals("720p", live.getAbtestVideoQuality());
    }

    @Test
    public void engineAndProtocolLogsReachYLKLog() {
        // Engine levels map to Android priorities: 0 V, 1 D, 2 I, 3 W, 4 and 5 E, and 10 as R
        // logged at INFO; level 99 is not logged at all.
        int[] levels = {0, 1, 2, 3, 4, 5, 10, 99};
        for (int level : levels) {
            MediaInterface.onMediaLog(level, 3, "level" + level);
        }
        Map<String, Integer> types = new HashMap<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaLibrary")) {
            types.put(item.msg, item.type);
        }
        assertEquals(Integer.valueOf(Log.VERBOSE), types.get("[module:3] V: level0"));
        assertEquals(Integer.valueOf(Log.DEBUG), types.get("[module:3] D: level1"));
        assertEquals(Integer.valueOf(Log.INFO), types.get("[module:3] I: level2"));
        assertEquals(Integer.valueOf(Log.WARN), types.get("[module:3] W: level3"));
        assertEquals(Integer.valueOf(Log.ERROR), types.get("[module:3] E: level4"));
        assertEquals(Integer.valueOf(Log.ERROR), types.get("[module:3] E: level5"));
        assertEquals(Integer.valueOf(Log.INFO), types.get("[module:3] R: level10"));
        assertFalse(types.toString().contains("level99"));
        Host.channelState(2);
        // Protocol logs go under tag IProtoMgr; the first entry is the subscribe sent for channel
        // state 2.
        assertEquals("svc sendRequest SvcSubscribeReq", ShadowLog.getLogsForTag("IProtoMgr").get(0).msg);
    }

    /**
     * Keeps the latest joined channel and failure code, and counts leaves.
     */
    private static class Recorder implements LiveEventHandler {
        Channel joined;
        Integer failure;
        int leaves;

        @Override
        public void onJoinSuccess(Channel channel) {
            joined = channel;
        }

        @Override
        public void onJoinFailed(int code, String reason) {
            failure = code;
        }

        @Override
        public void onLeave() {
            leaves++;
        }
    }
}
