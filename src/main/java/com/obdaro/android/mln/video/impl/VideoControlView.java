/*
 * Builds the player overlay from a layout and sends clicks and user seeks to every registered
 * callback. It repaints the seek bar and time text from a progress supplier. Until
 * setProgressSource is called, every repaint does nothing. A runnable that reposts itself drives
 * the repaint while the view is attached, and enablePlaybackControls forces one repaint at once.
 * The action button remembers the action string it shows, and that string is what onActionPressed
 * receives.
 */
package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.video.ProgressInfo;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The video's own controls over the player: close, title, captions and share on top; the action
 * button (play/pause), a seek bar and the time below. While attached it reads the progress source
 * twice a second; the seek bar is enabled only while the duration is known.
 */
public class VideoControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final long PROGRESS_INTERVAL_MS = 500;

    public interface VideoControlCallback {
        /** @param action the action the button showed, e.g. "Play" or "Pause" */
        void onActionPressed(String action);

        void onSharePressed();

        void onClosePressed();

        void onSeekTo(int pos);

        void onClosedCaptionPressed();
    }

    /**
     * Every registered callback gets every event, in order of registration. Nothing removes a
     * callback, so one added twice hears each event twice.
     */
    private final List<VideoControlCallback> mCallbacks = new ArrayList<>();
    private final ImageButton mActionButton;
    private final SeekBar mSeekBar;
    private final TextView mTime;
    private final TextView mTitle;
    private final View mShareButton;
    /**
     * Holds the action string from the last updateActionButton call and starts as "Play". onClick
     * hands this string, not the icon, to onActionPressed.
     */
    private String mAction;
    private Supplier<ProgressInfo> mProgressSource;
    /**
     * Refresh loop: each run reads progress, then reposts itself on the view's queue. It keeps
     * running until onDetachedFromWindow removes it.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoControlView(Context context) {
        super(context);
        inflate(context, R.layout.video_control_view, this);
        // Drawn (and touched) above the player, which the activity adds after this view.
        ViewCompat.setTranslationZ(this, 1f);
        mActionButton = findViewById(R.id.video_control_action);
        mSeekBar = findViewById(R.id.video_control_seek);
        mTime = findViewById(R.id.video_control_time);
        mTitle = findViewById(R.id.video_control_title);
        mShareButton = findViewById(R.id.video_control_share);
        mActionButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        findViewById(R.id.video_control_close).setOnClickListener(this);
        findViewById(R.id.video_control_captions).setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        updateActionButton(R.drawable.play, "Play");
    }

    public void setProgressSource(Supplier<ProgressInfo> source) {
        mProgressSource = source;
    }

    public void addCallback(VideoControlCallback callback) {
        mCallbacks.add(callback);
    }

    /** The action button shows the icon and sends the action when pressed. */
    public void updateActionButton(int drawableRes, String action) {
        mAction = action;
        mActionButton.setImageResource(drawableRes);
        mActionButton.setContentDescription(action);
    }

    public void updateShareButton(boolean shareable) {
        mShareButton.setVisibility(shareable ? VISIBLE : GONE);
    }

    public void updateTitle(String title) {
        mTitle.setText(title);
    }

    /** Shows the current progress at once (the seek bar is enabled when the duration is known). */
    public void enablePlaybackControls() {
        updateProgress();
    }

    private void updateProgress() {
        if (mProgressSource == null) {
            return;
        }
        ProgressInfo info = mProgressSource.get();
        // A negative duration, such as an unknown one, becomes 0. That disables the bar and shows
        // 0:00 as the total; for example, -1 gives a max of 0.
        int duration = Math.max(info.getDurationMs(), 0);
        mSeekBar.setEnabled(duration > 0);
        mSeekBar.setMax(duration);
        // SeekBar clamps progress to 0..max, but the text shows the raw position. Progress set
        // from code arrives with fromUser false, so onProgressChanged doesn't echo it back as a
        // seek.
        mSeekBar.setProgress(info.getPositionMs());
        mTime.setText(format(info.getPositionMs()) + " / " + format(duration));
    }

    private static String format(int ms) {
        // Negative times show as 0:00, and minutes don't wrap into hours: 3725000 ms is 3725 s and
        // prints 62:05.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The loop runs over a copy, so a callback that adds another callback during the click
        // doesn't break it. The new callback hears only later events.
        for (VideoControlCallback callback : new ArrayList<>(mCallbacks)) {
            if (id == R.id.video_control_action) {
                callback.onActionPressed(mAction);
            } else if (id == R.id.video_control_share) {
                callback.onSharePressed();
            } else if (id == R.id.video_control_close) {
                callback.onClosePressed();
            } else {
                callback.onClosedCaptionPressed();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            for (VideoControlCallback callback : new ArrayList<>(mCallbacks)) {
                // pos is in the same milliseconds as ProgressInfo, because the bar's max is the
                // duration.
                callback.onSeekTo(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(mProgressUpdater);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the runnable would keep reposting itself after the view leaves the window.
        removeCallbacks(mProgressUpdater);
        super.onDetachedFromWindow();
    }
}
