/*
 * Guards for code that must run off the main thread. A thread with no Looper gets null from
 * myLooper, so it passes the check.
 */
package com.obdaro.android.tools.data;

import android.os.Looper;

public final class Preconditions {
    private Preconditions() {
    }

    /** Throws IllegalStateException with the message when called on the main thread. */
    public static void checkNotMainThread(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
