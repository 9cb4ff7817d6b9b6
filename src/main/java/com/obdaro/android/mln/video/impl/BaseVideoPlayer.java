/*
 * mPrepared guards every MediaPlayer call. Before onPrepared, play only sets mPlayWhenReady,
 * seekTo only stores mPendingSeekMs, and the getters answer from those fields. onPrepared then
 * applies the pending seek and the captions, tells callbacks onReady, and starts playback if it
 * was asked for, in that order. The MediaPlayer and the Surface are created separately, and
 * whichever of setVideoPath or onSurfaceTextureAvailable runs second connects them. Callbacks are
 * notified over a copy of the list, so a callback can add another callback while being notified.
 */
package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.video.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A view that plays a video with Android's MediaPlayer onto a TextureView, with a caption line
 * over its bottom. Play, pause and seek asked before the video is ready take effect once it is.
 * At the end of the video the control's action button offers "Play" again. The player is released
 * when the view leaves the window.
 */
public class BaseVideoPlayer extends FrameLayout implements VideoPlayer, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnTimedTextListener {

    /**
     * Callbacks are kept in the order added and never removed.
     */
    private final List<PlayerCallback> mCallbacks = new ArrayList<>();
    private final VideoControlView mControl;
    private final TextView mCaptionView;
    private MediaPlayer mPlayer;
    private Surface mSurface;
    private String mPath;
    /**
     * True only between onPrepared and the next release or error.
     */
    private boolean mPrepared;
    /**
     * Remembers that play was requested across preparation. Cleared by pause, completion and
     * error.
     */
    private boolean mPlayWhenReady;
    private boolean mCaptionsOn;
    /**
     * The seek applied once the video is prepared. It is never cleared, so a later setVideoPath
     * prepares at the same position unless seekTo changes it.
     */
    private int mPendingSeekMs;

    public BaseVideoPlayer(Context context, VideoControlView control) {
        super(context);
        mControl = control;
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCaptionView = new TextView(context);
        mCaptionView.setTextColor(Color.WHITE);
        mCaptionView.setBackgroundColor(0xAA000000);
        mCaptionView.setVisibility(GONE);
        LayoutParams captionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 64 dp converted to pixels, for example 128 px at density 2.0.
        captionParams.bottomMargin = (int) (64 * getResources().getDisplayMetrics().density);
        addView(mCaptionView, captionParams);
    }

    @Override
    public void addPlayerCallback(PlayerCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void setVideoPath(String url) {
        // Releases first, so the old player stops and mPrepared resets before the new player
        // starts preparing.
        release();
        mPath = url;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnTimedTextListener(this);
        // The surface may not exist yet; onSurfaceTextureAvailable attaches it later.
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        try {
            mPlayer.setDataSource(url);
            // Returns at once; onPrepared or onError follows later.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Timber.w(e, "Can't open video %s", url);
            // A failed open takes the same path as a playback error, so callbacks receive onError.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void play() {
        mPlayWhenReady = true;
        // The isPlaying check stops a repeated play call from firing onPlay twice.
        if (mPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();
            for (PlayerCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onPlay();
            }
        }
    }

    @Override
    public void pause() {
        // Clearing the request first means a pause before readiness cancels the pending start.
        mPlayWhenReady = false;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            for (PlayerCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onVideoPause();
            }
        }
    }

    @Override
    public void seekTo(int positionMs) {
        if (mPrepared) {
            mPlayer.seekTo(positionMs);
        } else {
            // Before readiness only the latest requested position is kept.
            mPendingSeekMs = positionMs;
        }
    }

    @Override
    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : mPendingSeekMs;
    }

    @Override
    public boolean isPlaying() {
        // Before readiness a requested start reads as playing while the video loads.
        return mPrepared ? mPlayer.isPlaying() : mPlayWhenReady;
    }

    @Override
    public void onClosedCaptionPressed() {
        // The toggle is kept even before readiness, and onPrepared applies it.
        mCaptionsOn = !mCaptionsOn;
        applyCaptions();
    }

    /** Selects or deselects the video's first timed-text track, once the video is ready. */
    private void applyCaptions() {
        // The caption view follows the toggle at once, even when the video has no timed-text
        // track.
        mCaptionView.setVisibility(mCaptionsOn ? VISIBLE : GONE);
        if (!mPrepared) {
            return;
        }
        MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
        // Only the first timed-text track is used. With none, the caption view shows but has no
        // text.
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                if (mCaptionsOn) {
                    mPlayer.selectTrack(i);
                } else {
                    mPlayer.deselectTrack(i);
                }
                return;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // Only a positive value causes a seek, so 0 starts from the beginning without one.
        if (mPendingSeekMs > 0) {
            mp.seekTo(mPendingSeekMs);
        }
        if (mCaptionsOn) {
            applyCaptions();
        }
        // onReady goes out before play, so listeners hear onReady before onPlay.
        for (PlayerCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onReady(mPath);
        }
        if (mPlayWhenReady) {
            // play() checks mPrepared and isPlaying again and fires onPlay.
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing the request means a later prepare won't start playback by itself.
        mPlayWhenReady = false;
        mControl.updateActionButton(R.drawable.play, "Play");
        for (PlayerCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.w("Video error %d/%d for %s", what, extra, mPath);
        // Until the next setVideoPath, play, pause and seek take their unprepared paths.
        mPrepared = false;
        mPlayWhenReady = false;
        for (PlayerCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // A null TimedText clears the caption line.
        mCaptionView.setText(text == null ? "" : text.getText());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The surface may arrive before or after the player; whichever comes second connects the
        // two.
        mSurface = new Surface(texture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        // Returning true lets the TextureView release its SurfaceTexture itself.
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, the view needs setVideoPath again before anything will play.
        release();
    }

    private void release() {
        // The null check lets release run again, for example from setVideoPath after a detach,
        // without touching a released player.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // mPlayWhenReady and mPendingSeekMs survive release, so the next path keeps those
        // requests.
        mPrepared = false;
    }
}
