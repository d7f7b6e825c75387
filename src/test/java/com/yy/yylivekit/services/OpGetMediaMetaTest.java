/*
 * Tests OpGetMediaMeta's encode-meta request as run by Service against the Host fakes. Each launch
 * sends exactly one data request; its JSON body is checked and then answered with a canned reply.
 * The outcome is recorded in results either by the completion or by the failure callback. A last
 * step reads the default config without any request.
 */
package com.yy.yylivekit.services;

import static org.junit.Assert.assertEquals;

import com.yy.yylivekit.Host;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.model.HardwareEncodeBlacklist;
import com.yy.yylivekit.model.LiveMeta;
import com.yy.yylivekit.services.retrystrategies.RetryNone;
import com.yyproto.outlet.SvcRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpGetMediaMetaTest {

    private final List<String> results = new ArrayList<>();

    /**
     * Records the interval, the keys of the meta map, and whether the blacklist holds "OMX.X".
     */
    private final OpGetMediaMeta.ForPublishEncodeMeta encodeMeta = new OpGetMediaMeta.ForPublishEncodeMeta(
            new OpGetMediaMeta.ForPublishEncodeMeta.Completion() {
                @Override
                public void didGetEncodeMeta(Integer modifyInterval, Map<Integer, LiveMeta.EncodeMeta> encodeMetaMap, HardwareEncodeBlacklist blacklist) {
                    results.add(modifyInterval + " " + encodeMetaMap.keySet() + " " + blacklist.contains("OMX.X"));
                }
            });

    private final OpGetMediaMeta.Failure failure = new OpGetMediaMeta.Failure() {
        @Override
        public void didFailGettingMediaMeta() {
            results.add("failed");
        }
    };

    private void launchAndReply(String reply) throws Exception {
        // Counting the requests first lets awaitDataRequests wait for the one this launch adds.
        int before = Host.dataRequests().size();
        Service.instance().launch(new OpGetMediaMeta(new Channel(4, 5), encodeMeta, failure), null, new RetryNone(60000));
        SvcRequest.SvcDataReq request = Host.awaitDataRequests(before, 1).get(0);
        JSONObject body = new JSONObject(Host.open(request).json());
        // The body names the "EncodeMetaUpdate" config, and topCid is 4, taken from Channel(4, 5).
        assertEquals("EncodeMetaUpdate", body.getString("config"));
        assertEquals(4, body.getLong("topCid"));
        Host.reply(request, reply);
        // Idling Host runs whichever callback the reply led to.
        Host.idle();
    }

    @Test
    public void encodeMetaRepliesGoThroughJsonUtilsAndBadOnesFail() throws Exception {
        Host.init();
        // Without this channel state a launch fails with SvcUnReady and sends nothing, as
        // ServiceTest's first test shows.
        Host.channelState(2);

        // Expected "7 [3] true": the interval 7, key 3 from resolution2, and "OMX.X" found in
        // blackCodec.
        launchAndReply("{\"code\":0,\"config\":{\"anchor\":{\"resolutionModifyInterval\":7,"
                + "\"resolution2\":[{\"key\":3,\"currate\":900}],\"blackCodec\":[\"OMX.X\"],\"blackModel\":[]}}}");
        // A number where resolution2 should be an array, and then a body that is not JSON, each
        // end in "failed".
        launchAndReply("{\"code\":0,\"config\":{\"anchor\":{\"resolution2\":5}}}");
        launchAndReply("not json");
        // The default config gives interval 10, keys 1 and 2, and no "OMX.X" in the blacklist.
        encodeMeta.getDefaultConfig();

        assertEquals(List.of("7 [3] true", "failed", "failed", "10 [1, 2] false"), results);
    }
}
