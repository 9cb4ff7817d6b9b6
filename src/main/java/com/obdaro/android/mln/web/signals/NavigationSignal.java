/*
 * Holds the url a page reported navigating to, set once in the constructor.
 */
package com.obdaro.android.mln.web.signals;

/**
 * The page says it navigated to url.
 */
public class NavigationSignal {
    private final String url;

    public NavigationSignal(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
