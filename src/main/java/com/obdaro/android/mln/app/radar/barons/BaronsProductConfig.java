/*
 * Holds a product list fetched for one access key and gives the radar its primary and secondary
 * layers. getConfig builds the address from CONFIG_URL, the key and a products segment, and
 * WeatherService fetches and parses the response into this class. getPrimary and getSecondary
 * never return null: a missing data object or list gives an empty list.
 */
package com.obdaro.android.mln.app.radar.barons;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.service.WeatherService;

import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import rx.Single;

/**
 * The weather products an access key may show on the radar: primary layers (one at a time) and
 * secondary overlays (any number).
 */
public class BaronsProductConfig {
    static final String CONFIG_URL = "https://radar-config.publisher.example/baron/";

    /**
     * Filled by parsing; null when the response has no data.
     */
    public Data data;

    public static Single<BaronsProductConfig> getConfig(OkNetwork network, String accessKey) {
        // addPathSegment encodes the key, so characters such as slashes stay inside one segment;
        // toSingle fails unless the fetch emits exactly one value.
        return WeatherService.<BaronsProductConfig>fetch(network,
                HttpUrl.parse(CONFIG_URL).newBuilder().addPathSegment(accessKey).addPathSegment("products").build(),
                BaronsProductConfig.class).toSingle();
    }

    public List<Data.Layer> getPrimary() {
        return data == null || data.primary == null ? Collections.<Data.Layer>emptyList() : data.primary;
    }

    public List<Data.Layer> getSecondary() {
        return data == null || data.secondary == null ? Collections.<Data.Layer>emptyList() : data.secondary;
    }

    public static class Data {
        public List<Layer> primary;
        public List<Layer> secondary;

        /** Only code and label are needed for built-in products and alert polygons. */
        public static class Layer {
            public String code;
            public String label;
            public String config;
            /**
             * Boxed types, so an absent value stays null rather than zero.
             */
            public Float opacity;
            public Float timestep;
            public Boolean animate;

            @Override
            public String toString() {
                // Leaves out opacity, timestep and animate.
                return "Layer{code=" + code + ", label=" + label + ", config=" + config + "}";
            }
        }
    }
}
