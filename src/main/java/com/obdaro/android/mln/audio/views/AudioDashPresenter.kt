/*
 * Caches the playback state reported by MediaSessionInteractor callbacks and replays it to an
 * attached View. It also gates the user's skip and seek commands on the capabilities the session
 * last reported. attachView connects, stores the view, then pushes all four groups of state
 * (controls, metadata, timeline, position) so a newly attached view catches up at once. Each
 * callback updates its fields and republishes only the groups it affects. Position is sent only
 * while a timeline exists, meaning the duration is positive.
 */
package com.obdaro.android.mln.audio.views

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.android.mln.kotlin.WeakRef
import timber.log.Timber

class AudioDashPresenter(val sessionInteractor: MediaSessionInteractor) : MediaSessionInteractor.Listener {

    /**
     * Read and written through the WeakRef delegate; every publish method treats a null here as no
     * view attached and silently does nothing.
     */
    private var viewRef: View? by WeakRef<View?>(null)
    private var metadata: AudioMetadata? = null
    private var hasPrevious: Boolean = false
    private var hasNext: Boolean = false
    private var isPlaying: Boolean = false
    private var isLoading: Boolean = false
    private var hasTimeline: Boolean = false
    private var isSeekable: Boolean = false
    /**
     * -1 marks an unknown value; a duration of -1 leaves hasTimeline false, so the position is
     * never published.
     */
    private var position: Long = -1
    private var duration: Long = -1

    fun attachView(view: View) {
        // Callbacks that arrive before viewRef is set still update the fields below, and the
        // publish calls that follow then deliver them.
        sessionInteractor.connect(this)
        viewRef = view
        publishState()
        publishMetadata()
        publishTimeline()
        publishPosition()
    }

    fun detachView() {
        // Cleared first, so callbacks that arrive during disconnect find no view to touch.
        viewRef = null
        sessionInteractor.disconnect()
    }

    fun skipToPrevious() {
        if (hasPrevious)
            sessionInteractor.skipToPrevious()
        else Timber.w("Attempting to skip to previous without a previous")
    }

    fun skipToNext() {
        if (hasNext)
            sessionInteractor.skipToNext()
        else Timber.w("Attempting to skip to next without having a next")
    }

    fun seekTo(positionMs: Long) {
        if (isSeekable)
            sessionInteractor.seekTo(positionMs)
        else Timber.w("Attempting to seek while un-seekable")
    }

    /**
     * Toggles on the last reported state only; buffering is not counted as playing, so pressing
     * while loading calls play.
     */
    fun pausePlay() {
        if (isPlaying) sessionInteractor.pause()
        else sessionInteractor.play()
    }

    fun stop() {
        sessionInteractor.stop()
    }

    override fun onMetaDataChanged(metadata: AudioMetadata?) {
        this.metadata = metadata
        // Example: null metadata gives -1 and hasTimeline false; a duration of 180000 gives
        // hasTimeline true. The timeline is republished only when the duration actually changes.
        val newDuration = metadata?.duration ?: -1L
        if (newDuration != duration) {
            duration = newDuration
            hasTimeline = newDuration > 0
            publishTimeline()
            publishPosition()
        }
        publishMetadata()
    }

    override fun onPositionChanged(position: Long) {
        this.position = position
        publishPosition()
    }

    /**
     * actions is the PlaybackStateCompat action bitmask; each capability flag is true when its bit
     * is set.
     */
    override fun onStateChanged(state: Int, actions: Long) {
        isLoading = state == PlaybackStateCompat.STATE_BUFFERING
        isPlaying = state == PlaybackStateCompat.STATE_PLAYING
        hasNext = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L
        hasPrevious = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L
        val wasSeekable = isSeekable
        isSeekable = actions and PlaybackStateCompat.ACTION_SEEK_TO != 0L
        publishState()
        // The timeline carries the seekable flag, so a change in it is republished.
        if (isSeekable != wasSeekable) publishTimeline()
    }

    override fun onSessionDied() {
        viewRef?.releaseSession()
    }

    private fun publishState() {
        viewRef?.updateState(hasNext, hasPrevious, isLoading, isPlaying)
    }

    private fun publishMetadata() {
        viewRef?.setMetadata(metadata)
    }

    private fun publishTimeline() {
        viewRef?.setTimeline(hasTimeline, isSeekable)
    }

    private fun publishPosition() {
        // With no timeline the view gets no position at all, even when position holds a value.
        if (hasTimeline)
            viewRef?.setPosition(position.toInt(), duration.toInt())
    }

    interface View {
        fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean)
        fun setTimeline(isEnabled: Boolean, isSeekable: Boolean)
        fun setPosition(positionMs: Int, durationMs: Int)
        fun setMetadata(metadata: AudioMetadata?)
        fun releaseSession()
    }

}
