/*
 * Counts only present ads toward the limit, so absent answers keep asking the wrapped supplier;
 * the count never resets.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;

/**
 * Passes on at most a given number of ads; after that it is absent without asking its supplier.
 */
public class LimitingProxyAdSupplier implements StreamAdSupplier {
    private final StreamAdSupplier supplier;
    private final int limit;
    private int supplied;

    private LimitingProxyAdSupplier(StreamAdSupplier supplier, int limit) {
        this.supplier = supplier;
        this.limit = limit;
    }

    public static StreamAdSupplier limitSupplier(StreamAdSupplier supplier, int limit) {
        return new LimitingProxyAdSupplier(supplier, limit);
    }

    @Override
    public synchronized Optional<AdInjectable.Injector> get() {
        // With limit 2, the third call after two ads returns absent; a limit of 0 or less never
        // asks the supplier.
        if (supplied >= limit) {
            return Optional.absent();
        }
        // An exception from the supplier propagates and leaves the count unchanged.
        Optional<AdInjectable.Injector> ad = supplier.get();
        if (ad.isPresent()) {
            supplied++;
        }
        return ad;
    }
}
