/*
 * Only a throw shuts it off; absent answers keep the supplier in use. The failing call itself
 * returns absent, and nothing resets the flag.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;

import timber.log.Timber;

/**
 * Once its supplier fails (throws), this is absent for good and asks it no more.
 */
public class ShutoffAdSupplier implements StreamAdSupplier {
    private final StreamAdSupplier supplier;
    private boolean shutoff;

    private ShutoffAdSupplier(StreamAdSupplier supplier) {
        this.supplier = supplier;
    }

    public static StreamAdSupplier shutoffOnFail(StreamAdSupplier supplier) {
        return new ShutoffAdSupplier(supplier);
    }

    @Override
    public synchronized Optional<AdInjectable.Injector> get() {
        if (!shutoff) {
            try {
                return supplier.get();
            } catch (Exception e) {
                Timber.w(e, "Stream ad supplier %s failed, shutting it off", supplier);
                shutoff = true;
            }
        }
        return Optional.absent();
    }
}
