/*
 * The limiting, shut-off and ordered suppliers all wrap this interface and delegate to get.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;

/**
 * Gives the article stream its next ad. Blocking (it may ask a network), so it is called off the
 * main thread; absent when it has no ad.
 */
public interface StreamAdSupplier {
    Optional<AdInjectable.Injector> get();
}
