/*
 * Tests Service's request and response handling on the Host fakes: matching a reply to its
 * operation by appData or by uri, broadcasts, unreadable replies, retries and timeouts. Tests run
 * in name order, so the single a_ test runs while the channel is not yet ready; setUp readies it
 * for every b_ test. EchoOp and UriOp record what they unpack. The shared completion records
 * "success" or the failure's enum name in results. deliver and Host.idle push incoming data
 * through the proto service and run the resulting callbacks.
 */
package com.yy.yylivekit.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.yy.yylivekit.Host;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.services.core.Pack;
import com.yy.yylivekit.services.core.Unpack;
import com.yy.yylivekit.services.retrystrategies.RetryFixedCounts;
import com.yy.yylivekit.services.retrystrategies.RetryNone;
import com.yy.yylivekit.utils.Mob;
import com.yyproto.outlet.IProtoMgr;
import com.yyproto.outlet.SvcEvent;
import com.yyproto.outlet.SvcRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceTest {

    /**
     * Gives setUp the running test's name for the a_ prefix check.
     */
    @Rule
    public final TestName name = new TestName();

    private final List<String> results = new ArrayList<>();

    private final Service.LaunchCompletion completion = new Service.LaunchCompletion() {
        @Override
        public void onLaunchSuccess() {
            results.add("success");
        }

        @Override
        public void onLaunchFailed(Service.LaunchFailure failure, String err) {
            results.add(failure.name());
        }
    };

    /** Every test but the first: once Ready, the channel stays Ready for the rest of the JVM. */
    @Before
    public void setUp() {
        Service.instance();
        if (!name.getMethodName().startsWith("a_")) {
            Host.channelState(2);
        }
    }

    /** Service type 30, major 1, minor 2: sends an int, reads an int back. */
    private class EchoOp implements Service.Operation {
        final int sent;
        /**
         * Stays null until a response is matched to this operation.
         */
        Integer received;
        int minor;

        EchoOp(int sent) {
            this.sent = sent;
        }

        public int serviceType() {
            return 30;
        }

        public int serviceNumber() {
            return 1;
        }

        public int jobNumber() {
            return 2;
        }

        public PackType type() {
            return PackType.Normal;
        }

        public void packRequest(Pack pack) {
            pack.push(sent);
        }

        public void processResponse(int minorType, Unpack unpack) {
            minor = minorType;
            received = unpack.popInt();
        }

        public Channel channel() {
            return new Channel(8, 9);
        }
    }

    private static void deliver(int svcType, byte[] bytes) {
        // Wraps raw bytes as an ETSvcData event for the given service type and delivers it through
        // the proto service.
        IProtoMgr.instance().getSvc().deliver(new SvcEvent.ETSvcData(svcType, bytes));
        Host.idle();
    }

    private static SvcRequest.SvcDataReq awaitRequest() {
        // Waits for the next request beyond those already seen.
        return Host.awaitDataRequests(Host.dataRequests().size(), 1).get(0);
    }

    @Test
    public void b_aResponseIsMatchedToItsRequestByAppData() {
        int before = Host.dataRequests().size();
        EchoOp op = new EchoOp(42);
        Service.instance().launch(op, completion, new RetryNone(60000));
        SvcRequest.SvcDataReq request = Host.awaitDataRequests(before, 1).get(0);
        Host.Envelope envelope = Host.open(request);
        // The request carries Channel(8, 9) as top and sub channel ids, serviceNumber 1 as the
        // envelope's major, and 42 as the body.
        assertEquals(8, request.topCid);
        assertEquals(9, request.subCid);
        assertEquals(1, envelope.major);
        assertEquals(42, new Unpack(envelope.body).popInt());

        // None of these three reach the op: the bytes are too short to parse, the second carries
        // an appData whose number is one higher, and the third says "OTHER".
        deliver(30, new byte[]{1, 2, 3});
        // appData is "YLK" followed by a number, so adding 1 to the number yields an id the op
        // does not own.
        deliver(30, Mob.encodeRequest(1, 5, 9, "YLK" + (Integer.parseInt(envelope.appData.substring(3)) + 1), new Pack().push(6).toBytes()));
        deliver(30, Mob.encodeRequest(1, 5, 9, "OTHER", new Pack().push(6).toBytes()));
        assertEquals(null, op.received);

        // Only the exact appData matches: processResponse gets minor 5 and reads 7, and the
        // completion succeeds once.
        deliver(30, Mob.encodeRequest(1, 5, 9, envelope.appData, new Pack().push(7).toBytes()));
        assertEquals(Integer.valueOf(7), op.received);
        assertEquals(5, op.minor);
        assertEquals(List.of("success"), results);
    }

    @Test
    public void b_aResponseThatCannotBeReadFailsTheLaunch() {
        int before = Host.dataRequests().size();
        Service.instance().launch(new EchoOp(1), completion, new RetryNone(60000));
        // A one-byte reply cannot be unpacked, so the launch fails with ResponseError.
        Host.reply(Host.awaitDataRequests(before, 1).get(0), new byte[]{1});
        Host.idle();
        assertEquals(List.of("ResponseError"), results);
    }

    /** Service type 10557, uri 77: sends the uri, records the minor type and the int it reads back. */
    private static class UriOp implements Service.UriOperation {
        final List<Integer> received = new ArrayList<>();

        public int uriOpId() {
            return 77;
        }

        public int serviceType() {
            return 10557;
        }

        public int serviceNumber() {
            return 3;
        }

        public int jobNumber() {
            return 4;
        }

        public PackType type() {
            return PackType.Normal;
        }

        public void packRequest(Pack pack) {
            pack.push(77);
        }

        public void processResponse(int minorType, Unpack unpack) {
            received.add(minorType);
            received.add(unpack.popInt());
        }

        /**
         * Returns no channel; the uri test below shows the request is still sent.
         */
        public Channel channel() {
            return null;
        }
    }

    @Test
    public void b_aUriResponseIsMatchedByUri() {
        UriOp op = new UriOp();
        int before = Host.dataRequests().size();
        Service.instance().launch(op, completion, new RetryNone(60000));
        SvcRequest.SvcDataReq request = Host.awaitDataRequests(before, 1).get(0);
        assertEquals(77, new Unpack(request.data).popInt());

        // The reply starts with the uri, so 78 is ignored and 77 matches. The op then sees minor
        // type -1 and reads the following int, 9.
        deliver(10557, new Pack().push(78).push(1).toBytes());
        assertTrue(op.received.isEmpty());
        deliver(10557, new Pack().push(77).push(9).toBytes());
        assertEquals(List.of(-1, 9), op.received);
    }

    @Test
    public void b_aUriResponseIsMatchedAfterATimeoutAndOnARetry() {
        int before = Host.dataRequests().size();
        // RetryNone(1000): once the timeout is posted, idling 1000 ms fires it and the launch
        // fails with RequestTimeout.
        Service.instance().launch(new UriOp(), completion, new RetryNone(1000));
        Host.awaitDataRequests(before, 1);
        awaitTimeoutPosted();
        Host.idleFor(1000);
        assertEquals(List.of("RequestTimeout"), results);

        UriOp retried = new UriOp();
        // With RetryFixedCounts(2, 1000) the first timeout resends the request, so two requests
        // follow index before + 1.
        Service.instance().launch(retried, completion, new RetryFixedCounts(2, 1000));
        Host.awaitDataRequests(before + 1, 1);
        awaitTimeoutPosted();
        Host.idleFor(1000);
        Host.awaitDataRequests(before + 1, 2);
        deliver(10557, new Pack().push(77).push(5).toBytes());
        // The uri 77 reply reaches the retried op and completes it with "success".
        assertEquals(List.of(-1, 5), retried.received);
        assertEquals(List.of("RequestTimeout", "success"), results);
    }

    /** Hears service type 30, major 4, minor 6. */
    private abstract static class Listener implements Service.Broadcast {
        /**
         * Broadcasts are selected by service type 30, major 4 and minor 6.
         */
        public int serviceType() {
            return 30;
        }

        public int serviceNumber() {
            return 4;
        }

        public int jobNumber() {
            return 6;
        }
    }

    @Test
    public void b_aBroadcastReachesItsRegisteredListeners() {
        final List<Integer> received = new ArrayList<>();
        Service.Broadcast broadcast = new Listener() {
            public void process(Unpack unpack) {
                received.add(unpack.popInt());
            }
        };
        Service.instance().register(broadcast);
        // Unregisters itself from within process; the test expects this to work during delivery.
        Service.instance().register(new Listener() {
            // hears one broadcast only
            public void process(Unpack unpack) {
                received.add(-unpack.popInt());
                Service.instance().unregister(this);
            }
        });
        // Minor 7 matches no listener, so nothing is heard.
        deliver(30, Mob.encodeRequest(4, 7, 0, null, new Pack().push(1).toBytes()));
        // Minor 6 reaches both listeners in registration order, recording 2 and then -2.
        deliver(30, Mob.encodeRequest(4, 6, 0, null, new Pack().push(2).toBytes()));
        Service.instance().unregister(broadcast);
        // By now both listeners have left, so 3 reaches no one.
        deliver(30, Mob.encodeRequest(4, 6, 0, null, new Pack().push(3).toBytes()));
        assertEquals(List.of(2, -2), received);
    }

    @Test
    public void b_anUnansweredRequestIsRetriedThenTimesOut() {
        int before = Host.dataRequests().size();
        // With two chances, the first timeout resends the request and reports nothing. The second
        // timeout fails the launch with RequestTimeout, matching RetryFixedCounts giving true once
        // and then false.
        Service.instance().launch(new EchoOp(1), completion, new RetryFixedCounts(2, 1000));
        Host.awaitDataRequests(before, 1);
        awaitTimeoutPosted();
        Host.idleFor(1000);
        Host.awaitDataRequests(before, 2);
        awaitTimeoutPosted();
        assertTrue(results.isEmpty());
        Host.idleFor(1000);
        assertEquals(List.of("RequestTimeout"), results);
    }

    /** The retry's timeout, posted by the launch thread right after the request went out. */
    private static void awaitTimeoutPosted() {
        // The timeout is posted from another thread, so idling the clock before it is queued would
        // move time past it without firing it. This polls until the main looper's next task is due
        // within 1000 ms.
        Host.until("the timeout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
                // A value of 0 means nothing is queued.
                return next > 0 && next <= SystemClock.uptimeMillis() + 1000;
            }
        });
    }

    @Test
    public void a_aLaunchWhileTheChannelIsNotReadyFails() {
        int before = Host.dataRequests().size();
        // Runs first in name order and before setUp readies the channel, so the launch fails with
        // SvcUnReady and sends no request. The failure comes asynchronously, hence the polling.
        Service.instance().launch(new EchoOp(1), completion);
        Host.until("SvcUnReady", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals(List.of("SvcUnReady"), results);
        assertEquals(before, Host.dataRequests().size());
    }
}
