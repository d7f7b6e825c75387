/*
 * Links a MediaViewProxy's view to the video streams the media engine reports. start() and stop()
 * attach and detach msgHandler on mediaSDK. The handler registered in setupMessageHandle reacts to
 * each onLiveVideoStreamStatus message: it links the proxy on ARRIVE or resets it on STOP, then
 * passes streamId and status to every viewer event handler.
 */
package com.yy.yylivekit.audience;

import android.content.Context;
import android.view.View;

import com.medialib.video.MediaVideoMsg;
import com.yy.yylivekit.audience.handle.IHandleMsg;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.utils.CollectionUtils;
import com.yy.yylivekit.utils.Tuple;

/**
 * Plays the video streams the media engine reports into its MediaViewProxy's view.
 */
public class LivePlayer extends AbsLivePlayer {

    private static final String TAG = "LivePlayer";

    private final MediaViewProxy mediaViewProxy = new MediaViewProxy();
    /**
     * volatile so a write from start or stop is visible to any thread that calls isStartState.
     */
    private volatile boolean started;

    public void start() {
        YLKLog.i(TAG, "start");
        // Set before the handler is added, so a message handled right away already sees the
        // started state.
        started = true;
        mediaSDK.addMsgHandler(msgHandler);
    }

    public void stop() {
        YLKLog.i(TAG, "stop");
        started = false;
        mediaSDK.removeMsgHandler(msgHandler);
    }

    @Override
    public boolean isStartState() {
        return started;
    }

    public MediaViewProxy getMediaViewProxy() {
        return mediaViewProxy;
    }

    public View createMediaView(Context context) {
        return mediaViewProxy.createMediaView(context);
    }

    public void destoryMediaView() {
        mediaViewProxy.destoryMediaView();
    }

    @Override
    protected void setupMessageHandle() {
        registerHandler(MediaVideoMsg.MsgType.onLiveVideoStreamStatus, new IHandleMsg() {
            @Override
            public void handle(Object obj) {
                final MediaVideoMsg.LiveVideoStreamInfo info = (MediaVideoMsg.LiveVideoStreamInfo) obj;
                YLKLog.i(TAG, "video stream " + info.streamId + " " + videoStreamStatus(info.status));
                // Only ARRIVE and STOP change the proxy. ARRIVE stores the pair (streamId,
                // decodeType), e.g. (1234, 1).
                if (info.status == MediaVideoMsg.LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_ARRIVE) {
                    mediaViewProxy.setStObject(new Tuple<>(info.streamId, info.decodeType));
                } else if (info.status == MediaVideoMsg.LiveVideoStreamStatus.LIVE_VIDEOSTREAM_STATUS_STOP) {
                    // STOP hands only the stream id to resetStValue.
                    mediaViewProxy.resetStValue(info.streamId);
                }
                // Viewer handlers hear every status, including ones that left the proxy unchanged.
                iterateViewerEventHandlers(new CollectionUtils.Visitor<ViewerEventHandler>() {
                    @Override
                    public void visit(ViewerEventHandler handler) {
                        handler.onVideoStreamStatus(info.streamId, info.status);
                    }
                });
            }
        });
    }
}
