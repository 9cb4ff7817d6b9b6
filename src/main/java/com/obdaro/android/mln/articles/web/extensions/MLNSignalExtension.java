/*
 * Intercepts WebView navigation for the mlnsignal scheme and turns each such link into a typed
 * call on a SignalReceiver. The signal name comes from the URI host and its single argument from a
 * query parameter. Links of any other scheme return false so normal handling continues.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;

/**
 * Takes the links a page uses to signal the app, mlnsignal://SIGNAL?..., and passes them to the
 * receiver: open?target=URI, navigate?url=URL, ready, event?name=NAME. Other links go on.
 */
public class MLNSignalExtension implements FirstPageFinishWebClient.Extension {
    private static final String SCHEME = "mlnsignal";

    private final SignalReceiver receiver;

    public MLNSignalExtension(SignalReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        String signal = uri.getHost();
        if ("open".equals(signal)) {
            receiver.onOpenSignal(new OpenSignal(uri.getQueryParameter("target")));
        } else if ("navigate".equals(signal)) {
            receiver.onNavigationSignal(new NavigationSignal(uri.getQueryParameter("url")));
        } else if ("ready".equals(signal)) {
            receiver.onReadySignal();
        } else if ("event".equals(signal)) {
            receiver.onAppEventSignal(new AppEventSignal(uri.getQueryParameter("name")));
        }
        // Every mlnsignal link is consumed, including one with an unknown signal name, which is
        // dropped without any receiver call.
        return true;
    }
}
