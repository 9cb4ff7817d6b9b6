/*
 * Wraps a SimplePlayer in a MediaSessionCompat: it holds a playlist, the current index and the
 * state the user asked for, and it publishes metadata and playback state to the session. Commands
 * from the app or from the session Callback go through supportsAction, which checks them against
 * the actions in the last published sessionState. That means every change must end with
 * updateSessionState, or later commands are judged against stale actions. Player events come back
 * through onPlayerStateChanged. While playing, a one-second main-thread ticker keeps republishing
 * the position. release must be the last call.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.players.SimplePlayer
import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.impl.MediaItem

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * Registers itself as the player's listener at construction, so the player must not be shared with
 * another listener.
 */
class SimpleMediaSession(context: Context, private val player: SimplePlayer) : SimplePlayer.Listener {
    companion object {
        /**
         * Metadata key for the entry's location URL, namespaced by the class's canonical name so
         * it cannot clash with the standard METADATA_KEY_ constants.
         */
        @JvmStatic
        val METADATA_AUDIO_NAV_URL = SimpleMediaSession::class.java.canonicalName + ".METADATA_AUDIO_NAV_URL"
    }

    /**
     * Read through the WeakRef delegate; recordAudioPlayedMetric skips recording when this yields
     * null.
     */
    private val contextRef by WeakRef(context)
    /**
     * Made active at once and handles transport controls and media buttons, which all arrive
     * through Callback.
     */
    val mediaSession = MediaSessionCompat(context, javaClass.simpleName).apply {
        isActive = true
        setCallback(Callback(this@SimpleMediaSession))
        setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS)
    }
    /**
     * What the user requested, kept apart from player.state; getAvailableActions derives the
     * allowed commands from this value alone.
     */
    var userState = UserState.IDLE
        private set
    /**
     * Passed to player.load when playback starts from STOPPED; updateSessionState sets it to true
     * once the player reports a known position, and a new entry resets it to false.
     */
    private var attemptResume = false
    private var playlist = mutableListOf<PlayableAudioEntry>()
    /**
     * -1 means no entry is selected; while the playlist is non-empty, this is expected to be a
     * valid index.
     */
    private var playIndex = -1
    /**
     * The last metadata sent to the session, kept so updateMetadata can skip pushes that change
     * nothing.
     */
    private var metadata = MediaMetadataCompat.Builder().build()
    /**
     * Starts with no actions set, so before the first load every public command fails
     * supportsAction and is only logged.
     */
    private var sessionState = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build()
    private var positionUpdateSub: Subscription? = null
    private var lastAudioEventUrl: String? = null

    init {
        player.setListener(this)
    }

    /**
     * Loads a list of audio entries into the media session and optionally specifies a starting position
     * @param entries Playlist of audio entries for the playlist
     * @param startIndex The index to start playing at
     * @throws IllegalArgumentException if the index is outside the bounds of entries
     */
    fun load(entries: List<PlayableAudioEntry>, startIndex: Int = 0) {
        Timber.v("Loading player with startIndex = $startIndex : $entries")
        // An empty list is allowed with any startIndex; for example, entries of size 3 with
        // startIndex 3 fails here with IllegalArgumentException.
        require(entries.isEmpty() || startIndex in 0 until entries.size) { "Invalid playlist starting index $startIndex (playlist size = ${entries.size})" }
        attemptResume = false
        playlist.clear()
        playlist.addAll(entries)

        if (playlist.isEmpty()) {
            setIdle()
        } else {
            // Coming from IDLE this only marks the session STOPPED; the audio URL is loaded later
            // by playPlayer.
            setActiveEntry(startIndex)
        }
    }

    fun pause() {
        if (supportsAction(PlaybackStateCompat.ACTION_PAUSE)) {
            pausePlayer()
        } else {
            log("Unsupported action request to pause")
        }
    }

    fun play() {
        if (supportsAction(PlaybackStateCompat.ACTION_PLAY)) {
            playPlayer()
        } else {
            log("Unsupported action request to play")
        }
    }

    /**
     * Acts on userState, not player.state, so a player still buffering after play() counts as
     * playing and gets paused.
     */
    fun playPause() {
        if (!supportsAction(PlaybackStateCompat.ACTION_PLAY_PAUSE)) {
            log("Unsupported action request to playPause")
        } else if (userState == UserState.PLAYING) {
            pausePlayer()
        } else {
            playPlayer()
        }
    }

    fun seek(position: Long) {
        if (supportsAction(PlaybackStateCompat.ACTION_SEEK_TO)) {
            seekPlayer(position)
        } else {
            log("Unsupported action request to seek to $position")
        }
    }

    /**
     * The target index is never checked here; skipNext and skipPrevious are only advertised when
     * that index exists. For example, with 3 entries at index 2, ACTION_SKIP_TO_NEXT is absent and
     * skip(true) only logs.
     */
    fun skip(next: Boolean = true) {
        val action: Long
        val index: Int
        if (next) {
            action = PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            index = playIndex + 1
        } else {
            action = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            index = playIndex - 1
        }

        if (supportsAction(action)) {
            setActiveEntry(index)
        } else {
            log("Unsupported action request to skip to $index, playlist size = ${playlist.size}")
        }
    }

    fun stop() {
        if (supportsAction(PlaybackStateCompat.ACTION_STOP)) {
            stopPlayer()
        } else {
            log("Unsupported action request to stop")
        }
    }

    /**
     * Stopping the ticker first keeps further updates from reaching the released session.
     */
    fun release() {
        stopPositionUpdates()
        mediaSession.isActive = false
        player.release()
        mediaSession.release()
    }

    /**
     * A finished track advances when a next entry is advertised; otherwise it stops if ACTION_STOP
     * is available. The state is republished afterwards either way.
     */
    override fun onPlayerStateChanged(state: SimplePlayer.State) {
        if (state == SimplePlayer.State.ENDED) {
            if (supportsAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) {
                skip(true)
            } else {
                stop()
            }
        }
        updateSessionState()

    }

    /**
     * True only if every bit of action is in the published actions.
     */
    private fun supportsAction(action: Long): Boolean = (sessionState.actions and action) == action

    /**
     * Places the session in idle state
     */
    private fun setIdle() {
        Timber.v("Setting session as idle")
        userState = UserState.IDLE
        // playIndex is cleared after the player stops and before the two updates, so
        // getAvailableActions sees no entry and offers nothing.
        player.stop()
        playIndex = -1
        updateMetadata()
        updateSessionState()
    }

    /**
     * Sets the playlist entry that is to be played
     * @param index The index to set the player data source to
     * @throws IllegalStateException if the index is outside bounds
     */
    private fun setActiveEntry(index: Int) {
        Timber.v("Setting active Entry to $index (${playlist.size})")
        // Throws IllegalStateException rather than IllegalArgumentException, because callers are
        // expected to have checked bounds through require or the advertised skip actions.
        if (playlist.isEmpty() || index < 0 || index >= playlist.size) {
            throw IllegalStateException("Unable to set active entry outside playlist bounds (index=$index, size=${playlist.size}")
        }
        attemptResume = false
        playIndex = index
        // When the user was playing or paused, the new URL is loaded into the player right away;
        // otherwise loading waits for playPlayer.
        when (userState) {
            UserState.STOPPED, UserState.IDLE -> userState = UserState.STOPPED
            UserState.PAUSED, UserState.PLAYING -> player.load(playlist[playIndex].audioUrl, attemptResume)
        }
        updateMetadata()
        updateSessionState()
    }

    /**
     * The public wrappers only reach this through the advertised actions, and ACTION_PAUSE is
     * advertised only in PLAYING, so the throw guards against direct misuse.
     */
    private fun pausePlayer() {
        if (userState != UserState.PLAYING) {
            throw IllegalStateException("Unable to pause a player that is not running")
        }

        userState = UserState.PAUSED
        player.pause()

        updateSessionState()
    }

    private fun playPlayer() {
        Timber.v("Playing player")
        if (userState == UserState.IDLE || userState == UserState.PLAYING) {
            throw IllegalStateException("Unable to pause the session when the user state is $userState")
        }

        // Only a STOPPED session needs the source loaded again; a PAUSED one resumes the source
        // the player already holds.
        if (userState == UserState.STOPPED) {
            player.load(playlist[playIndex].audioUrl, attemptResume)
        }

        userState = UserState.PLAYING

        player.play()
        updateSessionState()
    }

    private fun seekPlayer(position: Long) {
        Timber.v("seeking player to position $position")
        // Matches getAvailableActions, which offers ACTION_SEEK_TO only when PLAYING or PAUSED and
        // the player is seekable.
        if (userState == UserState.IDLE || userState == UserState.STOPPED || !player.isSeekable) {
            throw IllegalStateException("Unable to seek player user=$userState, seekable=${player.isSeekable}")
        }
        player.seek(position)
        updateSessionState()
    }

    private fun stopPlayer() {
        Timber.v("stopping player")
        if (userState == UserState.IDLE || userState == UserState.STOPPED) {
            throw IllegalStateException("Unable to stop player when userState = $userState")
        }

        player.stop()
        userState = UserState.STOPPED
        updateSessionState()
    }

    private fun updateMetadata() {
        val currentTrack = if (playlist.isNotEmpty()) {
            playlist[playIndex]
        } else {
            null
        }

        // Metadata is rebuilt and pushed only when the track or its duration differs from the one
        // already published.
        if (currentTrack?.audioUrl != metadata.description.mediaId ||
                (currentTrack != null && player.durationMs != metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))) {
            val builder = MediaMetadataCompat.Builder()

            // With no current track the builder stays empty, which clears the session's metadata.
            if (currentTrack != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentTrack.audioUrl)
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, currentTrack.audioUrl)
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentTrack.imageUrl)
                builder.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, currentTrack.author)
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.title)
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentTrack.title)
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentTrack.author)
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.durationMs)
                builder.putString(METADATA_AUDIO_NAV_URL, currentTrack.locationUri.asStringUrl())
            }
            metadata = builder.build()

            Timber.d("setting metadata uri=%s icon=%s title=%s subtitle=%s duration=%s navuri=%s",
                    metadata.description.mediaUri,
                    metadata.description.iconUri,
                    metadata.description.title,
                    metadata.description.subtitle,
                    metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                    metadata.getString(METADATA_AUDIO_NAV_URL))

            mediaSession.setMetadata(metadata)
        }
    }

    private fun updateSessionState() {
        val actions = getAvailableActions()
        val state = getPlaybackStateEvent()
        var position = player.positionMs
        Timber.d("updating session state player=${player.state} state=$state position=$position")

        // The player reports -1 when it has no position. Any other value means playback got far
        // enough that a later reload should try to resume.
        if (position == -1L) {
            position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
        } else {
            attemptResume = true
        }

        // Compares against the previously published state, so the metric is considered only on a
        // transition into playing, not on every tick.
        if (state == PlaybackStateCompat.STATE_PLAYING && state != sessionState.state) {
            recordAudioPlayedMetric()
        }

        // While playing, the position changes between ticks, so the state is republished about
        // once a second.
        if (actions != sessionState.actions || position != sessionState.position || state != sessionState.state) {
            sessionState = PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f)
                .setActions(actions)
                .build()

            mediaSession.setPlaybackState(sessionState)

            // The ticker runs only while playing with a known duration; every other publish stops
            // it.
            if (state == PlaybackStateCompat.STATE_PLAYING && player.durationMs != -1L) {
                startPositionUpdates()
            } else {
                stopPositionUpdates()
            }
        }
    }

    private fun startPositionUpdates() {
        // This is true when there is no subscription or it was unsubscribed, so repeated calls
        // never stack intervals. The ticks run on the main thread, like every other update.
        if (positionUpdateSub?.isUnsubscribed != false) {
            Timber.d("startingPosition updates with duration = ${player.durationMs}")
            // Republishes metadata so a duration that is only known once playback starts reaches
            // the session.
            updateMetadata()
            positionUpdateSub = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe({ updateSessionState() }, { Timber.e(it, "Position update failed") })
        }
    }

    private fun stopPositionUpdates() {
        // Leaves the finished subscription in place; startPositionUpdates treats an unsubscribed
        // one as absent.
        positionUpdateSub?.unsubscribe()
    }

    @PlaybackStateCompat.Actions
    private fun getAvailableActions(): Long {
        var requestedActions = 0L

        val skipNext = if (playIndex < playlist.size - 1) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L
        val skipPrevious = if (playIndex > 0) PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS else 0L
        val seekAction = if (player.isSeekable) PlaybackStateCompat.ACTION_SEEK_TO else 0L

        when (userState) {
            // An idle session offers play only when playIndex points into the playlist; setIdle
            // clears it to -1, so an idle session after an empty load offers nothing.
            UserState.IDLE -> if (playIndex in 0..(playlist.size - 1)) {
                requestedActions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY
            }
            UserState.PLAYING -> requestedActions = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PAUSE or
                    seekAction or
                    skipNext or
                    skipPrevious or
                    PlaybackStateCompat.ACTION_STOP
            UserState.PAUSED -> requestedActions = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    seekAction or
                    skipNext or
                    skipPrevious or
                    PlaybackStateCompat.ACTION_STOP
            // STOPPED offers neither seek nor stop, matching the checks in seekPlayer and
            // stopPlayer.
            UserState.STOPPED -> requestedActions = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    skipNext or
                    skipPrevious
        }
        return requestedActions
    }

    private fun getPlaybackStateEvent() =
        when (player.state) {
            SimplePlayer.State.IDLE -> PlaybackStateCompat.STATE_NONE
            SimplePlayer.State.LOADING -> PlaybackStateCompat.STATE_BUFFERING
            SimplePlayer.State.PAUSED -> PlaybackStateCompat.STATE_PAUSED
            SimplePlayer.State.PLAYING -> PlaybackStateCompat.STATE_PLAYING
            // A finished track is shown as stopped, whether it advances or not.
            SimplePlayer.State.ENDED -> PlaybackStateCompat.STATE_STOPPED
            SimplePlayer.State.ERROR -> PlaybackStateCompat.STATE_ERROR
        }

    fun recordAudioPlayedMetric() {
        val context = contextRef
        val entry = if (playlist.isNotEmpty() && playIndex in 0..(playlist.size - 1)) playlist[playIndex] else null
        // Records at most once per consecutive URL, so pausing and resuming one track, or looping
        // a one-entry playlist, logs a single media-open event.
        if (context != null && entry != null && entry.audioUrl != lastAudioEventUrl) {
            val mlnSession = MLNSession.getExistingInstance(context)
            val eventFactory = mlnSession.getEventFactory()
            val audioEvent = eventFactory.createMediaOpen(entry.categoryName, entry.subCatName, MediaItem.MediaType.AUDIO, entry.audioUrl)
            mlnSession.recordEvent(audioEvent)
            lastAudioEventUrl = entry.audioUrl
        }
    }

    private fun log(msg: String) {

        // Prefixes the warning with user state, player state, index and playlist size to show why
        // supportsAction rejected a command.
        Timber.w("[u=%s,p=%s,i=%s,l=%s] %s", userState, player.state, playIndex, playlist.size, msg)
    }

    enum class UserState {
        IDLE, PLAYING, PAUSED, STOPPED
    }

    /**
     * Holds a strong reference to its session, and each override hands the transport request to
     * the matching public method, so the same action checks apply.
     */
    private class Callback(val session: SimpleMediaSession) : MediaSessionCompat.Callback() {
        override fun onPause() {
            super.onPause()
            Timber.i("Callback is calling pause")
            session.pause()
        }

        override fun onPlay() {
            super.onPlay()
            session.play()
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            session.seek(pos)
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            session.skip(true)
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            session.skip(false)
        }

        override fun onStop() {
            super.onStop()
            session.stop()
        }
    }

}
