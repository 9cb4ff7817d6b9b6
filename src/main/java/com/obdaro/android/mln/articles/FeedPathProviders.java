/*
 * Wraps a Subcategory as a FeedPathProvider that passes both the path list and the set hash
 * straight through to it, so a screen using the provider reads the same paths under the same cache
 * key as the subcategory.
 */
package com.obdaro.android.mln.articles;

import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;

/**
 * The feed paths a screen loads for a subcategory.
 */
public final class FeedPathProviders {
    private FeedPathProviders() {
    }

    /**
     * The subcategory's own paths, under the same cache key (MlnUriIntents reads the articles a
     * page loaded from ContentWarden's cache by the subcategory).
     */
    public static FeedPathProvider augment(final Subcategory subcategory) {
        // The anonymous provider asks subcategory on every call rather than copying its paths, so
        // each get reflects the subcategory at the time of the call.
        return new FeedPathProvider() {
            @Override
            public Iterable<String> get() {
                return subcategory.get();
            }

            @Override
            public String getHashCodeForSet() {
                return subcategory.getHashCodeForSet();
            }
        };
    }
}
