// Stand-in for Google IMA SDK v3 (not available here): answers each request on the main looper
// with an AdsManager for one placeholder preroll, or an ad error when ImaSdkFactory.failRequests.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

    AdsLoader() {}

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
    public void addAdsLoadedListener(AdsLoadedListener l) { loadedListeners.add(l); }

    public void requestAds(final AdsRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Any non-empty tag succeeds without being fetched, whereas IMA requests the ad
            // response from the tag URL and can fail on it.
            if (ImaSdkFactory.failRequests || request.adTagUrl == null || request.adTagUrl.isEmpty()) {
                AdErrorEvent event = new AdErrorEvent(new AdError("No ad for tag " + request.adTagUrl));
                for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) l.onAdError(event);
            } else {
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request));
                for (AdsLoadedListener l : new ArrayList<>(loadedListeners)) l.onAdsManagerLoaded(event);
            }
        });
    }

    /** Only a preroll is played, so the end of the content needs nothing. */
    public void contentComplete() {}

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
