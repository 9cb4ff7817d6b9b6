/*
 * Binds a Facebook row. The view shows the item first, then the ad registers the view's clickable
 * children, so those views exist before registration.
 */
package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.FacebookAdStreamItemView;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.ImpressionViewHolder;

/**
 * Holder of a Facebook ad row: shows the ad and registers the row's clickable views with it,
 * which reports the impression and the clicks to Facebook.
 */
public class FacebookItemViewHolder extends ImpressionViewHolder {
    private final FacebookAdStreamItemView adView;

    public FacebookItemViewHolder(FacebookAdStreamItemView adView) {
        super(adView);
        this.adView = adView;
    }

    public void setItem(FacebookAdSupplier.FacebookStreamItem item) {
        adView.setItem(item);
        // Runs on every bind, so the ad follows whichever holder view shows it now.
        item.getNativeAd().registerViewForInteraction(adView, adView.getClickableViews());
    }
}
