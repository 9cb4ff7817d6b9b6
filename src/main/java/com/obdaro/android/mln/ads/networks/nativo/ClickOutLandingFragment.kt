/*
 * Shows a sponsored article's web page inside a full-size WebView, using ad data passed in through
 * the fragment arguments. newInstance stores the ad data as a serializable argument, and onCreate
 * reads it back. onCreateView then builds the WebView and loads the article URL. Pause, resume and
 * destroy calls are forwarded to the WebView. onCreate must run before onCreateView so that adData
 * is set when the URL is read.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obdaro.android.mln.kotlin.articleConfig
import net.nativo.sdk.NativoAdData

class ClickOutLandingFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(adData: NativoAdData) = ClickOutLandingFragment().apply {
            arguments = Bundle().apply {
                putSerializable(EXTRA_AD_DATA, adData)
            }
        }

        /**
         * The key is prefixed with the canonical class name so it cannot clash with other keys in
         * the same arguments bundle.
         */
        private val EXTRA_AD_DATA: String = ClickOutLandingFragment::class.java.canonicalName + ".EXTRA_AD_DATA"
    }

    private lateinit var adData: NativoAdData
    private lateinit var webView: WebView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument or one of the wrong type fails fast with an IllegalStateException.
        adData = (arguments?.getSerializable(EXTRA_AD_DATA)
                as? NativoAdData) ?: throw IllegalStateException("Unable to create clickout landing page without valid ad data")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        webView = WebView(inflater!!.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            webViewClient = WebClient()
            articleConfig()
            // Uses the adData set in onCreate, which the fragment lifecycle always runs before
            // this method.
            loadUrl(adData.sponsoredArticleURL)
        }
        return webView
    }

    override fun onPause() {
        super.onPause()
        // Pausing the WebView stops its timers and media while the fragment is in the background.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the WebView's resources only when the fragment itself is destroyed, not when its
        // view is.
        webView.destroy()
    }

    class WebClient : WebViewClient() {
        /**
         * Returning false lets the WebView load every link itself instead of handing it to another
         * app; the two overloads cover the request-based and URL-string callbacks.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false
    }
}
