/*
 * Fills a screen's banner slot from the ad configuration. preparedForAds picks the slot and the
 * layout's container. loadBanner then walks the slot's network order one network at a time,
 * sharing one iterator with the load callbacks, and showBanner puts the loaded banner in or hides
 * the container. Subclasses call preparedForAds after their layout is set, because it looks up the
 * container by id, and they supply the category names used for targeting.
 */
package com.obdaro.android.mln.application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.AdNetworkConfig;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils;
import com.obdaro.android.mln.app.injection.AdModule;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Iterator;

import timber.log.Timber;

/**
 * A screen with a banner. Once the subclass calls preparedForAds(), the banner of its slot
 * (getSlotConfigurationForContext) is asked of the slot's networks in order and shown in the
 * layout's banner slot (R.id.banner_ad, a FrameLayout), and onPrepareForAdsComplete follows.
 */
public abstract class AdExpirableActivity extends MLNBaseActivity {
    /**
     * The layout's banner slot while the screen shows a banner; null before preparedForAds(), when
     * the footer is not backfilled (AdModule.isFooterBackFilled) and without a slot.
     */
    protected View mAdView;
    /**
     * Set by preparedForAds even on an expiring screen, where no banner is requested.
     */
    private boolean adsPrepared;
    /**
     * The most recent banner created. Each failed one is destroyed before the next is made, so
     * only this one is left for onDestroy.
     */
    private PublisherAdView bannerView;

    @Nullable
    protected abstract SlotConfiguration getSlotConfigurationForContext(AdConfiguration adConfiguration);

    public abstract String getCategoryId();

    public abstract String getSubcategoryId();

    @Nullable
    public abstract String getCategoryName();

    @Nullable
    public abstract String getSubcategoryName();

    protected void onPrepareForAdsComplete(AdNetworkFillOption adNetworkFillOption) {
    }

    /**
     * The banner shows (an ad loaded: adView is VISIBLE) or hides (no network filled it). Returns
     * true when the subclass handled it; otherwise a hidden adView becomes GONE.
     */
    protected boolean onAdVisibilityChanged(View adView, boolean visible) {
        return false;
    }

    protected boolean areAdsPrepared() {
        return adsPrepared;
    }

    public View getBannerAd() {
        return mAdView;
    }

    protected void preparedForAds() {
        adsPrepared = true;
        // An expiring screen never loaded the app, so nothing below is read and
        // onPrepareForAdsComplete is skipped.
        if (isExpiring()) {
            return;
        }
        final AdModule adModule = MobileLocalNews.getAdModule();
        final AdNetworkFillOption fillOption = adModule.getAdNetworkFillOption();
        final SlotConfiguration slot = getSlotConfigurationForContext(adModule.getAdConfiguration());
        final View bannerSlot = findViewById(R.id.banner_ad);
        // Without backfill, a slot, or a ViewGroup with id banner_ad, mAdView stays null and no
        // banner is requested, but onPrepareForAdsComplete still runs.
        if (adModule.isFooterBackFilled() && slot != null && bannerSlot instanceof ViewGroup) {
            mAdView = bannerSlot;
            // mAdView is set before loading starts because showBanner, reached from the callbacks,
            // reads it.
            loadBanner(adModule, slot, slot.getNetworkOrder().iterator());
        }
        onPrepareForAdsComplete(fillOption);
    }

    /**
     * Asks the next network that makes banners (DFP, with the app's DFP unit); when it fails, the
     * one after it. When none is left the banner hides.
     */
    private void loadBanner(final AdModule adModule, final SlotConfiguration slot, final Iterator<AdNetworkConfig> networks) {
        // Resumed from onAdFailedToLoad with the same iterator, so networks already tried are not
        // asked again. For an order of another type, DFP, DFP: the first is logged and skipped,
        // and the first DFP is asked. If it fails, the second DFP is asked; if that fails too, the
        // loop ends and the banner hides.
        while (networks.hasNext()) {
            final AdNetworkConfig network = networks.next();
            // Without a DFP unit every DFP network is skipped, so the banner hides.
            if (network.getType() == NetworkType.DFP && adModule.getDfpAdUnit().isPresent()) {
                final PublisherAdView view = new PublisherAdView(this);
                bannerView = view;
                view.setAdUnitId(adModule.getDfpAdUnit().get());
                view.setAdSizes(AdSize.BANNER);
                view.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        showBanner(view);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Timber.i("Banner of %s failed (%d)", network, errorCode);
                        view.destroy();
                        loadBanner(adModule, slot, networks);
                    }
                });
                view.loadAd(createDfpRequest(adModule, slot));
                // Stops here; the listener moves on to the next network only if this one fails.
                return;
            }
            Timber.d("No banner from %s", network);
        }
        showBanner(null);
    }

    private PublisherAdRequest createDfpRequest(AdModule adModule, SlotConfiguration slot) {
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // Each mediation extra's bundle is read as AdMob extras, and its string values become DFP
        // custom targeting under the same keys.
        for (NetworkExtras extras : GoogleAdRequestUtils.getMediationExtras(adModule.getAppAdvisor(), getCategoryName(), getSubcategoryName(), slot.getTargeting())) {
            final Bundle keyValues = ((AdMobExtras) extras).getExtras();
            for (String key : keyValues.keySet()) {
                builder.addCustomTargeting(key, keyValues.getString(key));
            }
        }
        return builder.setLocation(MobileLocalNews.getDetectedLocation()).build();
    }

    private void showBanner(@Nullable PublisherAdView view) {
        final ViewGroup bannerSlot = (ViewGroup) mAdView;
        // Clears any earlier banner so the slot holds at most one.
        bannerSlot.removeAllViews();
        if (view != null) {
            bannerSlot.addView(view);
            bannerSlot.setVisibility(View.VISIBLE);
        }
        // A shown banner's slot is already VISIBLE whatever the subclass answers; only an empty
        // slot falls back to GONE when the subclass does not handle it.
        if (!onAdVisibilityChanged(bannerSlot, view != null) && view == null) {
            bannerSlot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerView != null) {
            bannerView.destroy();
        }
    }
}
