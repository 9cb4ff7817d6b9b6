/*
 * Runs a native waterfall on the caller's thread, so each request blocks in turn and later
 * networks wait on earlier ones.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context
import timber.log.Timber

/**
 * A waterfall: the requests are asked in order with the same targeting.
 */
class AdRequester<T>(
        private val waterfall: List<AdRequest.Native>,
        private val targeting: AdTargeting
) {

    /**
     * Blocking: the first ad a request gives. A request that fails is logged and passed over;
     * when none gives an ad this throws NoSuchElementException.
     */
    @Suppress("UNCHECKED_CAST")
    fun request(context: Context): T {
        for (request in waterfall) {
            val ad = try {
                request.request(context, targeting)
            } catch (e: Exception) {
                Timber.w(e, "Ad request %s failed", request)
                null
            }
            // T is not checked because the cast is erased, so callers must pick a type that every
            // request's ad has, such as NativeAd.
            if (ad != null) return ad as T
        }
        // An empty waterfall throws at once.
        throw NoSuchElementException("No ad from $waterfall for $targeting")
    }
}
