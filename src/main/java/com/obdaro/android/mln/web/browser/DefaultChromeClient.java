/*
 * Passes its callback, which may be null, straight to WebBrowserChromeClient and adds nothing
 * else.
 */
package com.obdaro.android.mln.web.browser;

/**
 * The chrome client of the category viewer's web pages; full-screen video goes to the callback
 * (the theater), or is declined when it is null.
 */
public class DefaultChromeClient extends WebBrowserChromeClient {
    public DefaultChromeClient(WebViewVideoSupportCallback callback) {
        super(callback);
    }
}
