/*
 * Serves native ads from the MLN url, one file per position. createNativeRequest maps the context
 * to an MlnAdType. Each NativeRequest builds a URL with the targeting as its query, fetches it on
 * the calling thread and turns the JSON into that position's NativeAd subclass. A missing ad is
 * null; a transport or status failure is an exception.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context
import android.net.Uri
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd
import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeBoxAd
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.tools.data.DataUtils
import okhttp3.HttpUrl
import okhttp3.Request
import java.io.IOException

/**
 * The publisher's own ad server (Adagogo): the native ad of a position is the JSON document
 * url/<ad type id>.json, {"id", "imageUrl", "clickUrl"}, asked with the targeting as query
 * parameters; 404 means no ad.
 */
class MlnAdNetwork(private val url: String?) : AdNetwork.Native {

    class Factory : AdManager.NetworkFactory {

        /**
         * A config that is not an MlnConfig leaves url null; HttpUrl.parse then rejects it, and
         * each request throws the no-valid-url IOException.
         */
        override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork =
                MlnAdNetwork((networkConfig as? AdNetworkConfig.MlnConfig)?.url)
    }

    /**
     * MEDIA has no ad type, so it is unsupported; every other context's NATIVE slot is supported.
     */
    override fun supports(contextId: ContextId, slotId: SlotId): Boolean =
            slotId == SlotId.NATIVE && adType(contextId) != null

    /**
     * error throws IllegalStateException, so this must follow a true supports.
     */
    override fun createNativeRequest(contextId: ContextId): AdRequest.Native =
            NativeRequest(adType(contextId) ?: error("No MLN native ad for $contextId"))

    private fun adType(contextId: ContextId): MlnAdType? = when (contextId) {
        ContextId.APP_OPEN -> MlnAdType.MOBILE_OPEN
        ContextId.FRONT_PAGE -> MlnAdType.MOBILE_FRONT_BOX
        ContextId.ARTICLE -> MlnAdType.MOBILE_ARTICLE_SWIPE
        ContextId.CATEGORY -> MlnAdType.MOBILE_ARTICLE_STREAM
        else -> null
    }

    private class Body(val id: String?, val imageUrl: String?, val clickUrl: String?)

    /**
     * Inner, so it reads the network's url each time it runs.
     */
    private inner class NativeRequest(val type: MlnAdType) : AdRequest.Native {

        override fun request(context: Context, targeting: AdTargeting): NativeAd? {
            // HttpUrl.parse returns null for any text without an http or https scheme, so such a
            // url fails here before any network call.
            val base = HttpUrl.parse("$url/${type.id}.json") ?: throw IOException("MLN network has no valid url: $url")
            // Parameters go in this order: category, subcategory, lat, lon, then the key-values.
            // addQueryParameter appends, so a key-value named category sends a second category
            // instead of replacing the first.
            val httpUrl = base.newBuilder().apply {
                targeting.category?.let { addQueryParameter("category", it) }
                targeting.subcategory?.let { addQueryParameter("subcategory", it) }
                targeting.location?.let {
                    addQueryParameter("lat", it.latitude.toString())
                    addQueryParameter("lon", it.longitude.toString())
                }
                targeting.keyValues.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            // A new client is built from the app's builder for every request.
            val client = MobileLocalNews.getInstance(context).buildHttpClient().build()
            // use closes the response on every return and throw inside the block.
            client.newCall(Request.Builder().url(httpUrl).build()).execute().use { response ->
                if (response.code() == 404) return null
                if (!response.isSuccessful) throw IOException("MLN ad $httpUrl answered ${response.code()}")
                // A JSON body of null decodes to a null Body, which the next line treats as no ad.
                val body = DataUtils.gson().fromJson(response.body()!!.string(), Body::class.java)
                // Without an image there is no ad, even when the status is 200.
                val image = body?.imageUrl?.let { Uri.parse(it) } ?: return null
                // The click is optional; with none, tapping a stream row does nothing (see
                // AdagogoAdStreamItem.onClick).
                val click = body.clickUrl?.let { Uri.parse(it) }
                return when (type) {
                    MlnAdType.MOBILE_OPEN -> AppOpenNativeAd(body.id, image, click)
                    MlnAdType.MOBILE_FRONT_BOX -> NativeBoxAd(body.id, image, click)
                    MlnAdType.MOBILE_ARTICLE_SWIPE -> ArticleSwipeNativeAd(body.id, image, click)
                    // The stream position has no dedicated class, so it gets an anonymous
                    // NativeAd.
                    MlnAdType.MOBILE_ARTICLE_STREAM -> object : NativeAd(body.id, image, click) {}
                }
            }
        }

        /**
         * Shown in AdRequester's warning log and in its no-ad message.
         */
        override fun toString() = "MLN ${type.id} request"
    }
}
