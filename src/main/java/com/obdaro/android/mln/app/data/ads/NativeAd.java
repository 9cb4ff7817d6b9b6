/*
 * Immutable base for the native ad kinds: each subclass only passes the id, image URI and click
 * URI to this constructor. The subclass type tells where the ad is shown.
 */
package com.obdaro.android.mln.app.data.ads;

import android.net.Uri;

/**
 * A native ad of the publisher's ad server: its picture and where a tap on it leads.
 */
public abstract class NativeAd {
    private final String id;
    private final Uri imageUri;
    private final Uri clickUri;

    protected NativeAd(String id, Uri imageUri, Uri clickUri) {
        this.id = id;
        this.imageUri = imageUri;
        this.clickUri = clickUri;
    }

    public String getId() {
        return id;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public Uri getClickUri() {
        return clickUri;
    }

    @Override
    public String toString() {
        // Logs the concrete subclass name, the id and the image URI; the click URI is left out. A
        // front-page ad prints as "NativeBoxAd{id, uri}".
        return getClass().getSimpleName() + "{" + id + ", " + imageUri + "}";
    }
}
