/*
 * Serves sponsored stream items from the Nativo SDK, one per get() call, and refills a local queue
 * with a blocking SDK request whenever the queue is empty. Requester wraps the SDK's
 * callback-based adContentForSection in an RxJava Observable. Its AdListener forwards ads from
 * either listener path to the subscriber and then ends with one terminal event. Each ad taken from
 * the queue becomes a NativoStreamItem, which builds the feed's StreamItem, hands itself to an
 * AdInjectable and starts placement tracking through the shared NativoTracker.
 */
package com.obdaro.android.mln.ads.streamads

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemContainer
import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.mln.session.MLNSession
import com.google.common.base.Optional

import net.nativo.sdk.NativoAdData
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.NativoTracker

import rx.Observable
import rx.Subscriber

import timber.log.Timber

class NativoAdSupplier(val context: Context, feedList: ViewGroup, val sectionUrl: String?) : StreamAdSupplier {

    private val sdk: NativoSDK
    /**
     * Built once over the feed list and passed to every NativoStreamItem this supplier creates,
     * for both filled and unfilled placements.
     */
    private val tracker: NativoTracker
    private val adList = mutableListOf<NativoAdData>()
    private var enableTestFill = false // setting 'true' returns fake content for this section

    init {
        sdk = NativoSDK.sharedInstance(context)

        tracker = NativoTracker(feedList)

        val debugMode = MLNSession.getExistingInstance(context).inDebugMode()
        Timber.i("Created NativoAdSupplier(logging=%B, testAds=%B) for section URL %s", debugMode, enableTestFill, sectionUrl)
        NativoSDK.enableDevLogs(debugMode)
        NativoSDK.enableTestAdvertisements(enableTestFill)
    }


    /**
     * Blocks the calling thread during a refill: toBlocking().first() waits until the Requester's
     * Observable completes, and an SDK error surfaces here as an exception.
     */
    override fun get(): Optional<AdInjectable.Injector> {
        // Refill the ad list with a blocking request once it has run empty
        if (adList.isEmpty()) {
            // This local shadows the property. With a null sectionUrl, a fixed test URL is used
            // only when test fill is on; otherwise no request is made.
            val sectionUrl = sectionUrl ?: if (enableTestFill) "test-section-url" else null
            if (sectionUrl == null) {
                Timber.w("Skipping ad request because sectionUrl is null")
            } else {
                // toList gathers every onNext into one list, emitted on onCompleted. An empty
                // response therefore yields an empty list, so the result is absent.
                val adListResponse: List<NativoAdData> = Requester.requestAds(sdk, sectionUrl)
                        .toList()
                        .toBlocking()
                        .first()
                Timber.d("Received %d ads for sectionUrl %s", adListResponse.size, sectionUrl)
                adList.addAll(adListResponse)
            }
        }

        // Ads are served first in, first out, one per call.
        val streamItem = if (adList.isEmpty()) {
            null
        } else {
            val adData = adList.removeAt(0)

            val authorString = context.getString(R.string.stream_sponsored_content, adData.authorName)
            NativoStreamItem(authorString, adData, tracker)
        }
        return Optional.fromNullable(streamItem)
    }

    /**
     * Holds one ad, maps its fields onto a StreamItem for display and ties placement tracking to
     * the shared tracker.
     */
    class NativoStreamItem(authorString: String, val adData: NativoAdData, val tracker: NativoTracker) : AdInjectable.Injector {

        val debugText = "N - Type: ${adData.adType} Id: ${adData.placementID}"

        val streamItem: StreamItem = StreamItemContainer.builder()
                .title(adData.title)
                .imageUrl(adData.previewImageURL)
                .description(adData.previewText)
                .debugText(debugText)
                .borderMessage(authorString)
                .build()


        /**
         * Widens adData.hashCode(), so two ads whose data hash alike get the same id.
         */
        fun getId(): Long {
            return adData.hashCode().toLong()
        }

        override fun injectAd(position: Int, insertable: AdInjectable) {
            // Passes this injector together with the ad's content-availability flag.
            insertable.injectNativoAd(position, this, adData.isAdContentAvailable)
        }

        fun bindHolder(viewHolder: NativoViewHolder) {
            tracker.startAdPlacementTrackingOnView(viewHolder.itemView, adData)
            viewHolder.setStreamItem(this)
        }

        /**
         * Starts tracking on an arbitrary view rather than on a bound NativoViewHolder.
         */
        fun trackUnFilledAdPlacement(view: View) {
            tracker.startAdPlacementTrackingOnView(view, adData)
        }
    }


    /**
     * The constructor is private, so instances come only from requestAds.
     */
    private class Requester private constructor(
            val sdk: NativoSDK,
            val sectionUrl: String
    ) : Observable.OnSubscribe<NativoAdData> {


        override fun call(subscriber: Subscriber<in NativoAdData?>) {
            val adListener = AdListener(subscriber)

            sdk.adContentForSection(sectionUrl, adListener)
        }

        private class AdListener(subscriber: Subscriber<in NativoAdData?>) :
                NativoSDK.NativoInfiniteScrollAdListener, NativoSDK.NativoAdListener {
            /**
             * The delegate can yield null, and every callback checks for that before delivering.
             */
            private val subRef: Subscriber<in NativoAdData?>? by WeakRef(subscriber)
            private var complete: Boolean = false

            /**
             * Turns false after the first callback or once the subscriber is gone or unsubscribed.
             * This keeps events from being sent after a terminal one.
             */
            private val notDone: Boolean
                get() = !complete && subRef?.isUnsubscribed == false

            override fun nativoInfiniteScrollAdSuccess(nativoAdData: NativoAdData?) {
                if (notDone) {
                    // The infinite-scroll path yields one ad, or none when it is null, then
                    // completes.
                    nativoAdData?.let { subRef?.onNext(it) }
                    subRef?.onCompleted()
                }
                complete = true
            }

            /**
             * Reads subRef once, so the same subscriber gets every ad in order and then
             * onCompleted. A null list completes with no ads.
             */
            override fun nativoAdResponseSuccess(nativoAdResponse: List<NativoAdData>?) {
                val subscriber = subRef
                if (notDone && subscriber != null) {
                    nativoAdResponse?.forEach { subscriber.onNext(it) }
                    subscriber.onCompleted()
                }
                complete = true
            }

            override fun nativoInfiniteScrollAdFailure(e: Exception?) = onError(e!!)
            override fun nativoAdResponseFailure(e: Exception?) = onError(e!!)

            private fun onError(error: Exception) {
                if (notDone) {
                    subRef?.onError(error)
                }
                complete = true
            }
        }


        companion object {

            @JvmStatic
            fun requestAds(sdk: NativoSDK, sectionUrl: String): Observable<NativoAdData> {
                val requester = Requester(sdk, sectionUrl)
                // Observable.create runs call() on each subscription, so each subscriber triggers
                // its own SDK request.
                return Observable.create(requester)
            }
        }
    }
}
