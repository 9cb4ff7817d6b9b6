/*
 * Tests SimpleMediaSession with a MediaPlayerSimplePlayer over Robolectric's shadow media player,
 * reading results through the session's own controller. It covers which entry load selects, how
 * playback advances and ends, and which transport actions each state offers. The file also holds
 * helpers the other audio tests use: listenSubcategory parses one subcategory from categories-feed
 * JSON, radioEntries registers each url's duration with the shadow player, and idle advances the
 * main looper. Shadow playback moves only with the looper's clock, so steps are followed by idle.
 */
package com.obdaro.android.mln.audio

import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.*
import com.google.gson.Gson
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.players.MediaPlayerSimplePlayer
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.uri.MlnNavUri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The sample app's "Listen" category's audio stream subcategory, as the categories feed gives it. */
internal fun listenSubcategory(): Subcategory = Gson().fromJson("""{"id":"5","name":"Listen","type":1,"subcategories":[{"id":"501",
        "name":"Live Radio","type":"11","supportedDevices":7,"paths":["https://stream.publisher.example/live.mp3"]}]}""",
        Category::class.java).linkSubcategories(true).subcategories[0]

/** Entries of that subcategory; each url (the stream's for "live") plays for durationMs under the shadow player. */
internal fun radioEntries(durationMs: Int, vararg titles: String): List<PlayableAudioEntry> = titles.map {
    val url = "https://stream.publisher.example/$it.mp3"
    // Without registered media info the shadow player knows no duration for this source; the
    // MediaInfo's second argument, 0, is its preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 0))
    // Every entry shares one freshly parsed subcategory and the same 5/501 navigation uri.
    PlayableAudioEntry(url, null, "Streaming", it, listenSubcategory(), MlnNavUri("5", "501"))
}

/**
 * With 0, only tasks already due run; a larger value moves shadow time forward, which is what
 * drives playback and its ticks.
 */
internal fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkedSession::class, LinkedController::class, LinkedControls::class])
class SimpleMediaSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val session = SimpleMediaSession(context, MediaPlayerSimplePlayer(context))
    // A getter, so each read sees the controller's current state and metadata.
    private val controller get() = session.mediaSession.controller
    private val title get() = controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

    // Bitmask check: every bit in offered must be set and none in refused. For example, with
    // offered = previous|next, both bits must be present, and refused = 0 checks nothing.
    private fun assertActions(offered: Long, refused: Long) {
        val actions = controller.playbackState.actions
        assertEquals(offered, actions and offered)
        assertEquals(0L, actions and refused)
    }

    @Test
    fun loadsTheEntryAtTheStartIndexAndRefusesAnIndexPastTheEnd() {
        val entries = radioEntries(3000, "one", "two", "three")
        // Index 1 of three has a neighbour on each side, so both skip actions are offered.
        session.load(entries, 1)
        idle()
        assertEquals("two", title)
        assertEquals(SimpleMediaSession.UserState.STOPPED, session.userState)
        assertActions(ACTION_SKIP_TO_PREVIOUS or ACTION_SKIP_TO_NEXT, 0L)
        try {
            // Valid indices run from 0 to size-1; 3 of 3 entries is one past the end.
            session.load(entries, 3)
            fail("index 3 of 3 entries was accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun playsTheNextEntryAtTrackEndTicksOnTheMainThreadAndStopsAfterTheLast() {
        // Each track lasts 1500 ms of shadow time.
        session.load(radioEntries(1500, "first", "second"), 0)
        var ticks = 0
        controller.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                ticks++
            }
        })
        session.play()
        idle()
        assertEquals(STATE_PLAYING, controller.playbackState.state)
        // Reset after the start, so only the updates that follow playing are counted.
        ticks = 0
        idle(1000)
        // Exactly one playback-state update arrives in the next 1000 ms of shadow time.
        assertEquals(1, ticks)
        idle(1000)
        // At 2000 ms the 1500 ms first track has ended and the second one plays.
        assertEquals("second", title)
        assertEquals(STATE_PLAYING, controller.playbackState.state)
        // By 4000 ms the second track, which started at about 1500 ms, has ended; with no next
        // entry the session stops but keeps the last title.
        idle(2000)
        assertEquals(SimpleMediaSession.UserState.STOPPED, session.userState)
        assertEquals("second", title)
        // One media-open event per url, from the first play of each.
        val opened = MLNSession.getExistingInstance(context).recentEvents.map { it.attributes["media"] }
        assertEquals(1, opened.count { it == "https://stream.publisher.example/first.mp3" })
        assertEquals(1, opened.count { it == "https://stream.publisher.example/second.mp3" })
    }

    @Test
    fun offersTheActionsOfEachStateAndRefusesTheOthers() {
        session.load(radioEntries(5000, "only"), 0)
        idle()
        // Loaded but stopped: only play is offered, and next is refused because there is just one
        // entry.
        assertActions(ACTION_PLAY or ACTION_PLAY_PAUSE, ACTION_PAUSE or ACTION_STOP or ACTION_SEEK_TO or ACTION_SKIP_TO_NEXT)
        session.pause() // refused while stopped
        session.play()
        idle()
        // While playing, pause, stop and seek are offered and play is not.
        assertActions(ACTION_PAUSE or ACTION_STOP or ACTION_SEEK_TO, ACTION_PLAY)
        session.pause()
        idle()
        assertEquals(STATE_PAUSED, controller.playbackState.state)
        assertActions(ACTION_PLAY or ACTION_STOP or ACTION_SEEK_TO, ACTION_PAUSE)
        session.stop()
        idle()
        // Stopping reports STATE_NONE, not STATE_STOPPED.
        assertEquals(STATE_NONE, controller.playbackState.state)
        assertActions(ACTION_PLAY, ACTION_PAUSE or ACTION_SEEK_TO or ACTION_STOP)
        // Neither call changes anything while stopped: the user state stays STOPPED.
        session.pause()
        session.seek(100)
        assertEquals(SimpleMediaSession.UserState.STOPPED, session.userState)
    }
}
