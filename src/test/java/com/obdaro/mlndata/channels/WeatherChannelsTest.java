/*
 * Exercises WeatherChannelDiscovery against the server started by SampleApp.startServer, reached
 * through an OkHttp client built with OkNetwork.applyServerOverride. It also tests
 * GenericChannelManager over a UserChannelStore kept in SharedPreferences. The server is started
 * before each test and stopped after it, so every test sees a new one. The manager test reads and
 * writes the store's keys directly to show how the channel list and the current channel are saved.
 */
package com.obdaro.mlndata.channels;

import android.content.SharedPreferences;

import com.obdaro.android.mln.SampleApp;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

/** Channel lookups of the weather service and the user's channels kept over them. */
@RunWith(RobolectricTestRunner.class)
public class WeatherChannelsTest {
    private StubServer server;
    private WeatherChannelDiscovery discovery;

    @Before
    public void setUp() {
        server = SampleApp.startServer();
        discovery = new WeatherChannelDiscovery(new OkNetwork(OkNetwork.applyServerOverride(new OkHttpClient.Builder()).build()));
    }

    @After
    public void tearDown() {
        SampleApp.stopServer(server);
    }

    @Test
    public void geoLookupGivesTheNearestChannelWithinReach() {
        // Coordinates near a channel return just that one channel, as a list of one.
        assertEquals(Arrays.asList("lakeside"), ids(discovery.lookupChannelByGeo(41.5, -88.0).toList().toBlocking().single()));
        assertEquals(Arrays.asList("hillcrest"), ids(discovery.lookupChannelByGeo(38.0, -90.0).toList().toBlocking().single()));
        // The middle of the Atlantic is served by no channel.
        assertEquals(0, discovery.lookupChannelByGeo(30.0, -40.0).toList().toBlocking().single().size());
    }

    @Test
    public void searchMatchesNameWordsAndPostalCodes() {
        // FALLS finds cedar-falls, so case does not matter. The digits 627 find riverton, and an
        // unknown term emits nothing.
        assertEquals(Arrays.asList("cedar-falls"), ids(discovery.search("FALLS").toList().toBlocking().single()));
        assertEquals(Arrays.asList("riverton"), ids(discovery.search("627").toList().toBlocking().single()));
        assertEquals(0, discovery.search("zzz").toList().toBlocking().single().size());
    }

    @Test
    public void managerKeepsTheUsersChannels() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        // The store keeps its data under keys prefixed with weather: here weather_channels and
        // weather_current_channel.
        UserChannelStore store = new UserChannelStore(prefs, "weather");
        // With an empty store, the manager starts with riverton as both its only channel and its
        // current channel.
        GenericChannelManager<WeatherContentChannel> fresh = GenericChannelManager.createManager(discovery, store).toBlocking().single();
        assertEquals(Arrays.asList("riverton"), ids(fresh.getChannels()));
        assertEquals("riverton", fresh.getCurrentChannel().getChannelId());

        // Ids the service no longer offers are dropped; the stored current channel is kept.
        prefs.edit().putString("weather_channels", "gone,hillcrest,lakeside").putString("weather_current_channel", "lakeside").commit();
        GenericChannelManager<WeatherContentChannel> manager = GenericChannelManager.createManager(discovery, store).toBlocking().single();
        // gone is dropped, and the saved order of the remaining ids is kept.
        assertEquals(Arrays.asList("hillcrest", "lakeside"), ids(manager.getChannels()));
        assertEquals("lakeside", manager.getCurrentChannel().getChannelId());

        WeatherContentChannel cedar = discovery.search("cedar").toBlocking().first();
        List<String> seen = new ArrayList<>();
        // The subscriber gets the current channel, lakeside, at once, and then each later change.
        manager.observeCurrentChannel().subscribe(c -> seen.add(c.getChannelId()));
        manager.setCurrentChannel(cedar);
        // Adding the channel that is already current emits nothing more, so seen ends with exactly
        // two ids.
        manager.addChannel(cedar);
        assertEquals(Arrays.asList("lakeside", "cedar-falls"), seen);
        assertEquals(Arrays.asList("hillcrest", "lakeside", "cedar-falls"), ids(manager.getChannels()));
        // The list is saved in the manager's order as ids joined by commas, and the new current id
        // is saved too.
        assertEquals("hillcrest,lakeside,cedar-falls", prefs.getString("weather_channels", null));
        assertEquals("cedar-falls", store.getCurrentChannelId());
    }

    private static List<String> ids(List<WeatherContentChannel> channels) {
        List<String> ids = new ArrayList<>();
        for (WeatherContentChannel channel : channels) {
            ids.add(channel.getChannelId());
        }
        return ids;
    }
}
