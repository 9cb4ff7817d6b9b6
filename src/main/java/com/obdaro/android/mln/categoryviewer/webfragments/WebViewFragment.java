/*
 * Gives SubcategoryBaseWebViewFragment the URL kept in its arguments and a chrome client. It takes
 * the host activity's shared client when the context implements Host, and the inherited client
 * otherwise.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebChromeClient;

import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.SubcategoryType;

/**
 * A WEB_VIEW subcategory's page: loads the subcategory's path. In a Host the page's full-screen
 * video plays in the host's theater.
 */
public class WebViewFragment extends SubcategoryBaseWebViewFragment {
    private static final String PATH_KEY = WebViewFragment.class.getCanonicalName() + ".PATH";

    public interface Host {
        DefaultChromeClient getChromeClient();
    }

    public static WebViewFragment newInstance(String categoryId, String subcategoryId, String path) {
        WebViewFragment fragment = new WebViewFragment();
        // Kept in the arguments Bundle, so the path survives the system recreating the fragment.
        Bundle args = createArguments(categoryId, subcategoryId);
        args.putString(PATH_KEY, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTargetUrl() {
        return getArguments().getString(PATH_KEY);
    }

    @Override
    protected WebChromeClient getWebChromeClient(Context context) {
        // The context is checked on every call, so a fragment in an activity that isn't a Host
        // still works with the default client.
        return context instanceof Host ? ((Host) context).getChromeClient() : super.getWebChromeClient(context);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEB_VIEW;
    }
}
