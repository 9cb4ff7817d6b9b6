/*
 * Wraps one bid request in an Rx Single that always succeeds with an ad request builder. The bid's
 * custom parameters become custom targeting, and a failed bid yields an empty builder so the ad
 * request still goes ahead. Nothing is sent until the Single is subscribed, and each subscription
 * sends a new bid.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest

import rx.Single

import timber.log.Timber

/**
 * Asks A9 for a bid on one slot and hands DFP a request builder carrying the bid's key-values. A
 * failed bid gives a plain builder, so the DFP request still goes out.
 */
class A9AdRequester(private val slotUuid: String, private val width: Int, private val height: Int) {

    fun request(context: Context): Single<PublisherAdRequest.Builder> = Single.create { subscriber ->
        DTBAdRequest().apply {
            // One size, tied to this slot's UUID.
            setSizes(DTBAdSize(width, height, slotUuid))
            loadAd(object : DTBAdCallback {
                override fun onSuccess(response: DTBAdResponse) {
                    val builder = PublisherAdRequest.Builder()
                    // A key may carry several values, and all of them are added under that key.
                    response.defaultDisplayAdsRequestCustomParams.forEach { (key, values) -> builder.addCustomTargeting(key, values) }
                    subscriber.onSuccess(builder)
                }

                override fun onFailure(error: AdError) {
                    // Logged at info level, because the failure is absorbed here.
                    Timber.i("A9 bid for %s failed: %s", slotUuid, error.message)
                    subscriber.onSuccess(PublisherAdRequest.Builder())
                }
            })
        }
    }
}
