/*
 * Wraps one Facebook NativeAd load as an RxJava Observable that emits the ad when it loads and
 * then completes. A load error fails it with a RuntimeException that carries the SDK's error
 * message. The context is held through WeakRef; when it is gone, the observable completes without
 * emitting. requestNativeAd subscribes on the main thread and drops items under backpressure.
 */
package com.obdaro.android.mln.app.interactor.utils

import android.content.Context

import com.obdaro.android.mln.kotlin.WeakRef
import com.facebook.ads.AbstractAdListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

class FacebookNativeOnSubscribe(context: Context,
                                private val placementId: String)
: Observable.OnSubscribe<NativeAd> {
    private val context by WeakRef(context)

    override fun call(sub: Subscriber<in NativeAd>) {
        // SafeSubscriber makes the downstream ignore any callback that arrives after a terminal
        // event.
        val safeSub = SafeSubscriber(sub)
        val facebookAd = context?.let { NativeAd(it, placementId) }
        if (facebookAd == null) safeSub.onCompleted()
        else {
            facebookAd.setAdListener(object : AbstractAdListener() {
                override fun onError(ad: Ad?, error: AdError?) {
                    safeSub.onError(RuntimeException(error?.errorMessage))
                }

                override fun onAdLoaded(ad: Ad?) {
                    safeSub.onNext(facebookAd)
                    safeSub.onCompleted()
                }
            })
            // Loading starts only after the listener is set, so the listener is in place for the
            // load result.
            facebookAd.loadAd()
        }
    }

    companion object {
        @JvmStatic
        fun requestNativeAd(context: Context, placementId: String): Observable<NativeAd> {
            return Observable.create(FacebookNativeOnSubscribe(context, placementId))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .onBackpressureDrop()
        }
    }
}
