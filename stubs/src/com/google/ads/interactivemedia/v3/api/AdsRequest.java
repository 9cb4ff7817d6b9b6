// Stand-in for Google IMA SDK v3 (not available here): an ad tag request.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    String adTagUrl;
    AdDisplayContainer container;

    public void setAdTagUrl(String url) { adTagUrl = url; }
    public void setAdDisplayContainer(AdDisplayContainer c) { container = c; }
    /**
     * Ignored here; IMA polls it to time midrolls.
     */
    public void setContentProgressProvider(ContentProgressProvider provider) {}
}
