/*
 * Checks both ways of switching on device location: the front screen's confirm dialog and the
 * use-device-location preference in settings. After the permission grant, a later category web
 * page must carry the fix's coordinates. Each test opens a screen and hands it the permission
 * result through grantAndLocate, which also feeds the shadow location manager one GPS fix.
 * assertNextWebPageIsLocated then opens the category viewer and reads the last URL its WebView
 * loaded. The detected location is static app state, so tearDown clears it before unloading the
 * sample app and its stub server.
 */
package com.obdaro.android.mln.application.location;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a fresh install, allowing the location (the front page's question or the general settings'
 * switch) asks for the permission, and a grant gives the rest of the run the device's location.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {
    private StubServer server;
    private MobileLocalNews app;
    /**
     * Shadow of the application's LocationManager: tests read its registered listeners to see when
     * the app starts listening, and push fixes through it.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        server = SampleApp.startServer();
        app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        SampleApp.load(true, true);
        // Built from the categories that SampleApp.load has just made available, so it has to come
        // after the load.
        MobileLocalNews.setPushModule(PushModule.create(MobileLocalNews.getContentRetriever().getCategories()));
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // Both providers are enabled so the app can register on each; grantAndLocate waits for two
        // registered listeners.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Static on MobileLocalNews, so it outlives the test's activities; without clearing it,
        // the next test's wait for a non-null detected location would pass at once.
        MobileLocalNews.setDetectedLocation(null);
        SampleApp.unload(server);
    }

    @Test
    public void allowingOnTheFrontPageThenGrantingLocatesTheNextWebPage() {
        HomeScreenActivity front = Robolectric.buildActivity(HomeScreenActivity.class, HomeScreenActivity.newIntent(app)).setup().get();
        // Runs the main looper so the front screen shows its prompt; the latest dialog is then
        // that prompt, and its positive button allows location.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run, so the activity has made its permission request before
        // grantAndLocate reads it.
        idle();
        grantAndLocate(front);
        assertNextWebPageIsLocated();
    }

    @Test
    public void switchingTheSettingOnThenGrantingLocatesTheNextWebPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getLaunchIntent(app, false)).setup().get();
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        general.findPreference(Persistence.KEY_USE_DEVICE_LOCATION).performClick();
        grantAndLocate(settings);
        assertNextWebPageIsLocated();
    }

    /** Grants what the screen asked for, and gives the device a fix once the app listens for one. */
    private void grantAndLocate(Activity activity) {
        // Robolectric records the system permission request instead of showing it, so the request
        // is read back from the activity's shadow and answered here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Granting on the application makes later permission checks agree with the result passed
        // below; answering onRequestPermissionsResult alone would leave the permission denied to
        // those checks.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // The fix is simulated only after the app has registered its listeners, because the shadow
        // delivers a simulated fix only to listeners registered at that moment.
        waitFor(() -> locations.getLocationUpdateListeners().size() == 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(-87.6);
        fix.setAccuracy(10);
        // Dated now on the elapsed-realtime clock, as a fresh device fix would be.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        // The fix reaches MobileLocalNews asynchronously, so the wait runs the main looper until
        // the detected location is set.
        waitFor(() -> MobileLocalNews.getDetectedLocation() != null);
    }

    private void assertNextWebPageIsLocated() {
        // Opened after the grant; its URL must carry the fix from grantAndLocate as lat=41.9 and
        // lon=-87.6 query parameters.
        ViewCategoryActivity page = Robolectric.buildActivity(ViewCategoryActivity.class,
                ViewCategoryActivity.newIntent(app, new MlnNavUri("4", "402"))).setup().get();
        idle();
        WebView web = page.getVisibleFragment().get().getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("?lat=41.9&lon=-87.6&"));
    }

    /**
     * Runs main-looper tasks due within the next 50 ms of shadow time, moving the clock on so
     * delayed posts run too.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls for up to ten seconds of wall time, idling the looper 50 ms and sleeping 20 ms each
     * round so background threads can post results back. A condition that is already true returns
     * without any idling.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
