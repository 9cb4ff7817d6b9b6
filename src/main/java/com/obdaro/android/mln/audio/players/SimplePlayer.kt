/*
 * Declares the player contract the audio code uses: a readable state with change notifications,
 * position and duration queries, and load, play, pause, seek, stop and release commands.
 */
package com.obdaro.android.mln.audio.players

/**
 * A single-source audio player. Positions and durations are in milliseconds, -1 when unknown
 * (a live stream has no duration). The listener hears every change of state.
 */
interface SimplePlayer {
    val state: State
    val positionMs: Long
    val durationMs: Long
    val isSeekable: Boolean

    fun setListener(listener: Listener?)

    /**
     * Loads url; playback starts once it is ready if play was asked for and not paused since.
     * With resume, a reload of the last url starts where it stopped.
     */
    fun load(url: String, resume: Boolean)

    fun play()

    fun pause()

    fun stop()

    fun seek(position: Long)

    fun release()

    enum class State { IDLE, LOADING, PAUSED, PLAYING, ENDED, ERROR }

    interface Listener {
        fun onPlayerStateChanged(state: State)
    }
}
