package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.widget.FrameLayout;

import com.yy.videoplayer.videoview.YSpVideoView;

/**
 * Stand-in for the media engine's video container: a FrameLayout holding at most one decode view.
 */
public class YVideoViewLayout extends FrameLayout {

    /** Decode type used when the caller names none. */
    private static final int DEFAULT_DECODE_TYPE = 0;

    public YVideoViewLayout(Context context) {
        super(context);
    }

    public YSpVideoView clearAndCreateNewView() {
        return clearAndCreateNewView(DEFAULT_DECODE_TYPE);
    }

    public YSpVideoView clearAndCreateNewView(int decodeType) {
        removeAllVideoViews();
        YSpVideoView view = new YSpVideoView(getContext(), decodeType);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    public void removeAllVideoViews() {
        removeAllViews();
    }
}
