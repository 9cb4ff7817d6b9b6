/*
 * Holds a front-page box native ad's id, image and click URI, all kept by NativeAd.
 */
package com.obdaro.android.mln.app.data.ads;

import android.net.Uri;

/**
 * The native ad in the box on the front page.
 */
public class NativeBoxAd extends NativeAd {
    public NativeBoxAd(String id, Uri imageUri, Uri clickUri) {
        super(id, imageUri, clickUri);
    }
}
