/*
 * Runs the SDK end to end under Robolectric and prints each step. The steps are engine init, the
 * service channel coming up, the config requests the stream router receives and the replies
 * written back, a join and a leave seen through a LiveEventHandler, and a LivePlayer whose view
 * proxy links to a stream once the media engine reports it. The order matters: the handler is
 * added before join, and the player is started and given a view before the stream message is sent.
 */
package com.yy.yylivekit.example;

import com.medialib.video.MediaVideoMsg;
import com.yy.IMediaVideoSDK;
import com.yy.yylivekit.Env;
import com.yy.yylivekit.Host;
import com.yy.yylivekit.YLKEngine;
import com.yy.yylivekit.YLKLive;
import com.yy.yylivekit.audience.LivePlayer;
import com.yy.yylivekit.model.Channel;
import com.yy.yylivekit.model.LiveEventHandler;
import com.yyproto.outlet.SvcRequest;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app under Robolectric: init, the service's side played through the stand-ins' hooks,
 * a join and a leave, and a player whose view links to the stream the engine reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        int ret = YLKEngine.init(RuntimeEnvironment.getApplication(), "demo", "demoBiz", 15013, 1, "/data/lib", null);
        final YLKLive live = YLKEngine.getLive();
        System.out.println("1. YLKEngine.init -> " + ret + ", engine config 305 = " + live.getConfig(305));

        Host.channelState(2);
        System.out.println("2. service channel ready -> svcState " + live.getSvcState());

        Host.login(200);
        // Each request body is JSON whose "config" field names the part OpGetMediaMeta asked for,
        // and each gets a reply with code 0 so processResponse goes on to parse it.
        for (SvcRequest.SvcDataReq request : Host.awaitDataRequests(0, 2)) {
            String config = new JSONObject(Host.open(request).json()).getString("config");
            System.out.println("3. the stream router got a request for " + config);
            // MediaConfigUpdate gets h264 thresholds 500/1000/1800, h265 300/700/1200, and 1 for
            // h265DecodeSupport and for both hardware decoders, so all three YLKMediaConfigs
            // checks answer true. Any other name gets the SystemParamInit shape: a BlackList with
            // no top channels, under which channelSupported is true for every channel, and a 5 s
            // heartbeat with a 30 s timeout.
            Host.reply(request, config.equals("MediaConfigUpdate")
                    ? "{\"code\":0,\"config\":{\"codeRateLevelDefinition\":{\"h264\":{\"standard\":500,\"high\":1000,\"super\":1800},"
                    + "\"h265\":{\"standard\":300,\"high\":700,\"super\":1200}},\"h265DecodeSupport\":{\"h265DecodeSupport\":1},"
                    + "\"hardwareDecode\":{\"h264\":1,\"h265\":1}}}"
                    : "{\"code\":0,\"config\":{\"newSystem\":{\"mode\":\"BlackList\",\"topCids\":[]},\"heartbeat\":{\"interval\":5,\"timeout\":30}}}");
        }
        Host.idle();
        System.out.println("   media config now " + Env.instance().getYlkMediaConfigs()
                + ", engine hardware decode 302 = " + live.getConfig(302) + ", 316 = " + live.getConfig(316));

        // Registered before join so the join result and the later onLeave print, each with the
        // live's state at callback time.
        live.addEventHandler(new LiveEventHandler() {
            @Override
            public void onJoinSuccess(Channel channel) {
                System.out.println("4. onJoinSuccess " + channel + ", state " + live.getState());
            }

            @Override
            public void onJoinFailed(int code, String reason) {
                System.out.println("4. onJoinFailed " + code + " " + reason);
            }

            @Override
            public void onLeave() {
                System.out.println("5. onLeave, state " + live.getState());
            }
        });
        System.out.println("4. join -> " + live.join(1001, 5000, 5001));
        Host.idle();
        System.out.println("5. leave -> " + live.leave());
        Host.idle();

        final LivePlayer player = new LivePlayer();
        // start() adds the player's message handler through mediaSDK.addMsgHandler, and it runs
        // before the stream message below is sent.
        player.start();
        player.createMediaView(RuntimeEnvironment.getApplication());
        // An ARRIVE status for stream 1234 with decode type 1; LivePlayer's handler answers it
        // with setStObject(1234, 1) on the proxy.
        IMediaVideoSDK.instance().getMedia().sendMessage(MediaVideoMsg.MsgType.onLiveVideoStreamStatus,
                new MediaVideoMsg.LiveVideoStreamInfo(1234, MediaVideoMsg.LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_ARRIVE, 1));
        // Polls until the proxy's stream id is nonzero; 0 counts as not yet linked.
        Host.until("the view to link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getMediaViewProxy().getStreamId() != 0;
            }
        });
        // getChildAt(0) relies on createMediaView having run above.
        System.out.println("6. the engine reported stream 1234 -> view linked to stream "
                + player.getMediaViewProxy().getStreamId() + " in "
                + player.getMediaViewProxy().getVideoLayout().getChildAt(0).getClass().getSimpleName());
        player.stop();
    }
}
