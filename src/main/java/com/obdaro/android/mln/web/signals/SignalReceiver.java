/*
 * Callbacks for the four kinds of signal a page sends; a ready signal carries no data.
 */
package com.obdaro.android.mln.web.signals;

/**
 * Receives the signals a web page sends the app (see MLNSignalExtension).
 */
public interface SignalReceiver {
    void onNavigationSignal(NavigationSignal signal);

    void onOpenSignal(OpenSignal signal);

    void onReadySignal();

    void onAppEventSignal(AppEventSignal signal);
}
