package com.obdaro.android.mln.audio

import android.app.Notification
import android.graphics.Color
import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.notification.AudioNotification
import com.obdaro.android.mln.audio.players.MediaPlayerSimplePlayer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioNotificationTest {

    @Test
    fun showsTheTitleWithPreviousPlayNextAndItsButtonsDriveTheSession() {
        val context = RuntimeEnvironment.getApplication()
        val session = SimpleMediaSession(context, MediaPlayerSimplePlayer(context))
        val posted = mutableListOf<Pair<Notification, Boolean?>>()
        val notification = AudioNotification(context, session.mediaSession.sessionToken, Color.BLUE, object : AudioNotification.Listener {
            override fun onForegroundChanged(notification: Notification, foreground: Boolean) {
                posted += notification to foreground
            }

            override fun onUpdateNotification(notification: Notification) {
                posted += notification to null
            }

            override fun onRemoveNotification(stopForeground: Boolean) {}
        })
        session.load(radioEntries(60_000, "one", "two", "three"), 1)
        session.play()
        notification.show()
        idle()

        val (playing, foreground) = posted.last()
        assertEquals(true, foreground)
        assertEquals("two", playing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(AudioService.CHANNEL_ID, playing.channelId)
        assertEquals(listOf("PREVIOUS", "PAUSE", "NEXT"), playing.actions.map { it.title.toString() })

        playing.actions[1].actionIntent.send()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.mediaSession.controller.playbackState.state)
        assertEquals(false to listOf("PREVIOUS", "PLAY", "NEXT"),
                posted.last().let { (n, fg) -> fg to n.actions.map { it.title.toString() } })
    }
}
