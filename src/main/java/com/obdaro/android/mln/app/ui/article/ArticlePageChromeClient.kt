/*
 * Blocks JavaScript alert, confirm and prompt dialogs from article pages: each result is cancelled
 * and the URL is logged. Returning true tells the WebView the call was handled, so it shows no
 * dialog of its own.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView

import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient

import timber.log.Timber

class ArticlePageChromeClient(context: Context, callback: WebBrowserChromeClient.WebViewVideoSupportCallback): WebBrowserChromeClient(callback) {



    /**
     * Held through WeakRef so it can read as null; the video progress fallback then returns null.
     */
    val context: Context? by WeakRef(context)


    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.cancel()
        Timber.d("blocking js alert from: " + url)
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.cancel()
        Timber.d("blocking js confirm from: " + url)
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        result.cancel()
        Timber.d("blocking js prompt from: " + url)
        return true
    }

    // Falls back to an empty view while the context is still alive
    override fun getVideoLoadingProgressView(): View? =
        super.getVideoLoadingProgressView() ?: context?.let { View(it) }

}
