// Stand-in for Google IMA SDK v3 (not available here).
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {
    /** Test switch: when true every ads request fails with an ad error. */
    public static boolean failRequests;

    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() { return INSTANCE; }

    public AdsLoader createAdsLoader(Context context) { return new AdsLoader(); }
    public AdDisplayContainer createAdDisplayContainer() { return new AdDisplayContainer(); }
    public AdsRequest createAdsRequest() { return new AdsRequest(); }
}
