/*
 * Implements SimplePlayer with one MediaPlayer at a time: load releases the old instance, builds a
 * new one with its listeners and prepares it asynchronously. playWhenReady records what the caller
 * wants, and applyPlayWhenReady enforces that whenever preparation or buffering finishes, so play
 * and pause may come before the player is ready. The listener hears state only when the value
 * actually changes.
 */
package com.obdaro.android.mln.audio.players

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.PowerManager
import com.obdaro.android.mln.audio.players.SimplePlayer.State
import timber.log.Timber

/**
 * SimplePlayer over android.media.MediaPlayer, preparing asynchronously. A new MediaPlayer is
 * made for each load; stop releases it.
 */
class MediaPlayerSimplePlayer(context: Context) : SimplePlayer {
    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null
    private var listener: SimplePlayer.Listener? = null
    /**
     * Set only in onPrepared and cleared for every new or released player; it gates position,
     * duration and start/pause.
     */
    private var prepared = false
    private var playWhenReady = false
    private var url: String? = null
    private var stoppedAtMs = -1L

    override var state = State.IDLE
        private set(value) {
            if (field != value) {
                field = value
                listener?.onPlayerStateChanged(value)
            }
        }

    override val positionMs: Long
        get() = player?.takeIf { prepared }?.currentPosition?.toLong() ?: -1L

    override val durationMs: Long
        get() = player?.takeIf { prepared }?.duration?.takeIf { it > 0 }?.toLong() ?: -1L

    override val isSeekable: Boolean
        get() = durationMs > 0

    override fun setListener(listener: SimplePlayer.Listener?) {
        this.listener = listener
    }

    override fun load(url: String, resume: Boolean) {
        releasePlayer()
        // This must run before url is replaced, because releasePlayer has just saved the old
        // position. For example, stopping at 65000 ms and reloading the same url with resume seeks
        // to 65000 once prepared.
        val startAt = if (resume && url == this.url) stoppedAtMs else -1L
        this.url = url
        prepared = false
        state = State.LOADING
        player = MediaPlayer().apply {
            setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK)
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            setOnPreparedListener {
                prepared = true
                if (startAt > 0 && isSeekable) it.seekTo(startAt.toInt())
                applyPlayWhenReady()
            }
            setOnCompletionListener { state = State.ENDED }
            setOnErrorListener { _, what, extra ->
                Timber.w("MediaPlayer error $what/$extra for $url")
                state = State.ERROR
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> state = State.LOADING
                    // The end of buffering reapplies playWhenReady, moving the state from LOADING
                    // to PLAYING or PAUSED.
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> applyPlayWhenReady()
                }
                false
            }
            try {
                setDataSource(url)
                prepareAsync()
            } catch (e: Exception) {
                Timber.w(e, "Unable to load $url")
                state = State.ERROR
            }
        }
    }

    override fun play() {
        playWhenReady = true
        applyPlayWhenReady()
    }

    override fun pause() {
        playWhenReady = false
        applyPlayWhenReady()
    }

    override fun stop() {
        playWhenReady = false
        releasePlayer()
        state = State.IDLE
    }

    override fun seek(position: Long) {
        if (isSeekable) player?.seekTo(position.toInt())
    }

    override fun release() {
        listener = null
        stop()
    }

    private fun applyPlayWhenReady() {
        val mp = player ?: return
        // Before preparation the wish is only stored; onPrepared applies it later.
        if (!prepared || state == State.ERROR) return
        if (playWhenReady) {
            mp.start()
            state = State.PLAYING
        } else {
            if (mp.isPlaying) mp.pause()
            state = State.PAUSED
        }
    }

    private fun releasePlayer() {
        player?.let {
            // positionMs is read before release and gives -1 if the player was never prepared.
            stoppedAtMs = positionMs
            it.release()
        }
        player = null
        prepared = false
    }
}
