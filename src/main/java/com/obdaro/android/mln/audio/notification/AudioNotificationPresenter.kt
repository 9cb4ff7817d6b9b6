/*
 * Keeps a View's media notification in step with the session by caching metadata, state, actions
 * and position and redrawing through render. showing switches the notification on or off and also
 * toggles the view's button receiver. foreground records the mode last posted, so render can
 * choose between setForeground, a plain update and clearNotification. Button presses come in as
 * previous, playPause and next and become interactor commands.
 */
package com.obdaro.android.mln.audio.notification

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.mlndata.uri.MlnUri

/**
 * Drives the media notification from the session. While showing and the session has a track, the
 * notification is posted, in the foreground while the user wants it playing (the session offers
 * pause); without a track or when hidden it is cleared.
 */
class AudioNotificationPresenter(private val interactor: MediaSessionInteractor) : MediaSessionInteractor.Listener {
    private var view: View? = null
    private var metadata: AudioMetadata? = null
    private var state = PlaybackStateCompat.STATE_NONE
    private var actions = 0L
    /**
     * The last reported position; a negative value such as -1 means unknown and is shown as no
     * position.
     */
    private var position = -1L
    /** Null while nothing is posted. */
    private var foreground: Boolean? = null

    var showing = false
        set(value) {
            if (field != value) {
                field = value
                view?.setReceiverEnabled(value)
                render()
            }
        }

    /**
     * Derived from the offered actions, not from state, so the play/pause choice follows the
     * control the session itself offers.
     */
    private val isPlaying get() = actions and PlaybackStateCompat.ACTION_PAUSE != 0L

    fun attach(view: View) {
        // The view is set before connecting because connect calls back at once with metadata and
        // state, which render needs the view for.
        this.view = view
        interactor.connect(this)
    }

    fun detach() {
        interactor.disconnect()
        view = null
    }

    fun previous() {
        // A skip the session does not offer is ignored rather than sent.
        if (actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) interactor.skipToPrevious()
    }

    fun playPause() {
        if (isPlaying) interactor.pause() else interactor.play()
    }

    fun next() {
        if (actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) interactor.skipToNext()
    }

    override fun onMetaDataChanged(metadata: AudioMetadata?) {
        this.metadata = metadata
        render()
    }

    override fun onPositionChanged(position: Long) {
        // Stored without rendering; the position appears with the next state or metadata change.
        this.position = position
    }

    override fun onStateChanged(state: Int, actions: Long) {
        // Position ticks repeat the same state and actions; only a change is rendered.
        if (state != this.state || actions != this.actions) {
            this.state = state
            this.actions = actions
            render()
        }
    }

    override fun onSessionDied() {
        // Going through the setter clears the notification and disables the receiver.
        showing = false
    }

    private fun render() {
        val view = view ?: return
        val metadata = metadata
        if (!showing || metadata == null) {
            // Nothing is posted while hidden: the view loads no image then, so posts none.
            if (foreground != null) {
                foreground = null
                view.clearNotification(true)
            }
            return
        }
        view.setMetadata(metadata.iconUrl, metadata.title, metadata.description, metadata.navUri)
        view.setLoading(state == PlaybackStateCompat.STATE_BUFFERING)
        view.setActions(actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L,
                actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L, isPlaying)
        // The position is shown only while STATE_PLAYING and known: 42000 while playing shows
        // 42000, but the same value while paused or buffering gives null.
        view.setPosition(if (state == PlaybackStateCompat.STATE_PLAYING && position >= 0) position else null)
        // A change of mode, such as null to true on the first post while playing, calls
        // setForeground; an unchanged mode only refreshes the posted notification.
        if (foreground != isPlaying) {
            foreground = isPlaying
            view.setForeground(isPlaying)
        } else {
            view.updateNotification()
        }
    }

    interface View {
        fun setLoading(isLoading: Boolean)

        fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean)

        fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?)

        fun setReceiverEnabled(enable: Boolean)

        fun setPosition(position: Long?)

        fun setForeground(foreground: Boolean)

        fun updateNotification()

        fun clearNotification(stopForeground: Boolean)
    }
}
