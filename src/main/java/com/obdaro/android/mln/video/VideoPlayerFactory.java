/*
 * The single place that constructs a BaseVideoPlayer wired to a control view.
 */
package com.obdaro.android.mln.video;

import android.content.Context;
import android.view.ViewGroup;

import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.obdaro.android.mln.video.impl.VideoControlView;

/**
 * Makes the content player for a video layout; the caller adds it to the layout.
 */
public final class VideoPlayerFactory {
    private VideoPlayerFactory() {
    }

    /**
     * The returned view has no parent yet.
     */
    public static BaseVideoPlayer createPlayer(Context context, ViewGroup videoLayout, VideoControlView control) {
        return new BaseVideoPlayer(context, control);
    }
}
