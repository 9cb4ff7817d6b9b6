/*
 * Checks the audio stream page built by SubcategoryFragmentFactory. Its floating button sends a
 * play command to AudioService; once that command runs, the session plays the station, the
 * metadata and foreground notification carry the subcategory's name, and the button shows pause. A
 * second click pauses. Helpers here connect tests to a service built by Robolectric: bindTo
 * registers the service's binder so AudioService.Connection receives the session token, and
 * playCommand reads the started-service intents Robolectric recorded.
 */
package com.obdaro.android.mln.audio

import android.content.ComponentName
import android.support.design.widget.FloatingActionButton
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.SubcategoryFragmentFactory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Binds AudioService.Connection to the running service, as Android does for a running service. */
internal fun bindTo(service: AudioService): MediaSessionCompat.Token? {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric delivers a binding only for a component registered this way; onBind(null)
    // supplies the binder the connection receives.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(null))
    var token: MediaSessionCompat.Token? = null
    // The token arrives through the callback once the looper runs, so idle comes before the
    // return; null means no token arrived.
    AudioService.Connection(app).setOnToken { token = it }
    idle()
    return token
}

/** The last play command started on AudioService (Robolectric lists bindings among started services). */
internal fun playCommand() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .last { it.action != null }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkedSession::class, LinkedController::class, LinkedControls::class])
class StreamingAudioFragmentTest {

    @Test
    fun playOnTheAudioStreamPagePlaysTheStationInTheServiceAndPausePausesIt() {
        val app = RuntimeEnvironment.getApplication()
        // Registers the live stream's duration with the shadow player; the returned entries are
        // not needed.
        radioEntries(3_600_000, "live")
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        val session = MediaControllerCompat(app, bindTo(service)!!)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The Listen subcategory under category 5, added to a plain activity instead of the
        // category viewer.
        val page = SubcategoryFragmentFactory.createSubcategoryView(activity, "5", listenSubcategory())
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // The floating button is the page view's first child.
        val button = (page.view as ViewGroup).getChildAt(0) as FloatingActionButton

        button.performClick()
        val started = playCommand()
        assertEquals(AudioService::class.java.name, started.component!!.className)
        // Robolectric records the start without running it, so the command is handed to the
        // service by hand.
        service.onStartCommand(started, 0, 1)
        idle()

        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        // The title comes from the subcategory's name, not from the entry's title.
        assertEquals("Live Radio", session.metadata.description.title)
        assertEquals("Live Radio", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(R.drawable.ic_streaming_audio_pause, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        assertEquals(R.drawable.ic_streaming_audio_play_arrow, shadowOf(button.drawable).createdFromResId)
    }
}
