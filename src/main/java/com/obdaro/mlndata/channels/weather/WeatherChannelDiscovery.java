/*
 * Reaches the weather service's channel endpoints through OkNetwork. Each method builds a URL
 * under WeatherService.BASE_URL with url and fetches a channel array through WeatherService.fetch.
 * getChannels wraps that array as a list; the other methods emit its elements one by one.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.ChannelDiscovery;
import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.service.WeatherService;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * The weather service's channels: the list it offers, the channel serving a point and a search by
 * name or postal code.
 */
public class WeatherChannelDiscovery implements ChannelDiscovery<WeatherContentChannel>, ChannelGeoLookup<WeatherContentChannel> {
    private final OkNetwork network;

    public WeatherChannelDiscovery(OkNetwork network) {
        this.network = network;
    }

    @Override
    public Observable<List<WeatherContentChannel>> getChannels() {
        // Arrays.asList gives a fixed-size list backed by the fetched array.
        return WeatherService.<WeatherContentChannel[]>fetch(network, url("channels").build(), WeatherContentChannel[].class)
                .map(Arrays::asList);
    }

    /** Emits the channel serving the point, or nothing when the point is too far from any. */
    @Override
    public Observable<WeatherContentChannel> lookupChannelByGeo(double latitude, double longitude) {
        // flatMap emits each channel of the returned array, so an empty array completes with no
        // item and several channels give several items.
        return WeatherService.<WeatherContentChannel[]>fetch(network, url("channels/geo")
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lon", String.valueOf(longitude)).build(), WeatherContentChannel[].class)
                .flatMap(Observable::from);
    }

    /** Channels whose name or postal code starts with the query. */
    public Observable<WeatherContentChannel> search(String query) {
        // HttpUrl percent-encodes the query text as a query parameter.
        return WeatherService.<WeatherContentChannel[]>fetch(network, url("channels/search").addQueryParameter("q", query).build(), WeatherContentChannel[].class)
                .flatMap(Observable::from);
    }

    private static HttpUrl.Builder url(String path) {
        // addPathSegments splits on slashes, so channels/geo adds two segments after the base
        // path.
        return HttpUrl.parse(WeatherService.BASE_URL).newBuilder().addPathSegments(path);
    }
}
