/*
 * A request bound to one network and position that can be run many times. AdRequester runs these
 * in waterfall order and treats a thrown exception as no ad.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context
import com.obdaro.android.mln.app.data.ads.NativeAd

interface AdRequest {

    interface Native : AdRequest {

        /**
         * Blocking: the network's ad for the targeting, or null when it has none.
         */
        fun request(context: Context, targeting: AdTargeting): NativeAd?
    }
}
