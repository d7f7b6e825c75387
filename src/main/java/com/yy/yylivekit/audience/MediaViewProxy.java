/*
 * Holds the desired state of a player's video view in ObservableValues so that it survives while
 * the MediaView is created and destroyed. That state is the stream id and decode type, scale,
 * z-order, VR mode, visibility and info callback. Each setter only updates its value, and
 * observers registered in the constructor forward the change when a view exists. reloadProperty
 * copies every setting onto the view after each link. The stream tuple st drives linking: its
 * observer links an existing unlinked view, and createMediaView links a new view from the stored
 * tuple, so the two can be called in either order.
 */
package com.yy.yylivekit.audience;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.duowan.mobile.mediaproxy.YVideoViewLayout;
import com.yy.videoplayer.videoview.IVideoInfoCallback;
import com.yy.yylivekit.log.YLKLog;
import com.yy.yylivekit.model.VideoScale;
import com.yy.yylivekit.observables.ObservableValue;
import com.yy.yylivekit.utils.Tuple;

/**
 * 对MediaView功能的管理
 */
public class MediaViewProxy {

    private static final String TAG = "MediaViewProxy";

    /**
     * Null until createMediaView runs and again after destoryMediaView. Every method here that
     * calls into the view checks for null first.
     */
    private MediaView mediaView;

    /** 回调接口  处理流初始化*/
    public interface LinkStreamListener {
        public void onStart();
        public void onEnd();
    }

    private LinkStreamListener linkStreamListener;

    private static final LinkStreamListener DEFAULT_LINKSTREAM_CALLBACK = new LinkStreamListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onEnd() {

        }
    };

    /** VideoView 显示宽高等属性 */
    private ObservableValue<VideoScale> videoScale = new ObservableValue<>(VideoScale.ClipToBounds);

    private ObservableValue<Boolean> isMediaOverlay = new ObservableValue<>(false);
    private ObservableValue<Boolean> isMediaOnTop = new ObservableValue<>(false);
    /** 流id 与解码类型 */
    private ObservableValue<Tuple<Long, Integer>> st = new ObservableValue<>(null);
    private ObservableValue<Boolean> isVrStream = new ObservableValue<>(false);
    private ObservableValue<Integer> visibility = new ObservableValue<>(View.VISIBLE);
    private ObservableValue<IVideoInfoCallback> callback = new ObservableValue<>(null);

    MediaViewProxy() {
        setupObserverValue();
        setupStObserverValue();
    }

    /**
     * 主动设置流 0
     */
    void resetStValue(long sid) {
        YLKLog.i(TAG, "resetStValue called with: streamId = [" + sid + "],st = [" + st + "]");

        // Acts only when the stored id equals sid. With st at (42, 1), resetStValue(42) resets it
        // and resetStValue(7) does nothing.
        if (st == null || st.get() == null || st.get().a != sid) {
            return;
        }

        YLKLog.i(TAG, "resetStValue ReNew st");
        // The observable is replaced rather than set: this is removed as observer of the old one
        // and re-added on the new one after it already holds (0, 0). MediaView.link ignores id 0,
        // so a later createMediaView leaves its view unlinked, and isSame(0) becomes true.
        st.removeObserver(this);
        st = new ObservableValue<>(new Tuple<Long, Integer>(0L, 0));
        setupStObserverValue();
        if (mediaView != null) {
            mediaView.unlink();
        }
    }

    View createMediaView(Context context) {
        YLKLog.i(TAG, "MediaViewProxy createMediaView");
        // An existing view is returned as it is, without relinking.
        if (mediaView == null) {
            mediaView = new MediaView(context);
            // Links at once when a tuple was stored first, unless its decode type is -1. This path
            // does not call the LinkStreamListener callbacks.
            if (st.get() != null && !mediaView.isLinkState() && !(st.get().b == -1)) {
                mediaView.link(st.get().a, st.get().b);
                reloadProperty();
            }
        }
        return mediaView;
    }

    void destoryMediaView() {
        YLKLog.i(TAG, "MediaViewProxy destoryMediaView");
        // The tuple in st is kept, so the next createMediaView relinks the same stream.
        if (mediaView != null) {
            mediaView.unlink();
        }
        mediaView = null;
    }

    /**
     * 设置主播视频显示状态
     * @param viewVisibility View.VISIBLE、View.INVISIBLE和View.GONE
     */
    public void setVideoContainVisibility(int viewVisibility) {
        YLKLog.i(TAG, "MediaViewProxy setVideoContainVisibility:" + viewVisibility);
        // The value is applied to the inner video layout rather than to the MediaView, both by the
        // observer and by reloadProperty.
        visibility.set(viewVisibility);
    }

    /**
     * 设置是否需要vr 模式
     *
     * @param enable 是否启动
     */
    public void setVrStream(boolean enable) {
        YLKLog.i(TAG, "MediaViewProxy setVrStream:" + enable);
        isVrStream.set(enable);

    }
    /**
     * 设置本地视频流是否浮于其它内容之上。
     *
     * @param isOnTop true：设置为浮于其它内容之上，false：设置为视频流不浮于其它内容之上
     */
    public void setZOrderOnTop(boolean isOnTop) {
        YLKLog.i(TAG, "MediaViewProxy setZOrderOnTop:" + isOnTop);
        this.isMediaOnTop.set(isOnTop);
    }

    /**
     * 设置本地视频流是否作为媒体覆盖层显示。
     *
     * @param isOverlay true：作为媒体覆盖层显示，false：不作为媒体覆盖层显示
     */
    public void setZOrderMediaOverlay(boolean isOverlay) {
        YLKLog.i(TAG, "MediaViewProxy setZOrderMediaOverlay:" + isOverlay);
        this.isMediaOverlay.set(isOverlay);
    }

    /**
     * 设置的是视频显示的拉伸模式
     * @param videoScale
     */
    public void setScale(VideoScale videoScale) {
        YLKLog.i(TAG, "MediaViewProxy setScale:" + videoScale);
        this.videoScale.set(videoScale);
    }

    /**
     * 设置视频信息回调
     * @param callback
     */
    public void setVideoInfoCallback(IVideoInfoCallback callback) {
        YLKLog.i(TAG, "MediaViewProxy setVideoInfoCallback:" + callback);
        this.callback.set(callback);
    }

    /** 设置流信息并通知观察者 */
    void setStObject(Tuple st) {
        YLKLog.i(TAG, "MediaViewProxy setStObject:" + st + "  this:" + this);
        this.st.set(st);
    }

    boolean isLinkState() {
        if (mediaView != null) {
            return mediaView.isLinkState();
        }
        return false;
    }

    /** 外部调用，获取到推流或者拉流者 视图 */
    public View getVideoView() {
        return mediaView;
    }

    /**
     * 视图截图
     */
    public Bitmap getVideoScreenShot() {
        return mediaView == null ? null : mediaView.getVideoScreenShot();
    }

    /**
     * 获取视频布局
     */
    public YVideoViewLayout getVideoLayout() {
        return mediaView == null ? null : mediaView.getVideoLayout();
    }

    /**
     * 返回唯一流id
     */
    public long getStreamId() {
        // Read from the view, so the result is 0 with no view or while unlinked, even if st holds
        // an id.
        return mediaView == null ? 0 : mediaView.streamId;
    }

    LinkStreamListener getLinkStreamListener() {
        // Falls back to a shared no-op listener, so passing null to setLinkStreamListener restores
        // the default.
        if (linkStreamListener == null) {
            linkStreamListener = DEFAULT_LINKSTREAM_CALLBACK;
        }
        return linkStreamListener;
    }

    /**
     * 设置链接流前后的回调
     * @param linkStreamListener
     */
    public void setLinkStreamListener(LinkStreamListener linkStreamListener) {
        this.linkStreamListener = linkStreamListener;
    }

    boolean isSame(final long streamID) {
        // Compares against the stored tuple, not the linked view, so it is also true for a saved
        // stream that is not linked yet.
        return st.get() != null ? st.get().a == streamID : false;
    }

    /** 重新加载参数到新的实例中 */
    void reloadProperty() {
        if (mediaView != null) {
            YLKLog.i(TAG, "MediaViewProxy reloadProperty, isMediaOverlay:" + isMediaOverlay.get()
                    +",isVrStream:"+isVrStream.get()
                    +",isMediaOnTop:"+isMediaOnTop.get()
                    +",visibility:"+visibility.get()
            );
            // Covers every stored setting, because each link builds a decode view that starts with
            // none of them.
            mediaView.setZOrderOnTop(isMediaOnTop.get());
            mediaView.setZOrderMediaOverlay(isMediaOverlay.get());
            mediaView.setVrStream(isVrStream.get());
            mediaView.setScale(videoScale.get());
            mediaView.setVideoInfoCallback(callback.get());
            mediaView.getVideoLayout().setVisibility(visibility.get());
        }
    }

    void setupObserverValue() {
        // Each observer is registered with this as owner and forwards only while a view exists.
        // Without a view, the value waits for reloadProperty.
        callback.addObserver(this, false, new ObservableValue.Observer<IVideoInfoCallback>() {
            @Override
            public void updated(boolean isInitial, IVideoInfoCallback from, IVideoInfoCallback to) {
                if (mediaView != null) {
                    mediaView.setVideoInfoCallback(to);
                }
            }
        });

        videoScale.addObserver(this, false, new ObservableValue.Observer<VideoScale>() {
            @Override
            public void updated(boolean isInitial, VideoScale from, VideoScale to) {
                if (mediaView != null) {
                    mediaView.setScale(to);
                }
            }
        });

        isMediaOnTop.addObserver(this, false, new ObservableValue.Observer<Boolean>() {
            @Override
            public void updated(boolean isInitial, Boolean from, Boolean to) {
                if (mediaView != null) {
                    mediaView.setZOrderOnTop(to);
                }
            }
        });

        isMediaOverlay.addObserver(this, false, new ObservableValue.Observer<Boolean>() {
            @Override
            public void updated(boolean isInitial, Boolean from, Boolean to) {
                if (mediaView != null) {
                    mediaView.setZOrderMediaOverlay(to);
                }
            }
        });

        isVrStream.addObserver(this, false, new ObservableValue.Observer<Boolean>() {
            @Override
            public void updated(boolean isInitial, Boolean from, Boolean to) {
                if (mediaView != null) {
                    mediaView.setVrStream(to);
                }
            }
        });

        visibility.addObserver(this, false, new ObservableValue.Observer<Integer>() {
            @Override
            public void updated(boolean isInitial, Integer from, Integer to) {
                if (mediaView != null) {
                    mediaView.getVideoLayout().setVisibility(to);
                }
            }
        });
    }

    // 切换流的核心逻辑
    void setupStObserverValue() {
        // 拉流核心逻辑
        st.addObserver(this, false, new ObservableValue.Observer<Tuple<Long, Integer>>() {
            @Override
            public void updated(boolean isInitial, Tuple<Long, Integer> from, Tuple<Long, Integer> to) {
                YLKLog.i(TAG, "updated called with: isInitial = " + isInitial + ", from = " + from + ", to = " + to + "");

                // A new tuple links only a view that is not linked yet. While the view is linked
                // to 42, setting (43, 1) changes st but leaves the view on 42 until it is
                // unlinked.
                if (to != null) {
                    if (mediaView != null && !mediaView.isLinkState()) {
                        getLinkStreamListener().onStart();
                        mediaView.link(to.a, to.b);
                        getLinkStreamListener().onEnd();
                        reloadProperty();
                    }
                } else {
                    if (mediaView != null) {
                        mediaView.unlink();
                    }
                }
            }
        });
    }

    /**
     * 手动保存流id st
     * @param sid
     * @param decodeType
     */
    void saveStreamInfo(long sid, int decodeType) {
        // Stores the tuple with onlySave instead of set, unlike setStObject. createMediaView and
        // isSame still read this tuple later.
        st.onlySave(new Tuple<>(sid, decodeType));
    }
}
