/*
 * Fetches current conditions and forecasts for a channel from the weather service as cold
 * Observables. Each public call builds a URL and hands it to the shared fetch, which runs the
 * request on the io scheduler through the app's client and parses the body with the shared Gson.
 * Units converts the Fahrenheit values for display.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.data.v1.ForecastData;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The weather service: current conditions and forecasts by channel id.
 */
public class WeatherService {
    public static final String BASE_URL = "https://weather.publisher.example/v1/";

    /** How temperatures are shown; the service reports Fahrenheit. */
    public enum Units {
        IMPERIAL,
        METRIC;

        public int fromFahrenheit(double fahrenheit) {
            // Rounds to the nearest whole degree: METRIC 212 gives (180)*5/9 = 100, and 33 gives
            // 0.56, which rounds to 1. IMPERIAL only rounds, so 71.5 gives 72.
            return (int) Math.round(this == IMPERIAL ? fahrenheit : (fahrenheit - 32) * 5 / 9);
        }
    }

    private final OkNetwork network;

    public WeatherService(OkNetwork network) {
        this.network = network;
    }

    public Observable<CurrentConditionData> getCurrentConditions(String channelId) {
        // The channel id is added as one encoded path segment, so a slash or space in it is
        // escaped rather than starting a new path level.
        return fetch(network, HttpUrl.parse(BASE_URL + "conditions").newBuilder().addPathSegment(channelId).build(), CurrentConditionData.class);
    }

    public Observable<ForecastData> getForecast(String channelId) {
        return fetch(network, HttpUrl.parse(BASE_URL + "forecast").newBuilder().addPathSegment(channelId).build(), ForecastData.class);
    }

    /**
     * GETs the URL on the io scheduler and emits its JSON body read as the type; a failed call or
     * an empty body is an error.
     */
    public static <T> Observable<T> fetch(final OkNetwork network, final HttpUrl url, final Type type) {
        // fromCallable defers the call until subscription, so nothing is sent when the Observable
        // is built and each subscriber triggers its own request.
        return Observable.fromCallable(() -> {
            // try-with-resources closes the response, and with it the body stream, on both success
            // and error. Any exception thrown inside reaches the subscriber as onError.
            try (Response response = network.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                // Gson returns null for an empty body, which the next check turns into an error so
                // that subscribers never receive null.
                final T result = RxDataUtils.gson().fromJson(response.body().charStream(), type);
                if (result == null) {
                    throw new IOException("Empty response from " + url);
                }
                return result;
            }
        }).subscribeOn(Schedulers.io());
    }
}
