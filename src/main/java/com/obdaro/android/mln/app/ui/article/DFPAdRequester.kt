/*
 * Builds and loads a Google DFP banner for one ad slot, then passes the loaded PublisherAdView to
 * a callback, or null if anything fails. requestAd starts from an A9-prepared request builder when
 * an A9AdRequester is present, or from a plain builder otherwise. setTargeting adds slot
 * targeting, the content URL and location, and DFPOnSubscribe then loads the view on the main
 * thread. Only the latest Rx subscription is kept in sub, so a new request or clearRequest cancels
 * the previous one, which also detaches that view's listener.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.mediation.admob.AdMobExtras

import java.lang.ref.WeakReference

import rx.Observable
import rx.Single
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add

import timber.log.Timber

class DFPAdRequester constructor(
        private val adModule: AdModule,
        private val dfpAdUnit: String,
        val a9AdRequester: A9AdRequester?,
        val contextId: ContextId,
        val slotId: SlotId,
        val adSize: AdSize
) {

    /**
     * Holds the subscription of the most recent requestAd call; each call replaces it.
     */
    private var sub: Subscription? = null

    fun clearRequest(): Unit? = sub?.let {
        it.unsubscribe()
    }

    /**
     * The previous subscription is cancelled before the new one is stored, so at most one load
     * reports to a callback at a time. Each request calls callback exactly once, with the view or
     * with null.
     */
    fun requestAd(context: Context, category: String, subcategory: String, contentUrl: String?, callback: (PublisherAdView?) -> Unit) = sub?.unsubscribe().let {

        sub = (a9AdRequester?.request(context)
                ?: Single.just(PublisherAdRequest.Builder()))
            .map { it.setTargeting(category, subcategory, contentUrl) }
            .flatMap {

                // If the Context has already been collected, DFPOnSubscribe completes without a
                // value. toSingle turns that into an error, so the callback receives null.
                Observable.create(DFPOnSubscribe(context, dfpAdUnit, adSize, it.build()))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .toSingle()
            }
            .subscribe(
                {
                    Timber.d("DFP Ad request successful context=%s slot=%s size=%s a9=%B -- nav=%s/%s link=%s",
                            contextId, slotId, adSize, a9AdRequester != null, category, subcategory, contentUrl)
                    callback(it)
                },
                {
                    Timber.i(it, "DFP Ad: %s (context=%s slot=%s size=%s a9=%B -- nav=%s/%s %s)",
                            it.message ?: it, contextId, slotId, adSize, a9AdRequester != null, category, subcategory, contentUrl)
                    callback(null)
                })
    }

    private fun PublisherAdRequest.Builder.setTargeting(category: String?, subcategory: String?, contentUrl: String?): PublisherAdRequest.Builder {

        val slotConfig = adModule.adConfiguration.getSlotConfiguration(contextId, slotId)

        // A null or blank URL is skipped rather than sent as an empty content URL.
        if (!contentUrl.isNullOrBlank()) {
            this.setContentUrl(contentUrl)
        }


        // Only AdMob extras are used. Each bundle is flattened into key/value pairs: String values
        // become single-value targeting, List values become multi-value targeting, and any other
        // value type is dropped.
        GoogleAdRequestUtils.getMediationExtras(adModule.appAdvisor, category, subcategory, slotConfig.targeting)
            .filterIsInstance<AdMobExtras>()
            .flatMap { mediationExtra ->
                mediationExtra.extras.keySet().map { key -> key to mediationExtra.extras[key] }
            }
            .forEach { (key, value) ->
                when (value) {
                    is String -> addCustomTargeting(key, value)
                    is List<*> -> addCustomTargeting(key, value as List<String>)
                }
            }
        setLocation(MobileLocalNews.getDetectedLocation())
        return this
    }

    private class DFPOnSubscribe(
        context: Context,
        val adUnit: String,
        val adSize: AdSize,
        val adRequest: PublisherAdRequest)
        : Observable.OnSubscribe<PublisherAdView> {

        /**
         * Held weakly so a pending request does not keep the Context alive. The view is built only
         * if the Context still exists at subscribe time.
         */
        val contextRef = WeakReference(context)

        override fun call(t: Subscriber<in PublisherAdView>?) {
            val subscriber = t!!
            // The also block runs only with a live Context. The null comparison is true only when
            // the Context was already collected.
            if (contextRef.get()?.also { context ->

                var canceled = false

                PublisherAdView(context)
                    .apply {
                        tag = context.getString(R.string.bottom_banner_behavior_dodge_me)
                        adUnitId = adUnit
                        setAdSizes(adSize)
                        adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                if (!canceled && !subscriber.isUnsubscribed) {
                                    subscriber.onNext(this@apply)
                                    subscriber.onCompleted()
                                }
                            }

                            override fun onAdFailedToLoad(errorCode: Int) {
                                if (!canceled && !subscriber.isUnsubscribed) {
                                    subscriber.onError(IllegalStateException("DFP ad failed to load, error code $errorCode"))
                                }
                            }
                        }
                        // stop reporting to the subscriber once it has gone away
                        subscriber.add {
                            // Removing the listener also drops the view's path back to the
                            // subscriber, so a late load result reaches nobody.
                            canceled = true
                            adListener = null
                        }
                        // Loading starts only after the listener and the cancel hook are in place,
                        // so no result can arrive unobserved.
                        loadAd(adRequest)
                    }
            } == null) {
                if (!subscriber.isUnsubscribed) {
                    // Completing with no item is how a missing Context is reported downstream.
                    subscriber.onCompleted()
                }
            }
        }
    }
}
