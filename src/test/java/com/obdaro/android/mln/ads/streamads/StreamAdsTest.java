/*
 * Robolectric tests that drive the sample app, served by a local stub server, through the ads in
 * the article stream and through the Nativo landing screen. loadSampleApp gives each test a fresh
 * server and installed content, and tearDown unloads them again. openStream installs an ad module,
 * opens the category screen and scrolls it so that the ad slots are requested. adPositions and ads
 * then read the StreamAdapter to find which rows are ads and what view type each one has. Ad
 * results arrive off the main thread, so settle alternates main-looper idling with real sleeps,
 * and waitFor repeats settle until a condition holds or ten seconds pass.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.ads.networks.nativo.ClickOutLandingFragment;
import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.FacebookAdStreamItemView;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamAdapter;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.uri.MlnNavUri;

import net.nativo.sdk.NativoAdData;
import net.nativo.sdk.NativoSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stream ads of the sample app's article stream and the Nativo landing page. */
@RunWith(RobolectricTestRunner.class)
public class StreamAdsTest {
    /**
     * These are the adapter view types expected for each kind of ad row. ads() returns
     * getItemViewType values, so expected lists are written with these constants.
     */
    private static final int FACEBOOK = 1, MLN = 2, NATIVO = 3;
    /**
     * The section the Nativo SDK is asked about, and the URL that both landing WebViews are
     * expected to have loaded.
     */
    private static final String LOCAL_SECTION = "https://www.publisher.example/news/local";

    /**
     * A new server is started for every test and handed back to SampleApp.unload in tearDown.
     */
    private StubServer server;
    private MobileLocalNews app;
    /**
     * The same content is installed as the app's content and passed to AdModule.create in
     * openStream.
     */
    private ContentWarden warden;

    /**
     * The server starts first, then content is built from the sample network and installed, and
     * only after that is setLoaded called. Screens can therefore be opened directly, without going
     * through a loading screen.
     */
    @Before
    public void loadSampleApp() {
        server = SampleApp.startServer();
        app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        warden = SampleApp.content(SampleApp.network());
        MobileLocalNews.setContent(warden);
        MobileLocalNews.setLoaded();
    }

    @After
    public void tearDown() {
        SampleApp.unload(server);
    }

    @Test
    public void mlnAdsComeFirstThenNativoAndOpenWhereTheyLead() {
        ViewCategoryActivity activity = openStream();
        RecyclerView list = list(activity);
        // MLN up to its limit of 2, then the backfill, until no room is left below the screen.
        assertEquals(Arrays.asList(MLN, MLN, NATIVO), ads(list));

        // The first ad is an MLN one, and clicking it starts an activity whose data is the sponsor
        // link.
        row(list, adPositions(list).get(0)).performClick();
        assertEquals("https://www.publisher.example/sponsor/mobile_article_stream",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Index 2 is the third ad, the Nativo backfill. Clicking it opens NativoLandingActivity
        // instead of a link.
        row(list, adPositions(list).get(2)).performClick();
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativoLandingActivity.class.getName(), landing.getComponent().getClassName());
    }

    @Test
    public void failedMlnIsShutOffAndFacebookBackfillIsLimited() throws Exception {
        AtomicInteger mlnRequests = new AtomicInteger();
        // Every MLN ad request is answered with an empty 404 and counted. A count of 1 after all
        // the scrolling shows the failed network is not asked again.
        server.register("/ads.publisher.example/adagogo/100/mobile_article_stream", exchange -> {
            mlnRequests.incrementAndGet();
            StubServer.send(exchange, 404, "application/json", new byte[0]);
        });
        // The config is read from disk and its network list is cut to MLN alone, so Nativo cannot
        // backfill. The replace only matches that exact spelling of the array; if it does not
        // match, the original config is served unchanged.
        String config = new String(Files.readAllBytes(Paths.get("stubs/data/ads.publisher.example/config/100.json")), StandardCharsets.UTF_8)
                .replace("[\"mln\", \"nativo\"]", "[\"mln\"]");
        server.register("/ads.publisher.example/config/100", exchange ->
                StubServer.send(exchange, 200, "application/json", config.getBytes(StandardCharsets.UTF_8)));

        RecyclerView list = list(openStream());
        // With MLN failed and Nativo removed, exactly two Facebook rows fill the ad slots.
        assertEquals(Arrays.asList(FACEBOOK, FACEBOOK), ads(list));
        assertEquals(1, mlnRequests.get());
        FacebookAdStreamItemView row = (FacebookAdStreamItemView) row(list, adPositions(list).get(0));
        assertEquals("Ad 1234_5678", row.getTitleView().getText().toString());
        assertEquals("Learn More", row.getCtaView().getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ad_choice_view).getVisibility());
    }

    @Test
    public void nativoLandingPageOpensForNativeAndClickout() {
        List<NativoAdData> ads = new ArrayList<>();
        // The SDK is queried directly, with no stream involved. A failure response throws, which
        // fails the test, and the success callback runs during idle().
        NativoSDK.sharedInstance(app).adContentForSection(LOCAL_SECTION, new NativoSDK.NativoAdListener() {
            @Override
            public void nativoAdResponseSuccess(List<NativoAdData> response) {
                ads.addAll(response);
            }

            @Override
            public void nativoAdResponseFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        idle();
        // The first ad is expected to be NATIVE. The second ad is used further down as the
        // click-out case.
        assertEquals(NativoAdData.NtvAdType.NATIVE, ads.get(0).getAdType());

        // The controller is kept so that the landing page can be paused later.
        ActivityController<NativoLandingActivity> nativeController = Robolectric.buildActivity(NativoLandingActivity.class,
                NativoLandingActivity.newIntent(app, ads.get(0))).setup();
        NativoLandingActivity nativeLanding = nativeController.get();
        idle();
        assertEquals(View.VISIBLE, nativeLanding.findViewById(R.id.appbar).getVisibility());
        assertEquals("Sponsored Content", nativeLanding.getSupportActionBar().getTitle().toString());
        assertEquals("Ad: sponsored story", ((TextView) nativeLanding.findViewById(R.id.content_title)).getText().toString());
        assertEquals("By Nativo", ((TextView) nativeLanding.findViewById(R.id.author_byline)).getText().toString());
        assertEquals(LOCAL_SECTION, shadowOf((WebView) nativeLanding.findViewById(R.id.web_content)).getLastLoadedUrl());
        // Paused before its article finishes loading, the page asks for no more layouts.
        nativeController.pause();
        // After the pause, five seconds of looper time are run. A next-task time of zero means
        // nothing is left queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // The click-out ad hides the app bar and shows a ClickOutLandingFragment in root_view.
        // That fragment's root view is itself the WebView.
        NativoLandingActivity clickout = landing(ads.get(1));
        assertEquals(View.GONE, clickout.findViewById(R.id.appbar).getVisibility());
        Fragment page = clickout.getSupportFragmentManager().findFragmentById(R.id.root_view);
        assertTrue(page instanceof ClickOutLandingFragment);
        assertEquals(LOCAL_SECTION, shadowOf((WebView) page.getView()).getLastLoadedUrl());
    }

    /**
     * Builds and sets up the landing screen for one ad, then idles so its content loads before the
     * test checks it.
     */
    private NativoLandingActivity landing(NativoAdData ad) {
        NativoLandingActivity activity = Robolectric.buildActivity(NativoLandingActivity.class,
                NativoLandingActivity.newIntent(app, ad)).setup().get();
        idle();
        return activity;
    }

    /** Opens the Local stream and scrolls it down row by row, twice, letting each ad arrive. */
    private ViewCategoryActivity openStream() {
        // A new AdModule is built by blocking on its result and installed before the activity is
        // built, so the screen is created with it.
        MobileLocalNews.setAdModule(AdModule.create("hash", MobileLocalNews.getSharedPreferences(app), warden, app).toBlocking().single());
        ViewCategoryActivity activity = Robolectric.buildActivity(ViewCategoryActivity.class,
                ViewCategoryActivity.newIntent(app, new MlnNavUri("1", "102"))).setup().get();
        RecyclerView list = list(activity);
        // Waits for at least one ad before scrolling, for up to ten seconds.
        waitFor(() -> !ads(list).isEmpty());
        // There are two passes, each going down every position and then back to the top. The loop
        // rereads getItemCount at every step, so ad rows inserted while scrolling are visited too.
        for (int i = 0; i < 2; i++) {
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                settle();
            }
            list.scrollToPosition(0);
            settle();
        }
        return activity;
    }

    /**
     * Idles first so the visible fragment's view exists, then searches its view tree. get() throws
     * if no fragment is visible.
     */
    private static RecyclerView list(ViewCategoryActivity activity) {
        idle();
        return findList(activity.getVisibleFragment().get().getView());
    }

    /**
     * Scrolls and idles so the holder is bound. findViewHolderForAdapterPosition returns null for
     * a row that is not laid out, and the .itemView access then throws.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns adapter positions in ascending order, as the order checks in ads() require.
     */
    private static List<Integer> adPositions(RecyclerView list) {
        List<Integer> result = new ArrayList<>();
        StreamAdapter adapter = (StreamAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isAd(i)) {
                result.add(i);
            }
        }
        return result;
    }

    /** The kinds of the ads in stream order; no two ads are neighbours. */
    private static List<Integer> ads(RecyclerView list) {
        List<Integer> result = new ArrayList<>();
        int previous = -2;
        for (int position : adPositions(list)) {
            assertTrue("ads side by side", position > previous + 1);
            previous = position;
            result.add(list.getAdapter().getItemViewType(position));
        }
        return result;
    }

    /**
     * Searches depth first in child order and returns the first RecyclerView found. It returns
     * null if there is none; views that are not ViewGroups skip the loop.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Advances the main looper's clock by 50 ms and runs the tasks that fall due in that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the ad requests on the app's executor finish and their results reach the stream. */
    private static void settle() {
        for (int i = 0; i < 15; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The condition is checked before any settling, so a condition that already holds returns at
     * once. The ten-second limit is wall-clock time.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
        }
    }
}
