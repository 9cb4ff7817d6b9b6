/*
 * Shows a sponsored article's landing page: a title, a byline, author and preview images taken
 * from the ad data, and a WebView that loads the article URL. The ad data must reach the fragment
 * through newFragment, because onCreate reads it back from the arguments Bundle and throws if it
 * is absent. onCreateView binds the views, installs WebClient and fills them in. onResume and
 * onPause resume or pause the WebView and start or stop a repeating layout request, which keeps
 * running until WebClient reports a finished page. Links tapped inside the page open in another
 * activity rather than in the WebView.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.articleConfig
import com.obdaro.android.mln.kotlin.postLoop
import com.squareup.picasso.Picasso
import net.nativo.sdk.NativoAdData
import timber.log.Timber

/** Finds a child view of the expected type, failing loudly when it is missing or of another type. */
private inline fun <reified T : View> View.findView(id: Int): T {
    // findViewById can return null, and the safe cast turns both a null result and a view of
    // another type into the same exception.
    val found: View? = findViewById(id)
    return found as? T
            ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id)
                    + " and type " + T::class.java.simpleName)
}

class NativoLandingFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newFragment(adData: NativoAdData): NativoLandingFragment {
            val newFragment = NativoLandingFragment()
            val args = Bundle()
            args.putSerializable(ARGS_AD_DATA, adData)
            newFragment.arguments = args
            return newFragment
        }

        /**
         * Prefixing the key with the class's canonical name keeps it from clashing with other keys
         * in the same Bundle.
         */
        private val ARGS_AD_DATA = NativoLandingFragment::class.java.canonicalName + ".ARGS_AD_DATA"
    }
    /**
     * Holds the Runnable returned by postLoop so that stopWebLayout can remove it from the
     * WebView's queue; it is null until requestWebLayout first runs.
     */
    private var layoutLoop: Runnable? = null
    private lateinit var titleView: TextView
    private lateinit var authorImageView: ImageView
    private lateinit var authorBylineView: TextView
    private lateinit var previewImageView: ImageView
    private lateinit var webContentView: WebView
    private lateinit var webClient: WebClient
    private lateinit var adData: NativoAdData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adData = arguments.getSerializable(ARGS_AD_DATA) as? NativoAdData
                ?: throw IllegalStateException("Unable to create native landing page without ad data")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater!!.inflate(R.layout.fragment_nativo_native_landing_page, container, false)
        titleView = rootView.findView(R.id.content_title)
        authorImageView = rootView.findView(R.id.author_image)
        authorBylineView = rootView.findView(R.id.author_byline)
        previewImageView = rootView.findView(R.id.preview_image)
        webContentView = rootView.findView(R.id.web_content)
        webContentView.articleConfig()
        webClient = WebClient()
        webContentView.webViewClient = webClient
        // The loop starts before configureNativeElements begins loading the article, so no page
        // has finished yet and the loop repeats.
        requestWebLayout()

        configureNativeElements(inflater.context)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        webContentView.onResume()
        requestWebLayout()
    }

    override fun onPause() {
        super.onPause()
        webContentView.onPause()
        stopWebLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Loads a blank page so the article's content is cleared before the WebView is destroyed.
        webContentView.loadUrl("about:blank")
        webContentView.destroy()
    }

    fun requestWebLayout() {
        // Only one loop runs: the one started before (onCreateView, then onResume) is stopped.
        stopWebLayout()
        layoutLoop = webContentView.postLoop(500, 1000) {
            it.requestLayout()
            Timber.i("Looping to request layout and will repeat = ${!webClient.hasFinished}")
            // Returns true until onPageFinished has set hasFinished; the log message reports the
            // same value as whether the loop will repeat.
            !webClient.hasFinished
        }
    }

    fun stopWebLayout() {
        // Removing a Runnable that has already run or been removed does nothing, so this may be
        // called again even though layoutLoop is never reset to null.
        layoutLoop?.let {
            webContentView.removeCallbacks(it)
        }
    }

    fun configureNativeElements(context: Context) {
        titleView.text = adData.title
        // The author's name fills the placeholder in the nativo_author_string format resource.
        authorBylineView.text = getString(R.string.nativo_author_string, adData.authorName)
        Picasso.with(context).load(adData.authorImg).into(authorImageView)
        Picasso.with(context).load(adData.previewImageURL).into(previewImageView)
        webContentView.loadUrl(adData.sponsoredArticleURL)
    }

    class WebClient : WebViewClient() {
        /**
         * Read by the layout loop. It becomes true on the first finished page and is never reset
         * to false.
         */
        var hasFinished: Boolean = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view?.requestLayout()
            hasFinished = true
        }

        /**
         * Every link the WebView would follow goes to an ACTION_VIEW intent instead, and returning
         * true stops the WebView from loading it. EXTRA_APPLICATION_ID marks the intent as coming
         * from this app, so a browser can reuse the tab it opened for this app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

            val context = view!!.context
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
            context.startActivity(intent)
            return true
        }
    }
}
