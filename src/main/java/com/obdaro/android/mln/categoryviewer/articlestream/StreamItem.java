/*
 * Defines the values of one article-stream row as Optionals, plus its click action, which receives
 * the ids of the subcategory showing the row and the row's position.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.View;

import com.obdaro.mlndata.content.Article;
import com.google.common.base.Optional;

/**
 * What one row of the article stream shows; any part may be absent.
 */
public interface StreamItem {
    Optional<String> getTitle();

    Optional<String> getBorderMessage();

    Optional<String> getImageUrl();

    Optional<String> getDescription();

    Optional<String> getDebugText();

    Optional<String> getCallToAction();

    Optional<Article.Style> getStyle();

    void onClicked(View view, String categoryId, String subcategoryId, int position);
}
