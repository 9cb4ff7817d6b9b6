// Stand-in for the Amazon A9 (DTB) ads SDK (not available here): registration of the app key.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;
    private final String appKey;

    private AdRegistration(String appKey) { this.appKey = appKey; }

    /**
     * The context is unused here, unlike the SDK, which initialises with it.
     */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) instance = new AdRegistration(appKey);
        return instance;
    }

    public static void useGeoLocation(boolean use) {}
    public static void enableLogging(boolean enable) {}
    public static void enableTesting(boolean enable) {}
}
