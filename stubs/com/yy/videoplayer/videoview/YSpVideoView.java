package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.utils.YMFLog;

/**
 * Stand-in for the video renderer's decode view: a plain SurfaceView that draws no video. It logs
 * the stream it is linked to and the settings it is given through YMFLog.
 */
public class YSpVideoView extends SurfaceView {

    private static final String TAG = "YSpVideoView";

    private final int decodeType;

    public YSpVideoView(Context context, int decodeType) {
        super(context);
        this.decodeType = decodeType;
    }

    public void linkToStream(int userGroupId, long streamId) {
        YMFLog.info(TAG, "linkToStream " + streamId + " decodeType " + decodeType);
    }

    public void unLinkFromStream(int userGroupId, long streamId) {
        YMFLog.info(TAG, "unLinkFromStream " + streamId);
    }

    public void setScaleMode(VideoConstant.ScaleMode mode) {
        YMFLog.info(TAG, "setScaleMode " + mode);
    }

    /** This view draws no video, so there is no frame to give. */
    public Bitmap getVideoScreenshot() {
        return null;
    }

    public void setVrStream(boolean enable) {
        YMFLog.info(TAG, "setVrStream " + enable);
    }

    public void setVideoInfoCallback(IVideoInfoCallback callback) {
        YMFLog.info(TAG, "setVideoInfoCallback " + callback);
    }

    public void release() {
        YMFLog.info(TAG, "release");
    }
}
