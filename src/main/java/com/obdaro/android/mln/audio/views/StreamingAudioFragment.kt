/*
 * Shows one stream's page and reflects whether the shared AudioService is playing that stream.
 * Between onStart and onStop it holds an AudioService.Connection, and each token it hears replaces
 * the MediaSessionInteractor, whose metadata and state callbacks set isCurrent, actions and the
 * button. Pressing the button pauses through the interactor when playing and otherwise starts the
 * service with this entry.
 */
package com.obdaro.android.mln.audio.views

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.tools.data.AppColorUtils

/**
 * The page of an audio stream subcategory: the station's image and one button that plays the
 * stream in AudioService, or pauses it while the service plays it.
 */
class StreamingAudioFragment : Fragment(), MediaSessionInteractor.Listener {
    companion object {
        private val ARG_ENTRY = "${StreamingAudioFragment::class.java.simpleName}.ARG_ENTRY"

        @JvmStatic
        fun newInstance(entry: PlayableAudioEntry) = StreamingAudioFragment().also {
            it.arguments = Bundle().apply { putSerializable(ARG_ENTRY, entry) }
        }
    }

    private lateinit var entry: PlayableAudioEntry
    private var audioView: StreamingAudioView? = null
    private var connection: AudioService.Connection? = null
    private var interactor: MediaSessionInteractor? = null
    /** True while the session's track is this page's stream. */
    private var isCurrent = false
    private var actions = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entry can only come from newInstance's arguments; a fragment created any other way
        // fails here.
        entry = arguments?.getSerializable(ARG_ENTRY) as? PlayableAudioEntry
                ?: throw IllegalStateException("Unable to create the streaming audio page without an entry")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            (inflater.inflate(R.layout.fragment_streaming_audio, container, false) as StreamingAudioView).also { view ->
                audioView = view
                view.setTint(AppColorUtils.tintColor())
                view.setStationImage(entry.imageUrl)
                view.onControlClickListener = { playing ->
                    if (playing) interactor?.pause() else AudioService.play(requireContext(), entry)
                }
                // The button is drawn from the current isCurrent and actions, which matters when
                // the view is recreated while connected.
                updateButton()
            }

    override fun onStart() {
        super.onStart()
        connection = AudioService.Connection(requireContext()).also { it.setOnToken(this::onToken) }
    }

    override fun onStop() {
        super.onStop()
        connection?.release(requireContext())
        connection = null
        // release stops token callbacks, so onToken(null) is called directly to disconnect the
        // interactor and reset the button.
        onToken(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        audioView = null
    }

    private fun onToken(token: MediaSessionCompat.Token?) {
        // The old interactor is disconnected and the flags reset before the new one connects, so
        // no callbacks from the previous session arrive; connect then reports the new session's
        // metadata and state at once.
        interactor?.disconnect()
        interactor = token?.let { MediaSessionInteractor.Impl(requireContext(), it) }
        isCurrent = false
        actions = 0L
        interactor?.connect(this)
        updateButton()
    }

    override fun onMetaDataChanged(metadata: AudioMetadata?) {
        // Matches by audio URL, the same key AudioService uses to decide whether to reload.
        isCurrent = metadata?.url == entry.audioUrl
        updateButton()
    }

    override fun onPositionChanged(position: Long) {}

    override fun onStateChanged(state: Int, actions: Long) {
        this.actions = actions
        updateButton()
    }

    override fun onSessionDied() {
        onToken(null)
    }

    private fun updateButton() {
        // Shows playing only when the session's track is this stream and offers pause; another
        // stream playing leaves this button at play.
        audioView?.setPlaying(isCurrent && actions and PlaybackStateCompat.ACTION_PAUSE != 0L)
    }
}
