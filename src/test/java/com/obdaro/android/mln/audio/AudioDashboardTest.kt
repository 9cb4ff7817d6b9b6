/*
 * Takes the category viewer's audio dashboard through one session's life. Without a running
 * AudioService session there is no dashboard fragment. With one, the options menu shows the
 * dashboard, its play button pauses the session, its seek bar follows the session's state, and
 * Back hides it before the screen closes. The Linked shadows let this test's MediaControllerCompat
 * and the dashboard hear the service's session. The play command that AudioService.play records is
 * handed to onStartCommand by hand, because Robolectric records started services without running
 * them.
 */
package com.obdaro.android.mln.audio

import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.Window
import android.widget.SeekBar
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.SampleApp
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.mlndata.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkedSession::class, LinkedController::class, LinkedControls::class])
class AudioDashboardTest {
    private val app = RuntimeEnvironment.getApplication() as MobileLocalNews
    /**
     * Started in a field initializer, before loadSampleApp runs; tearDown unloads it together with
     * the sample app.
     */
    private val server = SampleApp.startServer()

    @Before
    fun loadSampleApp() {
        SampleApp.load(true, false)
    }

    @After
    fun tearDown() {
        SampleApp.unload(server)
    }

    /**
     * Category 5, subcategory 501 is the navigation target of radioEntries' entries; idle lets the
     * viewer attach its fragments.
     */
    private fun openListen(): ViewCategoryActivity = Robolectric.buildActivity(ViewCategoryActivity::class.java,
            ViewCategoryActivity.newIntent(app, MlnNavUri("5", "501"))).setup().get().also { idle() }

    /**
     * Null when the viewer added no dashboard fragment.
     */
    private fun ViewCategoryActivity.dashboard() = supportFragmentManager.findFragmentById(R.id.audio_dash_frame) as AudioDashboardFragment?

    @Test
    fun theCategoryViewerShowsTheDashboardWhileASessionRunsItControlsItAndBackClosesItFirst() {
        assertNull(openListen().dashboard())

        val service = Robolectric.buildService(AudioService::class.java).create().get()
        // 3 600 000 ms is an hour of shadow playback, so the entry cannot end during the test.
        AudioService.play(app, radioEntries(3_600_000, "live")[0])
        service.onStartCommand(playCommand(), 0, 1)
        // bindTo returns null when the connection never received a token, so the !! fails here in
        // that case.
        val session = MediaControllerCompat(app, bindTo(service)!!)
        val activity = openListen()
        val dashboard = activity.dashboard()!!
        // With a session running the fragment exists, but it stays hidden until the menu asks for
        // it.
        assertFalse(dashboard.isDashVisible)

        val menu = RoboMenu(activity)
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        // The item is found by its title string; single fails if it is missing or appears twice.
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == activity.getString(R.string.audio_dashboard) }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        // Idles 500 ms of shadow time so the dashboard has finished showing before its visibility
        // is read.
        idle(500)
        assertTrue(dashboard.isDashVisible)
        assertEquals("live", dashboard.view!!.findViewById<TextView>(R.id.dash_title).text.toString())

        dashboard.view!!.findViewById<View>(R.id.playButton).performClick()
        idle()
        // The session was playing, so the same button pauses it.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        // The seek bar follows whether the session can seek: a stopped one can't.
        val seekBar = dashboard.view!!.findViewById<SeekBar>(R.id.dash_seek_bar)
        assertTrue(seekBar.isEnabled)
        session.transportControls.stop()
        idle()
        assertFalse(seekBar.isEnabled)

        // The first Back goes to the dashboard, which hides while the activity stays open; only
        // the second Back finishes the activity.
        activity.onBackPressed()
        idle(500)
        assertFalse(dashboard.isDashVisible)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
