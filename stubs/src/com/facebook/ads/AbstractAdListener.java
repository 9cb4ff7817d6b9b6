// Stand-in for Facebook Audience Network (not available here): an AdListener doing nothing.
package com.facebook.ads;

public abstract class AbstractAdListener implements AdListener {
    @Override public void onError(Ad ad, AdError error) {}
    @Override public void onAdLoaded(Ad ad) {}
    @Override public void onAdClicked(Ad ad) {}
    @Override public void onLoggingImpression(Ad ad) {}
}
