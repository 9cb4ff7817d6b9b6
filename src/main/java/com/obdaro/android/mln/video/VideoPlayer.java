/*
 * The contract for player views. Callers drive a player with setVideoPath, play, pause and seekTo,
 * and learn about state changes through PlayerCallback, overriding only the methods they need.
 */
package com.obdaro.android.mln.video;

/**
 * Plays one video at a time and tells its callbacks what happens.
 */
public interface VideoPlayer {

    /**
     * Replaces the current video; BaseVideoPlayer releases the previous player first.
     */
    void setVideoPath(String url);

    /** Starts now when the video is ready, else as soon as it is. */
    void play();

    void pause();

    void seekTo(int positionMs);

    /** 0 while the video isn't ready. */
    int getDuration();

    /**
     * Before the video is ready, BaseVideoPlayer returns the pending seek position.
     */
    int getCurrentPosition();

    boolean isPlaying();

    /** Turns the video's captions on or off. */
    void onClosedCaptionPressed();

    void addPlayerCallback(PlayerCallback callback);

    /**
     * What a player reports; each method does nothing unless overridden.
     */
    interface PlayerCallback {
        default void onPlay() {
        }

        default void onVideoPause() {
        }

        default void onError() {
        }

        default void onCompleted() {
        }

        /** The video at the url is ready to play. */
        default void onReady(String url) {
        }

        default void onShareRequested() {
        }

        default void onVideoCloseRequested() {
        }
    }
}
