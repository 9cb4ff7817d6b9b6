/*
 * Test helpers that set up the sample app's data against the stub server. startServer sets
 * mln.server, so every client built afterwards goes to that server. The build methods create the
 * network, content, ad module and weather module, and load installs them into MobileLocalNews in
 * order. unload reverses both steps.
 */
package com.obdaro.android.mln;

import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.content.impl.OkContentSource;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.service.WeatherService;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import stubs.server.StubServer;

/** The sample app 100 served by the stubs' server, and loaded into MobileLocalNews for tests. */
public final class SampleApp {
    private SampleApp() {
    }

    /** Starts the stubs' server and points mln.server at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        // Set before any client is built, because the override is read only when the builder is
        // prepared.
        System.setProperty(OkNetwork.SERVER_PROPERTY, server.url());
        return server;
    }

    public static void stopServer(StubServer server) {
        // Cleared before the server closes, so clients built later don't point at a closed server.
        System.clearProperty(OkNetwork.SERVER_PROPERTY);
        server.close();
    }

    /** Unloads the app, then stops the server. */
    public static void unload(StubServer server) {
        // The app's modules are removed before the server that served them goes away.
        MobileLocalNews.unload();
        stopServer(server);
    }

    /** A network through the app's HTTP client, so to the server mln.server names. */
    public static OkNetwork network() {
        return new OkNetwork(((MobileLocalNews) RuntimeEnvironment.getApplication()).buildHttpClient().build());
    }

    public static ContentWarden content(OkNetwork network) {
        // toBlocking().single() waits for the content to load and throws unless exactly one warden
        // is emitted, so a failed load fails the calling test at once.
        return ContentWarden.createForApp(new OkContentSource(network, false), "100").toBlocking().single();
    }

    public static AdModule adModule(ContentWarden content) {
        MobileLocalNews app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        // The ad module reads the fill option from these shared preferences, so any preference has
        // to be in place before this call.
        return AdModule.create("hash", MobileLocalNews.getSharedPreferences(app), content, app).toBlocking().single();
    }

    public static WeatherModule weatherModule(OkNetwork network) {
        // Shares the caller's network, so discovery and the service reach the same server.
        return WeatherModule.create(new WeatherChannelDiscovery(network), new WeatherService(network),
                new UserChannelStore(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), "weather"),
                new CurrentWeatherState(Locale.US), false, true).toBlocking().single();
    }

    /**
     * Loads the content and its ad module into MobileLocalNews, and the weather module if asked, and marks the app
     * loaded. With noFill the fill option is NONE first: no stream ads or banner.
     */
    public static ContentWarden load(boolean noFill, boolean weather) {
        // Committed synchronously, before the ad module is built below, so that the module sees
        // NONE.
        if (noFill) {
            MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(AdNetworkFillOption.PREF_FILL_OPTION, "NONE").commit();
        }
        // One network serves both the content and the weather, so both are routed through the same
        // client.
        OkNetwork network = network();
        ContentWarden content = content(network);
        MobileLocalNews.setContent(content);
        MobileLocalNews.setAdModule(adModule(content));
        if (weather) {
            MobileLocalNews.setWeatherModule(weatherModule(network));
        }
        // Marked loaded only after the modules are set, so nothing sees a loaded app with missing
        // modules.
        MobileLocalNews.setLoaded();
        return content;
    }
}
