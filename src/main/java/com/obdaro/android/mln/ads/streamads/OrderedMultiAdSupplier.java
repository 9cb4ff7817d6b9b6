/*
 * A priority chain of stream suppliers, copied at construction, so later changes to the caller's
 * list have no effect; Guava's copyOf also rejects null elements.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Asks its suppliers in list order and gives the first ad one has.
 */
public class OrderedMultiAdSupplier implements StreamAdSupplier {
    private final List<StreamAdSupplier> suppliers;

    public OrderedMultiAdSupplier(List<StreamAdSupplier> suppliers) {
        this.suppliers = ImmutableList.copyOf(suppliers);
    }

    @Override
    public synchronized Optional<AdInjectable.Injector> get() {
        for (StreamAdSupplier supplier : suppliers) {
            // With [mln, facebook], Facebook is asked only when MLN is absent. A throw stops the
            // chain at once and skips the rest, so a supplier that can throw needs a wrapper that
            // catches.
            Optional<AdInjectable.Injector> ad = supplier.get();
            if (ad.isPresent()) {
                return ad;
            }
        }
        return Optional.absent();
    }
}
