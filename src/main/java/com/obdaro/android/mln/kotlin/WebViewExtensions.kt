/*
 * An extension that configures a WebView for article pages in one call. It must run before content
 * is loaded for the settings to apply to that load.
 */
package com.obdaro.android.mln.kotlin

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * The settings article pages load with: wide viewport fitted to the screen, JavaScript and DOM
 * storage on, no cache and no zoom controls.
 */
fun WebView.articleConfig() {
    // Focusable in touch mode, so the page can take focus when touched.
    isFocusable = true
    isFocusableInTouchMode = true
    settings.apply {
        loadWithOverviewMode = true
        useWideViewPort = true
        javaScriptEnabled = true
        setRenderPriority(WebSettings.RenderPriority.HIGH)
        // LOAD_NO_CACHE always fetches resources from the network, never from the HTTP cache.
        cacheMode = WebSettings.LOAD_NO_CACHE
        domStorageEnabled = true
        databaseEnabled = true
        displayZoomControls = false
    }
    scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
}
