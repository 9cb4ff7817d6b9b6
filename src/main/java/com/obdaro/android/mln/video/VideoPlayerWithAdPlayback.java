/*
 * Wraps one BaseVideoPlayer for playback with ads. Callers call pauseContentForAdPlayback when an
 * ad begins and resumeContentAfterAdPlayback when it ends. The flag these set decides whether a
 * completion belongs to the content. The saved position is a single int, so only the latest save
 * survives, and restoring with nothing saved seeks to 0.
 */
package com.obdaro.android.mln.video;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * The content player together with the container the ads SDK shows its ads in. Content is paused
 * while an ad plays and resumes from the same position afterwards; the end of the content (not of
 * an ad) is reported to the OnContentCompleteListener.
 */
public class VideoPlayerWithAdPlayback {

    public interface OnContentCompleteListener {
        void onContentComplete();
    }

    private final BaseVideoPlayer mVideoPlayer;
    private final FrameLayout mAdUiContainer;
    private final VideoAdPlayer mVideoAdPlayer = new VideoAdPlayer() {
    };
    private final ContentProgressProvider mContentProgressProvider = new ContentProgressProvider() {
    };
    private OnContentCompleteListener mOnContentCompleteListener;
    /**
     * True between pause-for-ad and resume. While it is true, the player's onCompleted is not
     * passed on.
     */
    private boolean mIsAdDisplayed;
    private int mSavedContentPosition;

    public VideoPlayerWithAdPlayback(Context context, BaseVideoPlayer videoPlayer, FrameLayout adUiContainer) {
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
        // Added before any other callback, so the content is known complete before others hear of it.
        mVideoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onCompleted() {
                // With no listener set, the completion is ignored.
                if (!mIsAdDisplayed && mOnContentCompleteListener != null) {
                    mOnContentCompleteListener.onContentComplete();
                }
            }
        });
    }

    public void setOnContentCompleteListener(OnContentCompleteListener listener) {
        mOnContentCompleteListener = listener;
    }

    /** The content starts loading at once, so it is ready when the preroll ends. */
    public void setContentVideoPath(String url) {
        mVideoPlayer.setVideoPath(url);
    }

    public void savePosition() {
        // Before the video is ready this is BaseVideoPlayer's pending seek, so saving and then
        // restoring keeps a requested start position.
        mSavedContentPosition = mVideoPlayer.getCurrentPosition();
    }

    public void restorePosition() {
        mVideoPlayer.seekTo(mSavedContentPosition);
    }

    public void pauseContentForAdPlayback() {
        mIsAdDisplayed = true;
        // The save happens before the pause, so the position reached is kept, for example 42000
        // ms, and resume seeks back to it.
        savePosition();
        mVideoPlayer.pause();
    }

    public void resumeContentAfterAdPlayback() {
        // Cleared first, so a completion after resuming counts as the content's.
        mIsAdDisplayed = false;
        // Seeks before playing. If the player isn't prepared yet, the position becomes a pending
        // seek that is applied when it is ready.
        restorePosition();
        mVideoPlayer.play();
    }

    /** Shows or hides the ad container (the content player is shown or hidden by itself). */
    public void setVisibility(int visibility) {
        mAdUiContainer.setVisibility(visibility);
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }
}
