/*
 * Loads a native ad during app start-up and wraps it in a LoadingResult whose applier hands the ad
 * to the AdModule. create maps the ad position to a ContextId and defers requestAd until
 * subscription, running it on the IO scheduler. requestAd builds targeting for that ContextId and
 * asks the ad manager's native requester for an ad. createApplier then picks an applier by the
 * ad's runtime type. Once subscribed, a missing context, an unhandled ad type, a timeout or an
 * error each still yields one LoadingResult, without an applier.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import android.location.Location

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.ads.networks.AdTargeting
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeBoxAd
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.kotlin.WeakRef
import com.squareup.picasso.Picasso

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.schedulers.Schedulers

import timber.log.Timber

class NativeAdRequestLoader(context: Context, val contextId: ContextId, val adModule: AdModule) {

    /**
     * Read through WeakRef and typed as nullable; when it yields null, requestAd skips the request
     * and returns null.
     */
    private val context: Context? by WeakRef(context)

    fun requestAd(location: Location?): LoadingResult.Applier? {
        this.context ?.run {
            // These two ContextIds are the only ones create produces; any other value throws, and
            // inside create's deferred block that becomes an error result.
            val adTargeting = when (contextId) {
                ContextId.FRONT_PAGE -> AdTargeting("Front Page", "Front Page", location)
                ContextId.APP_OPEN -> AdTargeting("App Open", "App Open", location)
                else -> throw IllegalStateException("Unable to request ad for unsupported ContextId $contextId")
            }
            // A result that is not a NativeAd fails the cast to createApplier's parameter; the
            // exception reaches onErrorReturn in create and becomes an error result.
            return createApplier(adModule.adManager.createNativeRequester(contextId, adTargeting).request(this))
        }
        return null
    }

    /**
     * Returns null for any NativeAd that is neither an AppOpenNativeAd nor a NativeBoxAd, which
     * create reports as "unable to find ad".
     */
    private fun createApplier(nativeAd: NativeAd): LoadingResult.Applier? {
        if (nativeAd is AppOpenNativeAd) {
            return object : LoadingResult.Applier {
                override fun applyLoadingResult(loadingActivity: AppLoadingActivity) {
                    // Prefetches the ad image with Picasso before storing the ad in the AdModule's
                    // app-open slot.
                    Picasso.with(loadingActivity).load(nativeAd.imageUri.toString()).fetch()
                    adModule.setAppOpenNativeAd(nativeAd)
                }
            }
        } else if (nativeAd is NativeBoxAd) {
            return object : LoadingResult.Applier {
                override fun applyLoadingResult(loadingActivity: AppLoadingActivity) {
                    Picasso.with(loadingActivity).load(nativeAd.imageUri.toString()).fetch()
                    adModule.setFrontPageBoxNativeAd(nativeAd)
                }
            }
        }
        return null
    }

    companion object {
        /**
         * Prefix for result names, e.g. "NativeAdRequestLoader-MOBILE_OPEN" for
         * MlnAdType.MOBILE_OPEN.
         */
        @JvmField val TAG = NativeAdRequestLoader::class.java.simpleName

        @JvmStatic
        fun create(context: Context, location: Location?, positionType: MlnAdType): Observable<LoadingResult> {
            val adModule = MobileLocalNews.getAdModule()
            val name = "$TAG-${positionType.name}"
            // Taken when create is called, not on subscription, so a result's start time also
            // counts any wait before subscribing.
            val startTime = AppLoadingActivity.getElapsedMs()
            // An unsupported position type throws here, synchronously to the caller, before any
            // observable exists, so onErrorReturn never sees it.
            val contextId = when (positionType) {
                MlnAdType.MOBILE_FRONT_BOX -> ContextId.FRONT_PAGE
                MlnAdType.MOBILE_OPEN -> ContextId.APP_OPEN
                else -> throw IllegalStateException("Unknown position type ${positionType.name}")
            }
            val loader = NativeAdRequestLoader(context, contextId, adModule)
            return Observable.defer<LoadingResult> {
                val applier: LoadingResult.Applier? = loader.requestAd(location)
                return@defer if (applier != null) {
                    Observable.just(LoadingResult(name, startTime, applier))
                } else {
                    Observable.just(LoadingResult("$name unable to find ad", startTime))
                }
            }.subscribeOn(Schedulers.io())
                    .timeout(3, TimeUnit.SECONDS) // if this takes longer than three seconds, it's fate is that of an onErrorReturn.
                    .onErrorReturn { error ->
                        Timber.w(error, "Native ad request for %s failed", positionType.name)
                        // The three-second timeout also ends here, so the stream emits a result
                        // instead of failing.
                        LoadingResult("$name error", startTime)
                    }
        }
    }
}
