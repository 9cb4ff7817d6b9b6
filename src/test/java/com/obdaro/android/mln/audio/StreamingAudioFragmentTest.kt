package com.obdaro.android.mln.audio

import android.content.ComponentName
import android.support.design.widget.FloatingActionButton
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.views.StreamingAudioFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Binds AudioService.Connection to the running service, as Android does for a running service. */
internal fun bindTo(service: AudioService): MediaSessionCompat.Token? {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(null))
    var token: MediaSessionCompat.Token? = null
    AudioService.Connection(app).setOnToken { token = it }
    idle()
    return token
}

@RunWith(RobolectricTestRunner::class)
class StreamingAudioFragmentTest {

    @Test
    fun playOnTheStreamPagePlaysTheStationInTheServiceAndPauseStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        val entry = radioEntries(-1, "live")[0]
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        val session = MediaControllerCompat(app, bindTo(service)!!)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = StreamingAudioFragment.newInstance(entry)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val button = (page.view as ViewGroup).getChildAt(0) as FloatingActionButton

        button.performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(AudioService::class.java.name, started.component!!.className)
        service.onStartCommand(started, 0, 1)
        idle()

        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        assertEquals("live", session.metadata.description.title)
        assertEquals("live", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(R.drawable.ic_streaming_audio_pause, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        assertEquals(R.drawable.ic_streaming_audio_play_arrow, shadowOf(button.drawable).createdFromResId)
    }
}
