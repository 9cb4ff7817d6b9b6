package com.obdaro.android.mln.audio

import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.Window
import android.widget.TextView
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.SlotConfiguration
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/** A screen that turns the dashboard on in its content frame, as the front page and category viewer do. */
class AudioHostActivity : AudioEnabledActivity() {
    override fun getAudioFrameId(): Int? = android.R.id.content
    override fun getSlotConfigurationForContext(adConfiguration: AdConfiguration?): SlotConfiguration? = null
    override fun getCategoryId() = "5"
    override fun getSubcategoryId() = "501"
    override fun getCategoryName(): String? = null
    override fun getSubcategoryName(): String? = null
}

@RunWith(RobolectricTestRunner::class)
class AudioDashboardTest {

    @After
    fun unload() = MobileLocalNews.unload()

    @Test
    fun theDashboardShowsWhileASessionRunsControlsItAndBackClosesItFirst() {
        MobileLocalNews.setLoaded()
        val withoutSession = Robolectric.buildActivity(AudioHostActivity::class.java).setup().get()
        idle()
        assertNull(withoutSession.supportFragmentManager.findFragmentById(android.R.id.content))

        val service = Robolectric.buildService(AudioService::class.java).create().get()
        AudioService.play(service, radioEntries(-1, "live")[0])
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService, 0, 1)
        val session = MediaControllerCompat(service, bindTo(service)!!)
        val activity = Robolectric.buildActivity(AudioHostActivity::class.java).setup().get()
        idle()
        val dashboard = activity.supportFragmentManager.findFragmentById(android.R.id.content) as AudioDashboardFragment
        assertFalse(dashboard.isDashVisible)

        val menu = RoboMenu(activity)
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == activity.getString(R.string.audio_dashboard) }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        idle(500)
        assertTrue(dashboard.isDashVisible)
        assertEquals("live", dashboard.view!!.findViewById<TextView>(R.id.dash_title).text.toString())

        dashboard.view!!.findViewById<View>(R.id.playButton).performClick()
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)

        activity.onBackPressed()
        idle(500)
        assertFalse(dashboard.isDashVisible)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
