// Stand-in for Google IMA SDK v3 (not available here).
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager manager;

    AdsManagerLoadedEvent(AdsManager manager) { this.manager = manager; }

    public AdsManager getAdsManager() { return manager; }
}
