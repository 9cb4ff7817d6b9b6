/*
 * Chooses the Intent that opens an MlnUri by looking at articles the content retriever already
 * holds. Its one static method blocks the calling thread on a cache-only observable until the
 * matching article is emitted or the stream ends. Nothing here loads content.
 */
package com.obdaro.android.mln.content.navigation;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.app.ui.article.ArticleActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;

/**
 * The screen that shows an MlnUri: an article whose main media is a video plays in the media
 * viewer, any other article of a known subcategory opens the article page; anything else opens the
 * category viewer at the URI's subcategory.
 */
public final class MlnUriIntents {
    private MlnUriIntents() {
    }

    /**
     * There are two ways to reach the category viewer: a URI with no article, or an article whose
     * subcategory can't be resolved from the current categories.
     */
    public static Intent forUri(Context context, MlnUri uri) {
        if (uri.hasArticle()) {
            ContentRetriever content = MobileLocalNews.getContentRetriever();
            Optional<Subcategory> subcategory = MlnUris.resolveUri(uri, content.getCategories());
            if (subcategory.isPresent()) {
                // Only articles already loaded are looked at; none is fetched here.
                Article article = content.getContent(subcategory.get(), ContentWarden.CachePolicy.CACHE_ONLY)
                        .filter(uri.getArticleFilter())
                        .toBlocking()
                        .firstOrDefault(null);
                // A null article (not cached, or not matched by the filter) still opens the
                // article page and not the category viewer, because the subcategory was resolved.
                if (article != null && article.getPrimaryMediaType() == MediaItem.MediaType.VIDEO) {
                    // The media viewer gets the URI and the article's guid, so it can find the
                    // same article again.
                    return MediaViewerActivity.newIntent(context, uri, article.getGuid(), 0, MediaItem.MediaType.VIDEO);
                }
                return ArticleActivity.newIntent(context, uri);
            }
        }
        return ViewCategoryActivity.newIntent(context, uri);
    }
}
