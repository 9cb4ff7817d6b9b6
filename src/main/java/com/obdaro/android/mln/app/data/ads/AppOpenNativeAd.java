/*
 * Holds an app-open native ad's id, image and click URI, all kept by NativeAd.
 */
package com.obdaro.android.mln.app.data.ads;

import android.net.Uri;

/**
 * The native ad shown while the app opens.
 */
public class AppOpenNativeAd extends NativeAd {
    public AppOpenNativeAd(String id, Uri imageUri, Uri clickUri) {
        super(id, imageUri, clickUri);
    }
}
