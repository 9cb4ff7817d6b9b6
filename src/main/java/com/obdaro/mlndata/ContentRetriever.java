/*
 * Declares reading an app's category list and the article stream for a feed path provider, with or
 * without a chosen ContentWarden cache policy, or only when the articles have changed.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;

import java.util.List;

import rx.Observable;

/**
 * Read access to one app's categories and the articles of their feed paths.
 */
public interface ContentRetriever {

    List<Category> getCategories();

    Observable<Article> getContent(FeedPathProvider provider);

    Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy cache);

    /**
     * Emits the provider's articles only when their version checksum differs from the existing
     * ones; completes empty otherwise.
     */
    Observable<Article> getContentIfNewer(FeedPathProvider provider, Iterable<Article> existingArticles);
}
