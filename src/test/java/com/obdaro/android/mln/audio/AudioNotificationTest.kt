/*
 * Builds an AudioNotification on a SimpleMediaSession and records what its Listener receives: the
 * notification shown, whether it asked for foreground, and its removal. While playing, it checks
 * the title, the channel and the PREVIOUS, PAUSE, NEXT actions. It then checks that the pause
 * action's intent pauses the session and drops foreground, and that the delete intent removes the
 * notification.
 */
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkedSession::class, LinkedController::class, LinkedControls::class])
class AudioNotificationTest {
    /**
     * Last notification handed to the listener: null before the first one and again after removal.
     */
    private var shown: Notification? = null
    private var inForeground: Boolean? = null
    /**
     * Action titles in order; throws while nothing is shown.
     */
    private val actions get() = shown!!.actions.map { it.title.toString() }

    @Test
    fun showsTheTitleWithPreviousPlayNextAndItsButtonsDriveTheSession() {
        val context = RuntimeEnvironment.getApplication()
        val session = SimpleMediaSession(context, MediaPlayerSimplePlayer(context))
        val notification = AudioNotification(context, session.mediaSession.sessionToken, Color.BLUE, object : AudioNotification.Listener {
            override fun onForegroundChanged(notification: Notification, foreground: Boolean) {
                shown = notification
                inForeground = foreground
            }

            override fun onUpdateNotification(notification: Notification) {
                shown = notification
            }

            override fun onRemoveNotification(stopForeground: Boolean) {
                shown = null
            }
        })
        // Start index 1 picks the second of the three entries, so the title is two.
        session.load(radioEntries(60_000, "one", "two", "three"), 1)
        session.play()
        notification.show()
        idle()

        assertEquals(true, inForeground)
        assertEquals("two", shown!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(AudioService.CHANNEL_ID, shown!!.channelId)
        assertEquals(listOf("PREVIOUS", "PAUSE", "NEXT"), actions)

        // Index 1 is the middle action, which is PAUSE while playing.
        shown!!.actions[1].actionIntent.send()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.mediaSession.controller.playbackState.state)
        // Pausing drops foreground while the notification stays, now offering PLAY in the middle.
        assertEquals(false, inForeground)
        assertEquals(listOf("PREVIOUS", "PLAY", "NEXT"), actions)

        shown!!.deleteIntent.send()
        idle()
        assertNull(shown)
    }
}
