/*
 * Holds one decoded network entry. Gson fills the fields by reflection and no code here sets them.
 * AdConfiguration.parse chooses the subclass from the entry's type, so MLN and Nativo entries keep
 * their extra fields.
 */
package com.obdaro.ads.config;

import com.obdaro.ads.config.constants.NetworkType;

import java.util.Collections;
import java.util.Map;

/**
 * One ad network of the configuration; slots name it by its id. Types that need more than an id
 * have their own subclass.
 */
public class AdNetworkConfig {
    /**
     * The key of AdConfiguration's network map and the value slots list in networkOrder; null when
     * the entry has none.
     */
    private String id;
    private NetworkType type;

    public String getId() {
        return id;
    }

    public NetworkType getType() {
        return type;
    }

    @Override
    public String toString() {
        // For example "MlnConfig{mln1, MLN}"; the subclass name shows which decoding was chosen.
        return getClass().getSimpleName() + "{" + id + ", " + type + "}";
    }

    /**
     * The publisher's own ad server: url is the base its native ads are fetched under.
     */
    public static class MlnConfig extends AdNetworkConfig {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * Nativo: the section URL of each subcategory id that shows Nativo ads.
     */
    public static class NativoConfig extends AdNetworkConfig {
        private Map<String, String> sectionUrls;

        public Map<String, String> getSectionUrls() {
            return sectionUrls == null ? Collections.<String, String>emptyMap() : sectionUrls;
        }
    }
}
