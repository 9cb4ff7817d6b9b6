/*
 * Forwards a page's full-screen video to the app callback. With no app callback, the page is
 * released at once through its own CustomViewCallback.
 */
package com.obdaro.android.mln.web.browser

import android.view.View
import android.webkit.WebChromeClient

/**
 * Hands a page's full-screen video (its custom view) to the callback; without one the page is
 * told at once that the custom view is gone.
 */
open class WebBrowserChromeClient(private val callback: WebViewVideoSupportCallback?) : WebChromeClient() {

    interface WebViewVideoSupportCallback {
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView()
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Here callback is the page's CustomViewCallback and this.callback is the app's. The elvis
        // runs only when the app's is null.
        this.callback?.onShowCustomView(view, callback) ?: callback.onCustomViewHidden()
    }

    override fun onHideCustomView() {
        callback?.onHideCustomView()
    }
}
