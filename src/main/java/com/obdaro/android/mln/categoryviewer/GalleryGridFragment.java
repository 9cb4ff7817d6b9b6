/*
 * Lists every photo entry of every article as its own tile in three columns. It overrides the tap
 * so the photo opens in a full-screen dialog instead of opening its article, and it records a
 * media-open event for each tap.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.MoreObjects;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow subcategory: a grid of every photo of its articles. Tapping a photo opens it over the
 * screen; tapping it again closes it.
 */
public class GalleryGridFragment extends ContentGridFragment {

    public static GalleryGridFragment newInstance(String categoryId, String subcategoryId) {
        GalleryGridFragment fragment = new GalleryGridFragment();
        fragment.setArguments(createArguments(categoryId, subcategoryId));
        return fragment;
    }

    @Override
    protected int getSpanCount() {
        return 3;
    }

    @Override
    protected List<Tile> toTiles(List<Article> articles) {
        // There is one tile per entry, not per article: an article with two photo items of three
        // entries each gives six tiles, all linked to that article for colour and caption.
        List<Tile> tiles = new ArrayList<>();
        for (Article article : articles) {
            for (MediaItem photo : article.getMedia(MediaItem.MediaType.PHOTO)) {
                for (MediaEntry entry : photo.getEntries()) {
                    // The entry's title becomes the tile title; these tiles carry no text line.
                    tiles.add(new Tile(article, entry.getUrl(), entry.getTitle(), null));
                }
            }
        }
        return tiles;
    }

    @Override
    protected void onTileClicked(Tile tile) {
        // A new dialog is built on every tap; tapping its image dismisses it.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.gallery_photo);
        // The caption is the entry title, else the article title; Guava's firstNonNull throws when
        // both are null, so one of them must be set.
        ImageView image = dialog.findViewById(R.id.photo_image);
        // centerInside shows the whole photo, whereas the grid tiles crop it to fill.
        Picasso.with(getActivity()).load(tile.imageUrl).fit().centerInside().into(image);
        ((TextView) dialog.findViewById(R.id.photo_caption)).setText(MoreObjects.firstNonNull(tile.title, tile.article.getTitle()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The event names the photo by its entry title, or by its URL when the entry has no title.
        MLNSession session = MLNSession.getExistingInstance(getActivity());
        session.recordEvent(session.getEventFactory().createMediaOpen(getCategory().getName(), getSubcategory().getName(),
                MediaItem.MediaType.PHOTO, MoreObjects.firstNonNull(tile.title, tile.imageUrl)));
    }

    @Override
    protected String getLoggingTag() {
        return GalleryGridFragment.class.getSimpleName();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.SLIDESHOW;
    }
}
