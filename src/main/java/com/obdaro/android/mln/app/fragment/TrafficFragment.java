/*
 * Shows a traffic subcategory's articles in a single-column grid, turning each article into one
 * tile with its title and the text from getContentWithoutHTML; the base grid fragment calls these
 * hooks to lay out, build tiles, log and pick the subcategory type.
 */
package com.obdaro.android.mln.app.fragment;

import com.obdaro.android.mln.categoryviewer.ContentGridFragment;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.SubcategoryType;

import java.util.ArrayList;
import java.util.List;

/**
 * A traffic subcategory: its reports, warnings and notices coloured by their style.
 */
public class TrafficFragment extends ContentGridFragment {

    public static TrafficFragment newInstance(String categoryId, String subcategoryId) {
        TrafficFragment fragment = new TrafficFragment();
        fragment.setArguments(createArguments(categoryId, subcategoryId));
        return fragment;
    }

    @Override
    protected int getSpanCount() {
        return 1;
    }

    @Override
    protected List<Tile> toTiles(List<Article> articles) {
        // Makes one tile per article, in the articles' order; an empty list gives no tiles.
        List<Tile> tiles = new ArrayList<>();
        for (Article article : articles) {
            tiles.add(new Tile(article, null, article.getTitle(), article.getContentWithoutHTML()));
        }
        return tiles;
    }

    @Override
    protected String getLoggingTag() {
        return TrafficFragment.class.getSimpleName();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.TRAFFIC;
    }
}
