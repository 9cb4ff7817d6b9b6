/*
 * Only the first onPageFinished counts: it records that page's host and fires the callback once.
 * Each link goes first to the extensions, in order of adding, and stops at the first one that
 * takes it. Otherwise the load mode decides, read fresh for every link. A link kept inside returns
 * false so the WebView loads it; a link sent outside starts ACTION_VIEW and returns true.
 */
package com.obdaro.android.mln.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Tells its callback when the first page has finished loading, lets extensions take links first,
 * and decides where links open by the load mode the page asks for: 0 normal (links on the page's
 * own host stay in the view, others open outside), 1 external (every link opens outside), 2
 * internal (every link stays in the view). Links that are not web addresses always go to the
 * app that handles them.
 */
public class FirstPageFinishWebClient extends WebViewClient {
    private static final int LOAD_EXTERNAL = 1;
    private static final int LOAD_INTERNAL = 2;

    public interface FirstPageCallback {
        void onPageLoaded(WebView view, String url);
    }

    /** Sees each link before the client; returns true when it handled the link. */
    public interface Extension {
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    private final FirstPageCallback callback;
    private final List<Extension> extensions = new ArrayList<>();
    /**
     * volatile because setLoadMode runs off the UI thread while links are judged on it. Any value
     * other than 1 or 2 acts as 0.
     */
    private volatile int loadMode = 0;
    private boolean firstPageFinished = false;
    private String firstPageHost;

    public FirstPageFinishWebClient(FirstPageCallback callback) {
        this.callback = callback;
    }

    /** Called from page JavaScript (a background thread). */
    public void setLoadMode(int mode) {
        loadMode = mode;
    }

    public void addExtension(Extension extension) {
        extensions.add(extension);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!firstPageFinished) {
            firstPageFinished = true;
            // This is the host of the URL that finished loading, which after redirects can differ
            // from the host first requested.
            firstPageHost = Uri.parse(url).getHost();
            callback.onPageLoaded(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based callback funnels into the string version, so both API levels share one
        // path.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (Extension extension : extensions) {
            if (extension.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
        }
        Uri uri = Uri.parse(url);
        boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        boolean inside;
        if (!web) {
            inside = false;
        } else if (loadMode == LOAD_INTERNAL) {
            inside = true;
        } else if (loadMode == LOAD_EXTERNAL) {
            inside = false;
        } else {
            // Redirects before the first page finished belong to that page.
            inside = !firstPageFinished || Objects.equal(firstPageHost, uri.getHost());
        }
        if (!inside) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // The link still counts as handled, so the view stays on its page.
                Timber.w("Nothing opens %s", url);
            }
        }
        return !inside;
    }
}
