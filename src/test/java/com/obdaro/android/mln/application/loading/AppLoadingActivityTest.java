/*
 * Runs AppLoadingActivity against the stub server and checks what a finished load leaves behind
 * (content, ad, weather and push modules) and that the forwarded intent is started. A second test
 * loads with a wrong app id, expects the error and retry view, then fixes the id and retries in
 * the same activity. awaitLoading is public and static so that other tests can pump a loading
 * activity until it is done.
 */
package com.obdaro.android.mln.application.loading;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.MobileLocalNews;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLoadingActivityTest {
    /**
     * One server for the whole class, started before the application builds its HTTP client.
     */
    private static StubServer server;

    /** Before the application is created: it reads mln.server when it builds its HTTP client. */
    @BeforeClass
    public static void startServer() {
        server = SampleApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SampleApp.stopServer(server);
    }

    @Test
    public void loadsTheSampleAppThenStartsTheForwardedIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = SettingsActivity.getLaunchIntent(app, false);
        // newIntent wraps the intent to start once loading succeeds.
        AppLoadingActivity activity = Robolectric.buildActivity(AppLoadingActivity.class, AppLoadingActivity.newIntent(app, next)).setup().get();

        awaitLoading(activity);

        assertTrue(MobileLocalNews.isLoaded());
        assertFalse(MobileLocalNews.getContentRetriever().getCategories().isEmpty());
        assertNotNull(MobileLocalNews.getAdModule());
        assertNotNull(MobileLocalNews.getWeatherModule().getRadarProvider());
        assertTrue(MobileLocalNews.getPushModule().doesAppSupportPush());
        assertEquals(next.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        // Elapsed time must not be negative.
        assertTrue(AppLoadingActivity.getElapsedMs() >= 0);
    }

    @Test
    public void aWrongAppIdShowsTheErrorAndRetryLoadsTheFrontPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Loading with the app id "999" must fail.
        MobileLocalNews.getInstance(app).setAppId("999");
        // No forwarded intent is given, so after a successful retry the home screen is started
        // instead.
        AppLoadingActivity activity = Robolectric.buildActivity(AppLoadingActivity.class).setup().get();

        awaitLoading(activity);

        View retry = activity.findViewById(R.id.loading_retry);
        assertTrue(retry.isShown());
        assertEquals(app.getString(R.string.loading_failed), ((TextView) activity.findViewById(R.id.loading_message)).getText().toString());
        assertFalse(MobileLocalNews.isLoaded());

        // The app id goes back to "100" before retrying; retry reuses this same activity.
        MobileLocalNews.getInstance(app).setAppId("100");
        retry.performClick();
        awaitLoading(activity);

        assertTrue(MobileLocalNews.isLoaded());
        assertFalse(retry.isShown());
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the main looper until loading has failed or finished. */
    public static void awaitLoading(AppLoadingActivity activity) throws InterruptedException {
        // Deadline of 30 s; on timeout the loop just stops, and the caller's assertions report the
        // failure. The do-while always runs at least one round, even if the progress view is
        // already hidden.
        long end = System.currentTimeMillis() + 30_000;
        View progress = activity.findViewById(R.id.loading_progress);
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.isShown() && !activity.isFinishing() && System.currentTimeMillis() < end);
    }
}
