/*
 * A full-size container that owns one YVideoViewLayout and, while linked, one YSpVideoView
 * decoding a single stream. link builds a fresh decode view, registers it with the media SDK and
 * binds it to the stream id. unlink reverses those steps and clears streamId and isLinkState. The
 * z-order flags are stored even when there is no view, so link can reapply them to each new view.
 */
package com.yy.yylivekit.audience;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.duowan.mobile.mediaproxy.YVideoViewLayout;
import com.yy.IMediaVideo;
import com.yy.IMediaVideoSDK;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.videoplayer.videoview.YSpVideoView;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.VideoScale;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 媒体界面容器视图
 */
class MediaView extends RelativeLayout {

    private static final String TAG = "MediaView";

    protected final IMediaVideo mediaSDK;
    protected final YVideoViewLayout videoLayout;
    /** 解码视图 */
    protected YSpVideoView videoView;
    protected long streamId;

    protected boolean isMediaOnTop = false;
    protected boolean isMediaOverLay = false;

    /** 链接状态 */
    protected AtomicBoolean isLinkState;

    public MediaView(Context context) {
        super(context);
        mediaSDK = IMediaVideoSDK.instance().getMedia();
        streamId = 0;
        isMediaOnTop = false;
        isMediaOverLay = false;
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        videoLayout = new YVideoViewLayout(context);
        addView(videoLayout,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        this.isLinkState = new AtomicBoolean(false);

        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                YLKLog.i(TAG, "MediaView onViewAttachedToWindow");
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                YLKLog.i(TAG, "MediaView onViewDetachedFromWindow");
            }
        });
        // The listener removes itself on the first layout pass, so visibility is logged once.
        // Below API 16 only the older removal method name exists.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                YLKLog.i(TAG, "MediaView onGlobalLayout visiable="+getVisibility());
                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    public boolean isLinkState() {
        return isLinkState.get();
    }

    public void setScale(VideoScale videoScale) {
        YLKLog.i(TAG, "MediaView setScale:" + videoScale);
        // Maps the kit's scale enum to the decoder's. A value outside the three keys, or null,
        // looks up null and passes it on. With no view nothing is applied, and
        // MediaViewProxy.reloadProperty reapplies the scale after a link.
        Map<VideoScale, VideoConstant.ScaleMode> scaleModeMap = new HashMap<VideoScale, VideoConstant.ScaleMode>() {
            {
                put(VideoScale.FillParent, VideoConstant.ScaleMode.FillParent);
                put(VideoScale.AspectFit, VideoConstant.ScaleMode.AspectFit);
                put(VideoScale.ClipToBounds, VideoConstant.ScaleMode.ClipToBounds);
            }
        };
        if (videoView != null) {
            videoView.setScaleMode(scaleModeMap.get(videoScale));
        }
    }

    /**
     * 视图截图
     */
    public Bitmap getVideoScreenShot() {
        if (videoView == null) {
            return null;
        }
        return videoView.getVideoScreenshot();
    }

    public void setVrStream(boolean enable) {
        YLKLog.i(TAG, "MediaView setVrStream:" + enable);
        if (videoView != null) {
            videoView.setVrStream(enable);
        }
    }

    public YVideoViewLayout getVideoLayout() {
        return videoLayout;
    }

    /**
     * A newSid of 0 is ignored. A view already linked is unlinked first. decodeType -1 lets the
     * layout pick its default decoder. The z-order flags are applied again because the new view
     * was just created without them.
     */
    public void link(long newSid, int decodeType) {
        YLKLog.i(TAG, "MediaView -link- streamId:" + newSid + ",decodeType:" + decodeType);
        if (newSid == 0) {
            return;
        }
        // Unlinking here happens only when a view exists. unlink also needs a non-zero streamId
        // and otherwise only logs.
        if (videoView != null) {
            unlink();
        }
        isLinkState.getAndSet(true);
        // The layout is cleared and a new view is built on every link, which is why SDK
        // registration, the stream binding and z-order are all redone below.
        videoView = decodeType == -1 ? videoLayout.clearAndCreateNewView() : videoLayout.clearAndCreateNewView(decodeType);
        // The view is registered with the SDK before linkToStream binds it. unlink works in the
        // opposite order, unbinding first and deregistering afterwards.
        mediaSDK.addSpVideoView(videoView);
        YLKLog.i(TAG, "MediaView -link- streamId finish:" + newSid + ",decodeType:" + decodeType);
        streamId = newSid;
        videoView.linkToStream(0, newSid);
        setZOrderMediaOverlay(isMediaOverLay);
        setZOrderOnTop(isMediaOnTop);
    }

    public void unlink() {
        // Calling this when nothing is linked, for example twice in a row, only logs an error and
        // leaves isLinkState unchanged.
        if (streamId == 0) {
            YLKLog.e(TAG, "MediaView =unlink= need streamId>" + streamId);
            return;
        }
        if (videoView == null) {
            YLKLog.e(TAG, "MediaView =unlink= need videoView not null");
            return;
        } else {
            YLKLog.i(TAG, "MediaView =unlink= streamId:" + streamId + ", view:" + videoView + ",removeAllView");
        }
        // Teardown mirrors link in reverse: unbind from the stream, deregister from the SDK,
        // release the decoder view, then empty the layout and reset the id and the flag.
        videoView.unLinkFromStream(0, streamId);
        mediaSDK.removeSpVideoView(videoView);
        videoView.release();
        videoView = null;
        videoLayout.removeAllVideoViews();
        streamId = 0;
        isLinkState.getAndSet(false);
    }

    public void setVideoInfoCallback(IVideoInfoCallback callback) {
        if (videoView != null) {
            videoView.setVideoInfoCallback(callback);
        }
    }

    /**
     * 设置视频视图是否作为媒体覆盖层显示
     * @param isOverlay
     */
    public void setZOrderMediaOverlay(boolean isOverlay) {
        // The flag is stored before the type check, so a call made while unlinked, or on a view
        // that is not a SurfaceView, still takes effect at the next link.
        isMediaOverLay = isOverlay;
        if (videoView != null && videoView instanceof SurfaceView) {
            YLKLog.i(TAG, "MediaView setZOrderMediaOverlay:" + isOverlay);
            ((SurfaceView) videoView).setZOrderMediaOverlay(isOverlay);
        } else {
            YLKLog.e(TAG, "MediaView setZOrderMediaOverlay failed:" + isOverlay);
        }
    }

    /**
     * 设置本地视频流是否浮于其它内容之上。
     * @param isOnTop
     */
    public void setZOrderOnTop(boolean isOnTop) {

        // Follows the same storing rule as setZOrderMediaOverlay. link applies this flag after the
        // overlay flag.
        isMediaOnTop = isOnTop;
        if (videoView != null && videoView instanceof SurfaceView) {
            YLKLog.i(TAG, "MediaView setZOrderOnTop:" + isOnTop);
            ((SurfaceView) videoView).setZOrderOnTop(isOnTop);
        } else {
            YLKLog.e(TAG, "MediaView setZOrderOnTop failed:" + isOnTop);
        }
    }
}
