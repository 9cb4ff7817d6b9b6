// Stand-in for Google Play services ads (not available here): a DFP banner view. loadAd fills it,
// on the main looper as the SDK would, with a placeholder ad showing "Ad", the unit and the size.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    /** Test switch: when true every request fails with no fill (error code 3). */
    public static boolean failRequests;

    private String adUnitId;
    private AdSize[] adSizes = {AdSize.BANNER};
    private AdListener adListener;

    public PublisherAdView(Context context) { super(context); }
    public PublisherAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public void setAdSizes(AdSize... sizes) { if (sizes.length > 0) adSizes = sizes; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener l) { adListener = l; }

    /**
     * The ad unit id is not checked here, and a null one shows as "null" in the label; the SDK's
     * loadAd throws IllegalStateException when no unit id or size is set.
     */
    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failRequests) {
                if (adListener != null) adListener.onAdFailedToLoad(3);
                return;
            }
            AdSize size = adSizes[0];
            TextView ad = new TextView(getContext());
            ad.setText("Ad  " + adUnitId + "  " + size);
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.BLACK);
            ad.setBackgroundColor(Color.rgb(255, 214, 102));
            removeAllViews();
            addView(ad, new LayoutParams(size.getWidthInPixels(getContext()), size.getHeightInPixels(getContext()), Gravity.CENTER));
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void destroy() { adListener = null; removeAllViews(); }
}
