/*
 * Tests the ad module that loading builds from the stub server's configuration, and the article
 * banner. setUp starts the server, builds the network, content and ad module, and marks the app
 * loaded. tearDown resets the static failure switch and unloads, so each test starts clean.
 * BannerActivity is a minimal screen with one banner slot that records the callbacks the base
 * activity makes.
 */
package com.obdaro.android.mln.ads;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.ads.networks.AdTargeting;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeAd;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad module built at loading from the sample app's served configuration, and the banner. */
@RunWith(RobolectricTestRunner.class)
public class AdModuleTest {

    /** The article screen's banner slot: MLN (no banners) first, then DFP. */
    public static class BannerActivity extends AdExpirableActivity {
        /**
         * One entry per visibility callback, in order, so a test can check both how many calls
         * came and what each said.
         */
        final List<Boolean> visibility = new ArrayList<>();
        /**
         * The fill option passed when ad preparation completes; null until then.
         */
        AdNetworkFillOption completed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that the base class and the views get the
            // app's attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout banner = new FrameLayout(this);
            banner.setId(R.id.banner_ad);
            // Starts hidden, so a VISIBLE banner in the tests shows that filling it made it
            // visible.
            banner.setVisibility(View.GONE);
            setContentView(banner);
            // Called after setContentView, so the banner_ad view is already in the layout when ad
            // preparation starts.
            preparedForAds();
        }

        @Override
        protected SlotConfiguration getSlotConfigurationForContext(AdConfiguration adConfiguration) {
            return adConfiguration.getSlotConfiguration(ContextId.ARTICLE, SlotId.BANNER);
        }

        @Override
        protected void onPrepareForAdsComplete(AdNetworkFillOption adNetworkFillOption) {
            completed = adNetworkFillOption;
        }

        @Override
        protected boolean onAdVisibilityChanged(View adView, boolean visible) {
            visibility.add(visible);
            return false;
        }

        /**
         * Fixed category and subcategory values for the screen the base class asks about.
         */
        @Override public String getCategoryId() { return "1"; }
        @Override public String getSubcategoryId() { return "101"; }
        @Override public String getCategoryName() { return "News"; }
        @Override public String getSubcategoryName() { return "Top Stories"; }
    }

    private StubServer server;
    private MobileLocalNews app;
    private AdModule module;

    @Before
    public void setUp() {
        // The server starts first, so the client that network() builds picks up mln.server.
        server = SampleApp.startServer();
        app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        // Built through the same path SampleApp uses, so the module reflects the served
        // configuration.
        module = SampleApp.adModule(SampleApp.content(SampleApp.network()));
        MobileLocalNews.setAdModule(module);
        MobileLocalNews.setLoaded();
    }

    @After
    public void tearDown() {
        // failRequests is static and outlives the test, so it is reset here or it would fail the
        // banners of later tests.
        PublisherAdView.failRequests = false;
        SampleApp.unload(server);
    }

    @Test
    public void adModuleFromServedConfiguration() {
        // These values come from the stub server's settings for the sample app, not from defaults.
        assertEquals(AdNetworkFillOption.ADAGOGO_AND_BFILL, module.getAdNetworkFillOption());
        assertTrue(module.isFooterBackFilled());
        assertEquals("/1234/sample", module.getDfpAdUnit().get());
        // The key order is compared as a list, so the test also checks that networks keep the
        // order the configuration gives them.
        assertEquals(Arrays.asList("mln", "dfp", "facebook", "nativo"),
                new ArrayList<>(module.getAdConfiguration().getAdNetworks().keySet()));
        // APP_OPEN's order is nativo (no native requests) then MLN, whose server gives the ad.
        NativeAd ad = module.getAdManager().createNativeRequester(ContextId.APP_OPEN,
                new AdTargeting("App Open", "App Open", null, Collections.<String, String>emptyMap())).request(app);
        assertTrue(ad instanceof AppOpenNativeAd);
        // The ad came from the MLN network, through its server; nativo made no request.
        assertEquals("https://ads.publisher.example/adagogo/100/mobile_open.png", ad.getImageUri().toString());
    }

    @Test
    public void bannerBuiltFromSlotNetworkOrder() {
        BannerActivity activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        // Runs the tasks that preparation queued, so the banner has loaded and been shown before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banner = (ViewGroup) activity.getBannerAd();
        assertEquals("/1234/sample", ((PublisherAdView) banner.getChildAt(0)).getAdUnitId());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Exactly one callback, saying visible, so the banner was shown once and never hidden.
        assertEquals(Collections.singletonList(true), activity.visibility);
        assertEquals(AdNetworkFillOption.ADAGOGO_AND_BFILL, activity.completed);
    }

    @Test
    public void bannerHidesWhenNoNetworkFills() {
        // Makes every PublisherAdView request fail, so no network in the slot fills.
        PublisherAdView.failRequests = true;
        BannerActivity activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banner = (ViewGroup) activity.getBannerAd();
        // The failed view is removed and the banner stays hidden, with a single callback saying
        // not visible.
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Collections.singletonList(false), activity.visibility);
    }
}
