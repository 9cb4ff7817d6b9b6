/*
 * Robolectric tests of the sample app's front page, reached the way a launch reaches it:
 * AppLoadingActivity loads the app and starts HomeScreenActivity. One stub server serves the whole
 * class. Its settings, box-ad and app-open handlers read static switches, so a test changes what
 * is served by setting otherSettings, appOpenFails or editSettings before calling startFrontPage.
 * tearDown resets those switches and unloads the app. startFrontPage, started, waitFor and idle
 * form the shared path: unload, launch the loader, wait until loaded, then build the front page
 * from the intent the loader started.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.mln.views.BottomBannerBehavior;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import okhttp3.OkHttpClient;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The front page of the sample app, loaded from the stubs' server the way the app loads it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {
    /**
     * The settings response is read from this path plus ".json" under stubs/data. The two ad paths
     * already carry the extension and are read as they are.
     */
    private static final String SETTINGS = "/mobile-api.publisher.example/100/4000/android/settings";
    private static final String FRONT_BOX = "/ads.publisher.example/adagogo/100/mobile_front_box.json";
    private static final String APP_OPEN = "/ads.publisher.example/adagogo/100/mobile_open.json";
    private static StubServer server;
    /** Serves settings that hide the widget and ask for the grid style, and no box ad. */
    private static volatile boolean otherSettings;
    /**
     * When true, the app-open handler answers 500 but still sends the normal body.
     */
    private static volatile boolean appOpenFails;
    /**
     * Applied last, after any otherSettings replacements. It is volatile so that a change made on
     * the test thread is seen by the handlers on whatever thread runs them.
     */
    private static volatile UnaryOperator<String> editSettings = UnaryOperator.identity();
    /**
     * Counts requests for both the box ad and the app-open ad. Only fillOptionNone resets it.
     */
    private static final AtomicInteger nativeRequests = new AtomicInteger();

    /** Before the application is created: it reads mln.server when it builds its HTTP client. */
    @BeforeClass
    public static void startServer() {
        server = SampleApp.startServer();
        // With otherSettings off and the identity editor, the file is served unchanged. With
        // otherSettings on, every quoted "false" becomes "true" and every quoted "default" becomes
        // "grid" before editSettings runs.
        server.register(SETTINGS, ex -> StubServer.send(ex, 200, "application/json", editSettings.apply(!otherSettings
                ? new String(read(SETTINGS + ".json"), StandardCharsets.UTF_8)
                : new String(read(SETTINGS + ".json"), StandardCharsets.UTF_8).replace("\"false\"", "\"true\"")
                .replace("\"default\"", "\"grid\"")).getBytes(StandardCharsets.UTF_8)));
        // When otherSettings is on, the box ad answers 404 but still sends its body. The request
        // is counted either way.
        server.register(FRONT_BOX, ex -> {
            nativeRequests.incrementAndGet();
            StubServer.send(ex, otherSettings ? 404 : 200, "application/json", read(FRONT_BOX));
        });
        server.register(APP_OPEN, ex -> {
            nativeRequests.incrementAndGet();
            StubServer.send(ex, appOpenFails ? 500 : 200, "application/json", read(APP_OPEN));
        });
    }

    @AfterClass
    public static void stopServer() {
        SampleApp.stopServer(server);
    }

    /**
     * Resets the switches so the next test is served the defaults, then unloads the app.
     */
    @After
    public void tearDown() {
        otherSettings = false;
        appOpenFails = false;
        editSettings = UnaryOperator.identity();
        MobileLocalNews.unload();
    }

    @Test
    public void frontPageShowsCategoriesWeatherAndBoxAd() {
        HomeScreenActivity activity = startFrontPage();
        RecyclerView categories = activity.findViewById(R.id.home_categories);
        // Waits up to ten seconds for six category rows and a visible weather widget.
        waitFor(() -> categories.getChildCount() == 6 && visible(activity, R.id.home_weather_widget));
        // The default style gives a one-span grid; the grid style in the next test gives two
        // spans.
        assertEquals(1, ((GridLayoutManager) categories.getLayoutManager()).getSpanCount());
        assertEquals("News", ((TextView) categories.getChildAt(0).findViewById(R.id.home_category_name)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.home_weather_location)).getText().toString().isEmpty());
        assertTrue(((ViewGroup) activity.findViewById(R.id.home_weather_forecast)).getChildCount() > 0);
        assertTrue(visible(activity, R.id.home_box_ad));
        // The bottom banner moves out of the box ad's way.
        assertFalse(BottomBannerBehavior.getBehavior(activity.getBannerAd()).isBannerVisible());
        // So does one built without a context, once it watches the page.
        BottomBannerBehavior watching = new BottomBannerBehavior();
        View root = activity.getWindow().getDecorView();
        // Dispatching a global layout by hand lets the new behaviour check the page without
        // waiting for a real layout pass.
        watching.watchForDodgeView(root);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(watching.isBannerVisible());
        // The first event in the session's recent events is the front-page view.
        assertEquals("front_page_view", MLNSession.getExistingInstance(activity).getRecentEvents().get(0).getName());

        categories.getChildAt(1).performClick();
        // Intents have no value equality, so the test compares the toString of their extras. Each
        // started() call takes the next intent started by the activity.
        assertEquals(ViewCategoryActivity.newIntent(activity, new MlnNavUri("2")).getExtras().toString(),
                started(activity, ViewCategoryActivity.class).getExtras().toString());
        activity.findViewById(R.id.home_weather_widget).performClick();
        assertEquals(ViewCategoryActivity.newIntent(activity, new MlnJumpUri(SubcategoryType.WEATHER)).getExtras().toString(),
                started(activity, ViewCategoryActivity.class).getExtras().toString());
        activity.findViewById(R.id.home_box_ad).performClick();
        assertEquals("https://www.publisher.example/sponsor/mobile_front_box", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsHideTheWidgetAndPickTheStyleAndMissingBoxAdHides() {
        // Settings with "false" turned to "true" and the style turned to "grid", plus a 404 for
        // the box ad. One extra second of looper time lets the failed box request reach the page.
        otherSettings = true;
        HomeScreenActivity activity = startFrontPage();
        RecyclerView categories = activity.findViewById(R.id.home_categories);
        waitFor(() -> categories.getChildCount() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ((GridLayoutManager) categories.getLayoutManager()).getSpanCount());
        assertFalse(visible(activity, R.id.home_weather_widget));
        assertFalse(visible(activity, R.id.home_box_ad));
    }

    @Test
    public void theBannerShowsOnlyWhenTheFooterIsBackfilled() {
        HomeScreenActivity activity = startFrontPage();
        // Waits until the banner container exists and holds one child, which must be a
        // PublisherAdView.
        waitFor(() -> activity.getBannerAd() != null && ((ViewGroup) activity.getBannerAd()).getChildCount() == 1);
        assertTrue(((ViewGroup) activity.getBannerAd()).getChildAt(0) instanceof PublisherAdView);

        // The regex keeps the ENABLE_FOOTER_BACKFILL key and its spacing in group 1 and changes
        // only its value from "true" to "false". The banner is then null and the banner_ad
        // container stays empty.
        editSettings = settings -> settings.replaceAll("(\"ENABLE_FOOTER_BACKFILL\",\\s*\"value\": )\"true\"", "$1\"false\"");
        HomeScreenActivity unfilled = startFrontPage();
        assertNull(unfilled.getBannerAd());
        assertEquals(0, ((ViewGroup) unfilled.findViewById(R.id.banner_ad)).getChildCount());
    }

    @Test
    public void fillOptionNoneAsksForNoNativeAdAndShowsNoBoxAd() {
        // replaceFirst inserts the fill-option entry as the first element of the first JSON array
        // in the settings. With the counter reset just before, a count of 0 shows neither the box
        // ad nor the app-open ad was requested.
        editSettings = settings -> settings.replaceFirst("\\[", "[{\"name\": \"AD_NETWORK_FILL_OPTION\", \"value\": \"NONE\"},");
        nativeRequests.set(0);
        HomeScreenActivity activity = startFrontPage();
        RecyclerView categories = activity.findViewById(R.id.home_categories);
        waitFor(() -> categories.getChildCount() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(visible(activity, R.id.home_box_ad));
        assertEquals(0, nativeRequests.get());
    }

    @Test
    public void theAppOpenAdShowsOverTheFrontPageAndOpensItsLink() {
        HomeScreenActivity activity = startFrontPage();
        // The app-open ad is looked for in the latest dialog by its content description. Clicking
        // it must dismiss the dialog and open its link.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> ad = appOpenAd(dialog);
        assertEquals(1, ad.size());
        ad.get(0).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("https://www.publisher.example/sponsor/mobile_open", shadowOf(activity).getNextStartedActivity().getDataString());

        // A second launch with a 500 response leaves no such view in the latest dialog.
        appOpenFails = true;
        startFrontPage();
        assertTrue(appOpenAd(ShadowDialog.getLatestDialog()).isEmpty());
    }

    @Test
    public void theTestersFillOptionNoneGivesAFrontPageWithoutAdsAfterAReload() {
        startFrontPage();
        // Opens the tester settings, taps the fill-option preference and picks the first entry of
        // the list dialog, "No ads".
        SettingsActivity developer = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.settingsIntent(RuntimeEnvironment.getApplication(), SettingsActivity.SettingType.TEST_APP)).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) developer.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        fragment.findPreference(AdNetworkFillOption.PREF_FILL_OPTION).performClick();
        idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("No ads", options.getAdapter().getItem(0).toString());
        shadowOf(options).performItemClick(0);
        idle();

        // startFrontPage unloads the app, yet the next front page has neither a box ad nor a
        // banner. So the picked option outlives the reload.
        HomeScreenActivity activity = startFrontPage();
        RecyclerView categories = activity.findViewById(R.id.home_categories);
        waitFor(() -> categories.getChildCount() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(visible(activity, R.id.home_box_ad));
        assertNull(activity.getBannerAd());
    }

    @Test
    public void pushMessageShowsAndOpens() {
        HomeScreenActivity activity = startFrontPage();
        // Feeds a push message straight to the push module. The page shows the title and body
        // joined by a newline, and tapping it opens a ViewCategoryActivity.
        MobileLocalNews.getPushModule().onPushMessage(new PushMessage(PushType.NEWS, "Storm", "Roads closed",
                new MlnJumpUri(SubcategoryType.PUSH), 0));
        waitFor(() -> visible(activity, R.id.home_push_message));
        TextView message = activity.findViewById(R.id.home_push_message);
        assertEquals("Storm\nRoads closed", message.getText().toString());
        message.performClick();
        assertNotNull(started(activity, ViewCategoryActivity.class));
    }

    @Test
    public void menuOffersSettingsAlertsAndTesterItemsInTestBuilds() {
        HomeScreenActivity activity = startFrontPage();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_alert_id) != null);
        // reload_app is present exactly when BuildConfig.TEST_MODE is set, and invert_tint_color
        // is never in the menu.
        assertEquals(BuildConfig.TEST_MODE, toolbar.getMenu().findItem(R.id.reload_app) != null);
        assertEquals(null, toolbar.getMenu().findItem(R.id.invert_tint_color));

        shadowOf(activity).clickMenuItem(R.id.menu_setting_id);
        assertEquals(SettingsActivity.getLaunchIntent(activity, false).getExtras().toString(),
                started(activity, SettingsActivity.class).getExtras().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_alert_id);
        assertEquals(ViewCategoryActivity.newIntent(activity, new MlnJumpUri(SubcategoryType.PUSH)).getExtras().toString(),
                started(activity, ViewCategoryActivity.class).getExtras().toString());
    }

    @Test
    public void testerItemsReloadAndSetTheTint() {
        HomeScreenActivity activity = startFrontPage();
        boolean hidden = AdvancedSettingsFragment.shouldShowHiddenContent(MobileLocalNews.getSharedPreferences(activity));
        // Toggling hidden content flips the stored preference and then reloads the app.
        shadowOf(activity).clickMenuItem(R.id.toggle_hidden_content);
        assertEquals(!hidden, AdvancedSettingsFragment.shouldShowHiddenContent(MobileLocalNews.getSharedPreferences(activity)));
        assertReloads(activity);

        // Each reload finishes the activity, so a new front page is started before the next menu
        // item is tried.
        activity = startFrontPage();
        shadowOf(activity).clickMenuItem(R.id.reload_app);
        assertReloads(activity);

        activity = startFrontPage();
        shadowOf(activity).clickMenuItem(R.id.developer_settings);
        assertEquals(SettingsActivity.settingsIntent(activity, SettingsActivity.SettingType.TEST_APP).getExtras().toString(),
                started(activity, SettingsActivity.class).getExtras().toString());

        shadowOf(activity).clickMenuItem(R.id.set_tint_color);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Picking a colour stores it as the tint, finishes the page and starts a new
        // HomeScreenActivity.
        activity.onColorSelected(0xFF2E7D32);
        assertEquals(0xFF2E7D32, AppColorUtils.tintColor());
        assertTrue(activity.isFinishing());
        assertNotNull(started(activity, HomeScreenActivity.class));
    }

    @Test
    public void testerLogsInAndPicksAnApp() {
        HomeScreenActivity activity = startFrontPage();
        shadowOf(activity).clickMenuItem(R.id.set_app_id);
        idle();
        // The app-selection fragment is found by its tag, built from HomeScreenActivity.TAG.
        View search = activity.getSupportFragmentManager().findFragmentByTag(HomeScreenActivity.TAG + ".FRAGMENT_TAG_APP_SELECTION").getView();
        TextView message = search.findViewById(R.id.app_selection_message);
        ((TextView) search.findViewById(R.id.app_selection_user)).setText("tester");
        ((TextView) search.findViewById(R.id.app_selection_password)).setText("wrong");
        search.findViewById(R.id.app_selection_login).performClick();
        // A wrong password must produce the wrong-login message.
        waitFor(() -> message.getText().toString().equals(activity.getString(R.string.app_selection_wrong_login)));

        ((TextView) search.findViewById(R.id.app_selection_password)).setText("test-pass");
        search.findViewById(R.id.app_selection_login).performClick();
        ListView apps = search.findViewById(R.id.app_selection_list);
        // The right password lists three apps and caches the user name. The filter "Radio" then
        // narrows the list to one; picking it sets app id "200" and reloads.
        waitFor(() -> apps.getAdapter().getCount() == 3);
        assertEquals("tester", TesterLoginActivity.getCachedUser(MobileLocalNews.getSharedPreferences(activity)).orNull());
        ((TextView) search.findViewById(R.id.app_selection_filter)).setText("Radio");
        waitFor(() -> apps.getAdapter().getCount() == 1);
        shadowOf(apps).performItemClick(0);
        assertEquals("200", MobileLocalNews.getAppId());
        assertReloads(activity);
    }

    @Test
    public void loginFailsForUnknownTesterAndUnreachableService() {
        // An unknown tester fails with LoginException. A client whose interceptor always throws
        // fails with that IOException.
        assertLoginFails(new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService()), AppListLoginInteractor.LoginException.class);
        assertLoginFails(new AppListLoginInteractor.Impl(new OkNetwork(new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build())), IOException.class);
    }

    @Test
    public void backPopsPlatformFragmentsThenTheSearchThenLeaves() {
        HomeScreenActivity activity = startFrontPage();
        activity.getFragmentManager().beginTransaction().add(new android.app.Fragment(), "x").addToBackStack(null).commit();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(activity).clickMenuItem(R.id.set_app_id);
        idle();
        activity.onBackPressed();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("x"));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.set_app_id);
        idle();
        // After removeSearch the support back stack is empty, so this back press finishes the
        // activity.
        activity.removeSearch();
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so a login that succeeds
     * is not swallowed by the catch. The error is expected as the cause of the RuntimeException
     * thrown by the blocking call.
     */
    private static void assertLoginFails(AppListLoginInteractor login, Class<?> error) {
        try {
            login.login("nobody", "test-pass").toBlocking().single();
            fail("logged in");
        } catch (RuntimeException e) {
            assertEquals(error, e.getCause().getClass());
        }
    }

    /**
     * The activity must be finishing and must have started a loader whose extras match a loader
     * intent wrapping this page's own intent.
     */
    private static void assertReloads(HomeScreenActivity activity) {
        assertTrue(activity.isFinishing());
        Intent loading = started(activity, AppLoadingActivity.class);
        assertEquals(AppLoadingActivity.newIntent(activity, activity.getIntent()).getExtras().toString(), loading.getExtras().toString());
    }

    /** Loads the sample app through the launcher, as a start does, and opens the front page it hands on to. */
    private static HomeScreenActivity startFrontPage() {
        // Unloading first means every call does a full load through the loader, using whatever the
        // handlers serve at that moment.
        MobileLocalNews.unload();
        Intent front = HomeScreenActivity.newIntent(RuntimeEnvironment.getApplication());
        AppLoadingActivity loading = Robolectric.buildActivity(AppLoadingActivity.class,
                AppLoadingActivity.newIntent(RuntimeEnvironment.getApplication(), front)).setup().get();
        waitFor(MobileLocalNews::isLoaded);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class,
                started(loading, HomeScreenActivity.class)).setup().get();
        idle();
        return activity;
    }

    /**
     * getNextStartedActivity takes intents off the queue, so successive calls see successive
     * starts. It fails when none is left or the class differs.
     */
    private static Intent started(android.app.Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<View> appOpenAd(Dialog dialog) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose content description contains "mobile_open-1" anywhere under the
        // dialog's decor view.
        dialog.getWindow().getDecorView().findViewsWithText(found, "mobile_open-1", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false. A missing id throws.
     */
    private static boolean visible(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Paths are resolved under stubs/data relative to the working directory. A read failure
     * becomes an AssertionError, so the server-handler lambdas can call this without declaring
     * IOException.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get("stubs/data" + path));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Each round here is one 50 ms idle and a 20 ms sleep, lighter than the stream test's settle.
     * The condition is checked first, and the limit is ten seconds of wall-clock time.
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
