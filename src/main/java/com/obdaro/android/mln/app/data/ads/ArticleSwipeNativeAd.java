/*
 * Holds an article-swipe native ad's id, image and click URI, all kept by NativeAd.
 */
package com.obdaro.android.mln.app.data.ads;

import android.net.Uri;

/**
 * The native ad shown between swiped articles.
 */
public class ArticleSwipeNativeAd extends NativeAd {
    public ArticleSwipeNativeAd(String id, Uri imageUri, Uri clickUri) {
        super(id, imageUri, clickUri);
    }
}
