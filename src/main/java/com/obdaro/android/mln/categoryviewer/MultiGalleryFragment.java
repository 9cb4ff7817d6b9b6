/*
 * Turns each article into one tile in a two-column grid, with its thumbnail, its title and a
 * label. The label is a fixed video text, or a pluralised count of the article's photos. Taps use
 * ContentGridFragment's default, which opens the article by its guid.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.res.Resources;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi slideshow or video subcategory: one tile per gallery or video article. Tapping one opens
 * it (a video plays in the media viewer, a gallery opens as its article).
 */
public class MultiGalleryFragment extends ContentGridFragment {

    public static MultiGalleryFragment newInstance(String categoryId, String subcategoryId) {
        MultiGalleryFragment fragment = new MultiGalleryFragment();
        fragment.setArguments(createArguments(categoryId, subcategoryId));
        return fragment;
    }

    @Override
    protected int getSpanCount() {
        return 2;
    }

    @Override
    protected List<Tile> toTiles(List<Article> articles) {
        // getResources needs the fragment attached; in the shown code toTiles is only called from
        // showContent, and only while the view exists.
        Resources res = getResources();
        List<Tile> tiles = new ArrayList<>();
        for (Article article : articles) {
            String label;
            if (article.getPrimaryMediaType() == MediaItem.MediaType.VIDEO) {
                label = res.getString(R.string.gallery_video);
            } else {
                // Counts entries, not media items: items with 4 and 3 entries give 7, and
                // getQuantityString picks the plural form for 7 and formats 7 into it.
                int photos = 0;
                for (MediaItem item : article.getMedia(MediaItem.MediaType.PHOTO)) {
                    photos += item.getEntries().size();
                }
                label = res.getQuantityString(R.plurals.gallery_photo_count, photos, photos);
            }
            tiles.add(new Tile(article, article.getThumbnailImage(), article.getTitle(), label));
        }
        return tiles;
    }

    @Override
    protected String getLoggingTag() {
        return MultiGalleryFragment.class.getSimpleName();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        Subcategory subcategory = getSubcategory();
        // Reports the resolved subcategory's own type, so one class serves both multi-slideshow
        // and video subcategories; MULTI_SLIDESHOW is used only when the ids don't resolve.
        return subcategory != null ? subcategory.getSubcategoryType() : SubcategoryType.MULTI_SLIDESHOW;
    }
}
