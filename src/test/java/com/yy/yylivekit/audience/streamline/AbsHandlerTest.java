/*
 * Tests how AbsHandler asks the engine for stream lines and reads the replies, using a subclass
 * that adds nothing. fetchAllVideoLine is observed only through the request it logs under the
 * "MediaLibrary" tag. parseLSLInfo and isVideoLineInterrupt are fed hand-built replies for the
 * live described by JsonUtilsTest.LIVE.
 */
package com.yy.yylivekit.audience.streamline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.medialib.video.MediaVideoMsg;
import com.yy.yylivekit.Host;
import com.yy.yylivekit.model.LiveInfo;
import com.yy.yylivekit.model.VideoGearInfo;
import com.yy.yylivekit.utils.JsonUtils;
import com.yy.yylivekit.utils.JsonUtilsTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AbsHandlerTest {

    private final AbsHandler handler = new AbsHandler() {
    };

    /**
     * Scans the whole log and keeps the last matching message, so a test sees its latest request;
     * it returns null if nothing was ever requested.
     */
    private static String lineRequest() {
        String request = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaLibrary")) {
            if (item.msg.contains("liveGetStreamLineInfo")) {
                request = item.msg;
            }
        }
        return request;
    }

    @Test
    public void theEngineGetsOneLineRequestForMixLives() throws Exception {
        Host.init();
        LiveInfo mix = JsonUtils.makeLiveInfo(JsonUtilsTest.LIVE);
        // A copy of the fixture's streams under a new LiveInfo whose last flag is false.
        LiveInfo single = new LiveInfo(1, 0, 0, mix.streamInfoList, false);

        // With this copy in the set no request is logged; the fixture alone, on the next call,
        // produces one.
        handler.fetchAllVideoLine(Set.of(mix, single));
        assertEquals(null, lineRequest());

        handler.fetchAllVideoLine(Set.of(mix));
        String request = lineRequest();
        // The request holds key 100 mapped to the fixture's LiveStreamInfo entries for s1 and s2,
        // along with the "8=0" and "8=1" entries.
        assertTrue(request, request.contains("{100=[LiveStreamInfo{100, s"));
        assertTrue(request.contains("s1"));
        assertTrue(request.contains("s2"));
        assertTrue(request.contains("8=0"));
        assertTrue(request.contains("8=1"));
    }

    @Test
    public void lineRepliesAreTurnedIntoGearsPerLine() throws Exception {
        LiveInfo live = JsonUtils.makeLiveInfo(JsonUtilsTest.LIVE);
        VideoGearInfo g1 = live.streamInfoList.get(0).video.videoGearInfo;
        VideoGearInfo g2 = live.streamInfoList.get(1).video.videoGearInfo;
        Map<Integer, List<MediaVideoMsg.StreamLineInfo>> lines = new HashMap<>();
        lines.put(100, List.of(
                new MediaVideoMsg.StreamLineInfo("s1", List.of(1, 2)),
                new MediaVideoMsg.StreamLineInfo("s2", List.of(2)),
                new MediaVideoMsg.StreamLineInfo("elsewhere", List.of(3))));
        MediaVideoMsg.LiveStreamLineInfo reply = new MediaVideoMsg.LiveStreamLineInfo(lines);

        Map<Integer, List<VideoGearInfo>> gears = handler.parseLSLInfo(live, reply);
        assertEquals(List.of(g1), gears.get(1));
        assertEquals(Set.of(g1, g2), Set.copyOf(gears.get(2)));
        assertFalse(gears.containsKey(3));

        assertFalse(handler.isVideoLineInterrupt(live.streamInfoList.get(0).video, reply));
        // Key 100 now lists only s1, with no lines: the first stream counts as interrupted because
        // it has no line, and the second because s2 is no longer listed.
        lines.put(100, new ArrayList<>(List.of(new MediaVideoMsg.StreamLineInfo("s1", List.<Integer>of()))));
        assertTrue(handler.isVideoLineInterrupt(live.streamInfoList.get(0).video, reply));
        assertTrue(handler.isVideoLineInterrupt(live.streamInfoList.get(1).video, reply));
    }
}
