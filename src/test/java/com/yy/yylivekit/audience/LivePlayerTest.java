/*
 * Robolectric tests of how LivePlayer turns the engine's stream status reports into links on its
 * MediaViewProxy and into calls on the viewer handler. engineReports feeds each report through the
 * media SDK, then drains the player's message looper and then Host's main thread. Assertions read
 * the proxy's stream id, link state and layout, and the told list that setUp's handler fills. One
 * test checks a MediaView's link calls through the "YSpVideoView" log tag.
 */
package com.yy.yylivekit.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.medialib.video.MediaVideoMsg;
import com.medialib.video.MediaVideoMsg.LiveVideoStreamStatus;
import com.yy.IMediaVideoSDK;
import com.yy.videoplayer.videoview.YSpVideoView;
import com.yy.yylivekit.Host;
import com.yy.yylivekit.ILivePlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh player and an empty
     * told list.
     */
    private final LivePlayer player = new LivePlayer();
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        // Registered before any test step, so every status that reaches the handler is recorded as
        // "streamId:status", for example "77:0" for an ARRIVE of stream 77.
        player.addViewerEventHandler(new ILivePlayer.ViewerEventHandler() {
            @Override
            public void onVideoStreamStatus(long streamId, int status) {
                told.add(streamId + ":" + status);
            }
        });
    }

    /** Plays the engine: the status goes to the player's message thread, then to the main thread. */
    private void engineReports(long streamId, int status) {
        IMediaVideoSDK.instance().getMedia().sendMessage(MediaVideoMsg.MsgType.onLiveVideoStreamStatus,
                new MediaVideoMsg.LiveVideoStreamInfo(streamId, status, 1));
        // The player's looper must be drained first, because the main thread only gets the status
        // once the message thread has handled it.
        shadowOf(player.msgHandler.getLooper()).idle();
        Host.idle();
    }

    @Test
    public void theViewLinksToTheReportedStreamAndUnlinksOnStop() {
        MediaViewProxy proxy = player.getMediaViewProxy();
        proxy.setVideoContainVisibility(View.INVISIBLE);
        player.start();
        assertTrue(player.isStartState());
        View view = player.createMediaView(RuntimeEnvironment.getApplication());
        assertEquals(view, proxy.getVideoView());

        engineReports(77, LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_ARRIVE);
        assertEquals(77, proxy.getStreamId());
        assertTrue(proxy.getVideoLayout().getChildAt(0) instanceof YSpVideoView);
        assertEquals(View.INVISIBLE, proxy.getVideoLayout().getVisibility());

        // A STOP for stream 78 leaves the link to 77 in place, but the handler is still told
        // "78:2".
        engineReports(78, LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_STOP);
        assertEquals(77, proxy.getStreamId());
        // A STOP for the linked stream resets the id to 0, clears the link state and empties the
        // layout.
        engineReports(77, LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_STOP);
        assertEquals(0, proxy.getStreamId());
        assertFalse(proxy.isLinkState());
        assertEquals(0, proxy.getVideoLayout().getChildCount());
        assertEquals(List.of("77:0", "78:2", "77:2"), told);

        // After stop, an ARRIVE neither links nor reaches the handler, so told keeps its three
        // entries.
        player.stop();
        engineReports(79, LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_ARRIVE);
        assertEquals(0, proxy.getStreamId());
        assertEquals(3, told.size());
    }

    @Test
    public void linkingAnotherStreamFirstUnlinksTheView() {
        Host.init();
        MediaView view = new MediaView(RuntimeEnvironment.getApplication());
        // The expected log shows that linking stream 6 while 5 is linked first unlinks and
        // releases 5.
        view.link(5, -1);
        view.link(6, -1);
        view.unlink();

        List<String> calls = new ArrayList<>();
        // Collects the messages logged under the "YSpVideoView" tag, in the order they were
        // logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YSpVideoView")) {
            calls.add(item.msg);
        }
        assertEquals(List.of("linkToStream 5 decodeType 0", "unLinkFromStream 5", "release",
                "linkToStream 6 decodeType 0", "unLinkFromStream 6", "release"), calls);
    }

    @Test
    public void aStreamThatArrivesBeforeTheViewLinksWhenTheViewIsCreated() {
        player.start();
        // The stream arrives while no view exists, so the proxy stays at id 0 until
        // createMediaView links stream 90.
        engineReports(90, LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_ARRIVE);
        MediaViewProxy proxy = player.getMediaViewProxy();
        assertEquals(0, proxy.getStreamId());

        player.createMediaView(RuntimeEnvironment.getApplication());
        assertEquals(90, proxy.getStreamId());

        // Destroying the view clears the proxy's view, and the handler has heard only the one
        // ARRIVE.
        player.destoryMediaView();
        assertEquals(null, proxy.getVideoView());
        assertEquals(List.of("90:0"), told);
    }
}
