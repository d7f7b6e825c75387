/*
 * Lets tests act as the host app and as the service. They fire protocol events (channel state,
 * login, service data) into IProtoMgr's services, read back the requests those services recorded,
 * and run Robolectric's main looper so that posted work finishes before the asserts. A reply
 * reuses Mob's envelope: open decodes a sent request, and reply re-encodes a body with the same
 * major, minor, sub channel and appData, then delivers it as service data. Tests call init in
 * setUp, then alternate between delivering events and calling idle or until.
 */
package com.yy.yylivekit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.yy.yylivekit.utils.Mob;
import com.yyproto.outlet.IProtoMgr;
import com.yyproto.outlet.LoginEvent;
import com.yyproto.outlet.SvcEvent;
import com.yyproto.outlet.SvcRequest;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host app and, through the stand-ins' hooks, the service and the media engine.
 */
public final class Host {
    /**
     * These are the ids init passes to YLKEngine.init; the tests compare engine state against
     * them.
     */
    public static final int APP_ID = 15013;
    public static final int SCENE_ID = 1;

    /** YLKEngine.init once per JVM, as the host app does. */
    public static void init() {
        // A non-null getLive means init has already run, so every test shares one engine.
        if (YLKEngine.getLive() == null) {
            YLKEngine.init(RuntimeEnvironment.getApplication(), "app", "biz", APP_ID, SCENE_ID, "/lib", null);
        }
        // Runs anything that init or an earlier test left queued on the main thread.
        idle();
    }

    public static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the looper's clock by millis and runs the tasks that fall due along the way;
        // YLKLiveTest uses this to drive the join retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (real time, 10 s at most) for work on other threads, running the main looper meanwhile. */
    public static void until(String what, Callable<Boolean> condition) {
        // Wall-clock time is used rather than the looper's clock, because the awaited work runs on
        // other threads.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < deadline) {
                // The looper is idled before each check so that callbacks posted from those
                // threads can run.
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupted sleep, becomes a test failure.
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    public static void channelState(int state) {
        // Idling afterwards lets main-thread listeners such as svcStateReady run before this
        // returns.
        IProtoMgr.instance().getSvc().deliver(new SvcEvent.ETSvcChannelState(state));
        idle();
    }

    public static void login(int code) {
        // Unlike channelState this does not idle; callers wait afterwards, as loginAndAnswer does
        // through awaitDataRequests.
        IProtoMgr.instance().getLogin().deliver(new LoginEvent.LoginResNGEvent(code));
    }

    public static List<SvcRequest.SvcDataReq> dataRequests() {
        List<SvcRequest.SvcDataReq> requests = new ArrayList<>();
        // sentRequests also holds subscribe and cancel requests; only SvcDataReq entries are kept,
        // in the order they were sent.
        for (Object request : IProtoMgr.instance().getSvc().sentRequests()) {
            if (request instanceof SvcRequest.SvcDataReq) {
                requests.add((SvcRequest.SvcDataReq) request);
            }
        }
        return requests;
    }

    /** The data requests sent after the first `from`, once there are `count` of them. */
    public static List<SvcRequest.SvcDataReq> awaitDataRequests(final int from, final int count) {
        until(count + " requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // For example, from 3 with count 2 waits for at least 5 data requests and returns
                // those at indexes 3 and 4.
                return dataRequests().size() >= from + count;
            }
        });
        return dataRequests().subList(from, from + count);
    }

    /** Reads a request as the service would: envelope fields and body. */
    public static Envelope open(SvcRequest.SvcDataReq request) {
        final Envelope envelope = new Envelope();
        Mob.decodeResponse(request.data, new Mob.ResponseHandler() {
            @Override
            public void onDecodeSuccess(int major, int minor, String appData, byte[] data) {
                envelope.major = major;
                envelope.minor = minor;
                envelope.appData = appData;
                envelope.body = data;
            }

            @Override
            public void onDecodeFailed() {
                // fail throws from inside the callback, so a request that does not decode ends the
                // test.
                fail("request does not decode");
            }
        });
        // decodeResponse calls the handler before it returns, so the envelope is already filled
        // here.
        return envelope;
    }

    /** Answers a request with a body, in the same envelope. */
    public static void reply(SvcRequest.SvcDataReq request, byte[] body) {
        Envelope envelope = open(request);
        // request.subCid is used because decodeResponse discards the sub channel id it reads;
        // encodeRequest writes a null appData as an empty string.
        byte[] bytes = Mob.encodeRequest(envelope.major, envelope.minor, request.subCid, envelope.appData, body);
        // The reply is delivered under the request's own service type.
        IProtoMgr.instance().getSvc().deliver(new SvcEvent.ETSvcData(request.svcType, bytes));
    }

    public static void reply(SvcRequest.SvcDataReq request, String json) {
        // The JSON is sent as UTF-8 bytes.
        reply(request, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the media engine reported this call, through the SDK's media log. */
    public static boolean engineDid(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaLibrary")) {
            // Engine calls appear as INFO entries under tag MediaLibrary whose message ends with
            // "I: " plus the call, the format YLKLiveTest sees for engine log level 2.
            if (item.type == Log.INFO && item.msg.endsWith("I: " + call)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fields of a decoded request; json reads the body as UTF-8.
     */
    public static class Envelope {
        public int major;
        public int minor;
        public String appData;
        public byte[] body;

        public String json() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
