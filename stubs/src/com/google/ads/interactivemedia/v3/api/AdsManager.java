// Stand-in for Google IMA SDK v3 (not available here): plays one placeholder preroll. init()
// reports LOADED; start() requests a content pause, shows an "Ad" view in the ad container for
// AD_DURATION_MS, then reports COMPLETED, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED.
package com.google.ads.interactivemedia.v3.api;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    static final long AD_DURATION_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final AdsRequest request;
    private TextView adView;
    private boolean destroyed;

    AdsManager(AdsRequest request) { this.request = request; }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener l) {} // the placeholder never fails
    public void addAdEventListener(AdEvent.AdEventListener l) { eventListeners.add(l); }

    public void init() { handler.post(() -> fire(AdEventType.LOADED)); }

    /**
     * IMA plays the ad's media through the VideoAdPlayer; here a yellow text view stands in for it
     * and ends after AD_DURATION_MS.
     */
    public void start() {
        handler.post(() -> {
            fire(AdEventType.CONTENT_PAUSE_REQUESTED);
            ViewGroup container = request.container != null ? request.container.adContainer : null;
            if (container != null && !destroyed) {
                adView = new TextView(container.getContext());
                adView.setText("Ad  (preroll)");
                adView.setGravity(Gravity.CENTER);
                adView.setTextColor(Color.BLACK);
                adView.setBackgroundColor(Color.rgb(255, 214, 102));
                container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            fire(AdEventType.STARTED);
        });
        handler.postDelayed(() -> {
            removeAdView();
            fire(AdEventType.COMPLETED);
            fire(AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEventType.ALL_ADS_COMPLETED);
        }, AD_DURATION_MS);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        removeAdView();
    }

    private void removeAdView() {
        if (adView != null && adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
        adView = null;
    }

    private void fire(AdEventType type) {
        if (destroyed) return;
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener l : new ArrayList<>(eventListeners)) l.onAdEvent(event);
    }
}
