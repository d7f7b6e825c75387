/*
 * Checks the YLKEngine facade in a fixed order against one engine that lasts for the whole JVM.
 * Before init, the getters give defaults and setAppIds is refused. init succeeds only once, and
 * later app ids reach both Env and the engine.
 */
package com.yy.yylivekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yyproto.outlet.IProtoMgr;
import com.yyproto.outlet.SvcRequest;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In name order: the engine's state lives for the JVM. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YLKEngineTest {

    @Test
    public void a_beforeInitTheFacadeAnswersDefaults() {
        // Before init, setAppIds returns 1, and the app id and business read 0 and "".
        assertEquals(1, YLKEngine.setAppIds(1, 2));
        assertEquals(0, YLKEngine.getCurAppId());
        assertEquals("", YLKEngine.getBusiness());
    }

    @Test
    public void b_initRunsOnceAndConfiguresTheEngine() {
        assertEquals(0, YLKEngine.init(RuntimeEnvironment.getApplication(), "app", "biz", Host.APP_ID, Host.SCENE_ID, "/lib", null));
        // The second init, with other ids, returns 1; the asserts below still see APP_ID and
        // SCENE_ID.
        assertEquals(1, YLKEngine.init(RuntimeEnvironment.getApplication(), "app", "biz", 1, 1, "/lib", null));

        // Engine key 305 holds the app id.
        assertEquals(Host.APP_ID, YLKEngine.getLive().getConfig(305));
        assertEquals(Host.APP_ID, YLKEngine.getCurAppId());
        assertEquals(Host.SCENE_ID, YLKEngine.getSceneId());
        assertEquals("biz", YLKEngine.getBusiness());
        assertTrue(Host.engineDid("liveSetAppInfo(" + Host.APP_ID + ", " + Host.SCENE_ID + ")"));
        assertTrue(Host.engineDid("switchToLiveSystem(true)"));
        // availableQualities starts empty.
        assertTrue(Env.instance().availableQualities().isEmpty());
    }

    @Test
    public void c_newAppIdsReachEnvAndEngine() {
        // Changing the ids returns 0, updates Env's ent id and the scene id, and tells the engine.
        assertEquals(0, YLKEngine.setAppIds(20, 3));

        assertEquals(20, Env.instance().appIDs().ent);
        assertEquals(3, YLKEngine.getSceneId());
        assertTrue(Host.engineDid("liveSetAppInfo(20, 3)"));
        List<Object> sent = IProtoMgr.instance().getSvc().sentRequests();
        // The last two requests sent are a cancel followed by a fresh subscribe, both for service
        // type 10588.
        SvcRequest.SvcCancelSubscribeReq cancel = (SvcRequest.SvcCancelSubscribeReq) sent.get(sent.size() - 2);
        SvcRequest.SvcSubscribeReq subscribe = (SvcRequest.SvcSubscribeReq) sent.get(sent.size() - 1);
        assertEquals(10588, cancel.svcTypes[0]);
        assertEquals(10588, subscribe.svcTypes[0]);
    }
}
