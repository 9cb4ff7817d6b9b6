/*
 * Exercises the sample app's weather screens (forecast, radar with its layer sheet, channel
 * selection) against the stub server. Before each test a fresh server, network and weather module
 * are built, and a BARONS radar provider is made from the product config fetched for the sample
 * key. That provider is applied to the module, which is installed on MobileLocalNews with the app
 * marked loaded, so no screen detours to loading. Server replies arrive off the main thread, so
 * waitFor polls in real time and idles the main looper between checks. idle() runs only what is
 * already due and does not move the looper clock.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baronservices.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.app.radar.barons.BaronsLayer;
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig;
import com.obdaro.android.mln.app.radar.barons.BaronsRadarFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.OkNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather screens of the sample app (BARON radar) against the stubs' server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {
    private StubServer server;
    private WeatherModule module;

    @Before
    public void loadWeather() {
        server = SampleApp.startServer();
        OkNetwork network = SampleApp.network();
        module = SampleApp.weatherModule(network);
        // toBlocking().value() waits for the product config on this thread; the provider is built
        // with fixed access and secret key strings.
        RadarProvider provider = new RadarProvider.Barons(BaronsProductConfig.getConfig(network, "sample-key").toBlocking().value(), "k", "s");
        // The provider reaches the module through the same applier that loading uses, here with a
        // null argument.
        new WeatherModule.RadarProviderApplier(module, provider).applyLoadingResult(null);
        MobileLocalNews.setWeatherModule(module);
        MobileLocalNews.setLoaded();
    }

    @After
    public void tearDown() {
        // Runs after every test, so each test starts with a new server and module.
        SampleApp.unload(server);
    }

    @Test
    public void forecastPageShowsTheChannelsWeather() {
        WeatherFragmentActivity activity = open(WeatherFragmentActivity.Feature.FORECAST, "lakeside");
        TextView location = activity.findViewById(R.id.forecast_location);
        // The location name is filled in only once the forecast has come back from the server; the
        // other views are read after it.
        waitFor(() -> "Lakeside".contentEquals(location.getText()));
        assertEquals("Current Conditions", activity.getTitle().toString());
        assertEquals("64°", text(activity, R.id.forecast_current_temperature));
        ViewGroup days = activity.findViewById(R.id.forecast_days);
        // The sample forecast holds five days, and the first is read as a Wednesday at 61°.
        assertEquals(5, days.getChildCount());
        assertEquals("Wed", text(days.getChildAt(0), R.id.day_of_week));
        assertEquals("61°", text(days.getChildAt(0), R.id.forecast_temp));
        // The height holds the padding around the days.
        days.setPadding(0, 10, 0, 10);
        days.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With a day row of, say, 40 px, the container must measure 60 px: one row's height plus
        // 10 above and 10 below, so the five days share one line.
        assertEquals(days.getChildAt(0).getMeasuredHeight() + 20, days.getMeasuredHeight());
    }

    @Test
    public void radarPageShowsConditionsAtTheMapCentreAndChangesLayer() {
        // The controller is kept so that the activity can be recreated later in the test.
        ActivityController<WeatherFragmentActivity> controller = Robolectric.buildActivity(WeatherFragmentActivity.class,
                WeatherFragmentActivity.Companion.newIntent(RuntimeEnvironment.getApplication(), WeatherFragmentActivity.Feature.RADAR, "hillcrest")).setup();
        WeatherFragmentActivity activity = controller.get();
        View pill = activity.findViewById(R.id.radar_conditions);
        // The conditions pill stays hidden until the conditions at the map centre have loaded.
        waitFor(() -> pill.getVisibility() == View.VISIBLE);
        assertEquals("Hillcrest", text(pill, R.id.location_name));
        assertEquals("81°", text(pill, R.id.temperature));

        pill.performClick();
        // Tapping the pill starts a forecast screen for the same channel, passed under a literal
        // extra key.
        Intent forecast = shadowOf(activity).getNextStartedActivity();
        assertEquals("hillcrest", forecast.getStringExtra("WeatherFragmentActivity.EXTRA_CHANNEL_ID"));

        BaronsRadarFragment radar = (BaronsRadarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        activity.findViewById(R.id.radar_layers_button).performClick();
        // The layer sheet is a dialog fragment whose transaction commits on the main looper, so
        // the looper must run before the sheet can be found.
        idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("radar_sheet");
        PreferenceFragmentCompat layers = (PreferenceFragmentCompat) sheet.getChildFragmentManager().findFragmentById(R.id.container);
        // Choosing a product layer from the sheet must leave exactly one tile layer on the map,
        // the one with the chosen product code.
        layers.findPreference("Precipitation forecast").performClick();
        assertEquals(1, radar.getMapExt().getLayersByType(TileProductLayer.class).size());
        assertEquals("precip-forecast", ((TileProductLayer) radar.getMapExt().getLayersByType(TileProductLayer.class).get(0)).getProductCode());
        // Layers of one class differ by their label and code, whatever their hashes.
        assertNotEquals(new BaronsLayer.TileLayer("Snow", "Snow", "c", 1f, 1f, false, 1f), new BaronsLayer.TileLayer("Ice", "Ice", "c", 1f, 1f, false, 1f));

        // A switch turned on in the sheet stays on when the activity is recreated.
        ((TwoStatePreference) layers.findPreference("lightning")).performClick();
        // recreate destroys the activity and builds a new one from saved state; the sheet and its
        // switch must come back, so they are looked up again on the new instance.
        controller.recreate();
        idle();
        sheet = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("radar_sheet");
        layers = (PreferenceFragmentCompat) sheet.getChildFragmentManager().findFragmentById(R.id.container);
        assertTrue(((TwoStatePreference) layers.findPreference("lightning")).isChecked());
    }

    @Test
    public void withoutExtrasShowsItsMessageAndFinishes() {
        // Built with no intent extras: the activity must show its toast and finish.
        WeatherFragmentActivity activity = Robolectric.buildActivity(WeatherFragmentActivity.class).setup().get();
        assertEquals(activity.getString(R.string.weather_fragment_unable_to_open), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelSelectionAddsASearchedChannelAndReturnsTheChosenOne() {
        ChannelSelectionActivity activity = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.weather_channel_list);
        // The channel list starts with one channel.
        waitFor(() -> list.getChildCount() == 1);

        ((TextView) activity.findViewById(R.id.weather_search_query)).setText("lake");
        // The search for "lake" must return a single result; tapping it makes lakeside the current
        // channel without closing the screen.
        activity.findViewById(R.id.weather_search_button).performClick();
        ViewGroup results = activity.findViewById(R.id.weather_search_results);
        waitFor(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        // The result code is already set while the activity is still open.
        assertEquals(ChannelSelectionActivity.RESULT_LOCATION_SELECTED, shadowOf(activity).getResultCode());
        assertEquals("lakeside", module.getManager().getCurrentChannel().getChannelId());
        assertFalse(activity.isFinishing());

        // The searched channel is added to the list, giving two rows.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Riverton", ((TextView) list.getChildAt(0)).getText().toString());
        // Tapping an existing channel selects it and closes the screen, and the manager still
        // holds two channels, so the choice added no duplicate.
        list.getChildAt(0).performClick();
        assertEquals("riverton", module.getManager().getCurrentChannel().getChannelId());
        assertEquals(2, module.getManager().getChannels().size());
        assertTrue(activity.isFinishing());
    }

    private static WeatherFragmentActivity open(WeatherFragmentActivity.Feature feature, String channelId) {
        Intent intent = WeatherFragmentActivity.Companion.newIntent(RuntimeEnvironment.getApplication(), feature, channelId);
        return Robolectric.buildActivity(WeatherFragmentActivity.class, intent).setup().get();
    }

    private static String text(Object parent, int id) {
        // The parent must be a View or an Activity; anything else fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs every task due at the current looper time without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // A real-time deadline of 10 s, checked before each 20 ms sleep; a condition already true
        // returns without any sleep.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
