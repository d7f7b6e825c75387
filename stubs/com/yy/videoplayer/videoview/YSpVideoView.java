package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.utils.YMFLog;

/**
 * Stand-in for the video renderer's decode view: a plain SurfaceView that draws no video. It keeps
 * the stream it is linked to and the settings it is given, and logs each through YMFLog.
 */
public class YSpVideoView extends SurfaceView {

    private static final String TAG = "YSpVideoView";

    private final int decodeType;
    private long streamId;

    public YSpVideoView(Context context, int decodeType) {
        super(context);
        this.decodeType = decodeType;
    }

    public void linkToStream(int userGroupId, long streamId) {
        this.streamId = streamId;
        YMFLog.info(TAG, "linkToStream " + streamId + " decodeType " + decodeType);
    }

    public void unLinkFromStream(int userGroupId, long streamId) {
        if (this.streamId == streamId) {
            this.streamId = 0;
        }
        YMFLog.info(TAG, "unLinkFromStream " + streamId);
    }

    public void setScaleMode(VideoConstant.ScaleMode mode) {
        YMFLog.info(TAG, "setScaleMode " + mode);
    }

    /** A frame the size of the view while a stream is linked; null otherwise. */
    public Bitmap getVideoScreenshot() {
        if (streamId == 0) {
            return null;
        }
        return Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
    }

    public void setVrStream(boolean enable) {
        YMFLog.info(TAG, "setVrStream " + enable);
    }

    public void setVideoInfoCallback(IVideoInfoCallback callback) {
        YMFLog.info(TAG, "setVideoInfoCallback " + callback);
    }

    public void release() {
        streamId = 0;
        YMFLog.info(TAG, "release");
    }
}
