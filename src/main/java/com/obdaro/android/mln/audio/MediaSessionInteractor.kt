/*
 * Puts control of a media session behind a small interface: transport commands go out, and
 * metadata, position, state and session death come back through a single Listener. Impl builds a
 * MediaControllerCompat from a session token, forwards each command to its transport controls and
 * turns controller callbacks into Listener calls.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.data.AudioMetadata

/**
 * Controls a media session and reports its metadata, position and state to one listener.
 */
interface MediaSessionInteractor {
    fun connect(listener: Listener)

    fun disconnect()

    fun skipToPrevious()

    fun skipToNext()

    fun seekTo(position: Long)

    fun pause()

    fun play()

    fun stop()

    interface Listener {
        fun onMetaDataChanged(metadata: AudioMetadata?)

        fun onPositionChanged(position: Long)

        fun onStateChanged(state: Int, actions: Long)

        fun onSessionDied()
    }

    /**
     * Over a MediaControllerCompat of the session's token. Connecting reports the current values
     * at once; callbacks arrive on the connecting thread's looper.
     */
    class Impl(context: Context, token: MediaSessionCompat.Token) : MediaSessionInteractor {
        private val controller = MediaControllerCompat(context, token)
        private var listener: Listener? = null

        /**
         * A single callback object is registered and unregistered, so connect and disconnect
         * always act on the same registration.
         */
        private val callback = object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                listener?.onMetaDataChanged(AudioMetadata.from(metadata))
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                publishState(state)
            }

            override fun onSessionDestroyed() {
                listener?.onSessionDied()
            }
        }

        override fun connect(listener: Listener) {
            // Disconnecting first keeps at most one registration, so calling connect twice does
            // not deliver every callback twice.
            disconnect()
            this.listener = listener
            controller.registerCallback(callback)
            // The current values are pushed right after registering, so the listener does not have
            // to wait for the next change to learn the state.
            listener.onMetaDataChanged(AudioMetadata.from(controller.metadata))
            publishState(controller.playbackState)
        }

        override fun disconnect() {
            // Unregistering only while a listener is set pairs each unregister with the
            // registration made in connect, so a second disconnect does nothing.
            if (listener != null) controller.unregisterCallback(callback)
            listener = null
        }

        override fun skipToPrevious() = controller.transportControls.skipToPrevious()

        override fun skipToNext() = controller.transportControls.skipToNext()

        override fun seekTo(position: Long) = controller.transportControls.seekTo(position)

        override fun pause() = controller.transportControls.pause()

        override fun play() = controller.transportControls.play()

        override fun stop() = controller.transportControls.stop()

        private fun publishState(state: PlaybackStateCompat?) {
            val listener = listener ?: return
            // A null state maps to unknown position, STATE_NONE and no actions. Position is sent
            // before state because listeners such as AudioNotificationPresenter render on
            // onStateChanged using the position they stored.
            listener.onPositionChanged(state?.position ?: PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN)
            listener.onStateChanged(state?.state ?: PlaybackStateCompat.STATE_NONE, state?.actions ?: 0L)
        }
    }
}
