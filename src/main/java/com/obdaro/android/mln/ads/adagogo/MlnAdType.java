/*
 * Ties each position to the lowercase id that names its JSON file on the MLN server; MOBILE_OPEN,
 * for example, fetches mobile_open.json under the network's url.
 */
package com.obdaro.android.mln.ads.adagogo;

/**
 * The publisher's native ad positions. The id names the position on the ad server and keys the
 * DFP_CUSTOM_TEMPLATE_CONFIG and A9_CONFIG slot settings.
 */
public enum MlnAdType {
    MOBILE_OPEN("mobile_open"),
    MOBILE_FRONT_BOX("mobile_front_box"),
    MOBILE_ARTICLE_SWIPE("mobile_article_swipe"),
    MOBILE_ARTICLE_STREAM("mobile_article_stream");

    private final String id;

    MlnAdType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
