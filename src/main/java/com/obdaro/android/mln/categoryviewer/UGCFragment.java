/*
 * Shows each reader submission as a full-width tile in one column, with its first photo, its title
 * and its content stripped of HTML; taps open the article.
 */
package com.obdaro.android.mln.categoryviewer;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A user generated content subcategory: what readers sent, each with its first photo and text.
 */
public class UGCFragment extends ContentGridFragment {

    public static UGCFragment newInstance(String categoryId, String subcategoryId) {
        UGCFragment fragment = new UGCFragment();
        fragment.setArguments(createArguments(categoryId, subcategoryId));
        return fragment;
    }

    @Override
    protected int getSpanCount() {
        return 1;
    }

    @Override
    protected List<Tile> toTiles(List<Article> articles) {
        List<Tile> tiles = new ArrayList<>();
        for (Article article : articles) {
            // Ends as the first non-null URL among all photo entries, in item order and then entry
            // order. A null URL is skipped because a later one can still fill photo. It stays null
            // when the article has no photo, which hides the image.
            String photo = null;
            for (MediaItem item : article.getMedia(MediaItem.MediaType.PHOTO)) {
                for (MediaEntry entry : item.getEntries()) {
                    photo = photo == null ? entry.getUrl() : photo;
                }
            }
            tiles.add(new Tile(article, photo, article.getTitle(), article.getContentWithoutHTML()));
        }
        return tiles;
    }

    @Override
    protected String getLoggingTag() {
        return UGCFragment.class.getSimpleName();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.UGC;
    }
}
