// Stand-in for Facebook Audience Network (not available here): loadAd fills the ad, on the main
// looper as the SDK would, with placeholder texts built from the placement id.
// registerViewForInteraction reports an impression and makes the views report clicks.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    /** Test switch: when true every load fails with no fill (error code 1001). */
    public static boolean failRequests;

    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private final List<View> registered = new ArrayList<>();

    public NativeAd(Context context, String placementId) { this.placementId = placementId; }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (failRequests) {
                listener.onError(this, new AdError(1001, "No fill"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public String getAdTitle() { return loaded ? "Ad " + placementId : null; }
    public String getAdBody() { return loaded ? "Placeholder ad for placement " + placementId : null; }
    public String getAdCallToAction() { return loaded ? "Learn More" : null; }

    public void registerViewForInteraction(View view, List<View> clickables) {
        unregisterView();
        for (View v : clickables) {
            v.setOnClickListener(clicked -> { if (listener != null) listener.onAdClicked(this); });
            registered.add(v);
        }
        // The impression is reported as soon as views are registered, whatever their visibility;
        // the Audience Network SDK logs it only once the ad is shown on screen.
        if (listener != null) listener.onLoggingImpression(this);
    }

    public void unregisterView() {
        for (View v : registered) v.setOnClickListener(null);
        registered.clear();
    }

    @Override public String getPlacementId() { return placementId; }
    @Override public void destroy() { unregisterView(); listener = null; loaded = false; }
}
