/*
 * Fragment that provides a black full-screen stage, hidden by default, for web content that asks
 * to go full screen. DefaultChromeClient is built with this fragment as its video callback. Web
 * views that use getChromeClient() hand their custom view to onShowCustomView, which puts it on
 * the stage. onHideCustomView removes it and completes the page's callback. Each change is
 * reported to the activity when the activity is a Listener, and the activity then shows or hides
 * the stage.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;

/**
 * Full-screen stage for web video: the web pages' chrome client hands it the page's custom view
 * (a video going full screen), and the host activity (a Listener) shows or hides the stage.
 */
public class TheaterFragment extends Fragment implements WebBrowserChromeClient.WebViewVideoSupportCallback {

    public interface Listener {
        void onShowStateChanged(boolean running);
    }

    /**
     * Created with the fragment itself, so full-screen requests from any web view that uses this
     * client arrive here.
     */
    private final DefaultChromeClient chromeClient = new DefaultChromeClient(this);
    private FrameLayout stage;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public DefaultChromeClient getChromeClient() {
        return chromeClient;
    }

    public boolean getShowIsRunning() {
        return customView != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nothing here makes the stage visible; the Listener does that when notified.
        stage = new FrameLayout(inflater.getContext());
        stage.setBackgroundColor(Color.BLACK);
        stage.setVisibility(View.GONE);
        return stage;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while one is showing, or a request before the view exists, is declined
        // at once through the callback.
        if (customView != null || stage == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        stage.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        notifyListener(true);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        stage.removeView(customView);
        customView = null;
        // The state is cleared before the page's callback runs, so a nested onHideCustomView call
        // finds no custom view and returns early.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        callback.onCustomViewHidden();
        notifyListener(false);
    }

    private void notifyListener(boolean running) {
        Context host = getActivity();
        // When the activity is not a Listener, the change is not reported.
        if (host instanceof Listener) {
            ((Listener) host).onShowStateChanged(running);
        }
    }
}
