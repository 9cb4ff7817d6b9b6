/*
 * Double dispatch: each ad's Injector calls the one inject method for its kind, so the list never
 * tests ad types. StreamScrollingAdManager passes its adapter as the AdInjectable.
 */
package com.obdaro.android.mln.ads.streamads;

/**
 * A list that stream ads are put into at adapter positions, one method per kind of ad.
 */
public interface AdInjectable {
    void injectNativoAd(int position, NativoAdSupplier.NativoStreamItem ad, boolean shouldMarkAdFilled);

    void injectFacebookAd(int position, FacebookAdSupplier.FacebookStreamItem facebookAd);

    void injectAdagogoAd(int position, MlnAdSupplier.AdagogoAdStreamItem ad);

    /**
     * An ad that knows which of the methods above puts it in.
     */
    interface Injector {
        void injectAd(int position, AdInjectable insertable);
    }
}
