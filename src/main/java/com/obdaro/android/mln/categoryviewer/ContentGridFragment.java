/*
 * Shows a subcategory's loaded articles as a RecyclerView grid. Subclasses set the column count
 * and turn the article list into Tiles, and TileAdapter binds those tiles. The base class's load
 * callbacks drive it: onContentUpdated rebuilds the tiles from getContentArticles,
 * onContentUpdateComplete stops the pull-to-refresh spinner, and onContentUpdateError shows a
 * connection message when nothing is on screen. The views exist only between onCreateView and
 * onDestroyView, so every callback checks them for null before use. Pulling down calls
 * requestSubcategoryUpdate to start another load.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * A subcategory page that shows its content as a grid of tiles (image, title, text), coloured by
 * the article's style, pulled down to reload. Tapping a tile opens its article unless the page says
 * otherwise.
 */
public abstract class ContentGridFragment extends SubcategoryContentBaseFragment {

    /** One tile: the article it comes from and what it shows (null parts are hidden). */
    protected static final class Tile {
        /**
         * Gives the tile its colour through the article's style, and tells what a tap opens.
         */
        final Article article;
        final String imageUrl;
        final String title;
        final String text;

        public Tile(Article article, @Nullable String imageUrl, @Nullable String title, @Nullable String text) {
            this.article = article;
            this.imageUrl = imageUrl;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Replaced whole by showContent and never changed in place. It starts empty, so the adapter
     * reports zero rows and the error path can tell that nothing is shown.
     */
    private List<Tile> tiles = Collections.emptyList();
    private RecyclerView grid;
    private SwipeRefreshLayout refresh;
    private TextView message;
    /**
     * True once any load has delivered articles, even an empty list. It separates "not loaded yet"
     * from "loaded with nothing", so the no-content message never shows before the first result.
     * It stays true when the view is recreated.
     */
    private boolean contentArrived;

    protected abstract int getSpanCount();

    protected abstract List<Tile> toTiles(List<Article> articles);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.content_grid_fragment, container, false);
        message = root.findViewById(R.id.content_message);
        grid = root.findViewById(R.id.content_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), getSpanCount()));
        grid.setAdapter(new TileAdapter());
        refresh = root.findViewById(R.id.content_refresh);
        refresh.setOnRefreshListener(this::requestSubcategoryUpdate);
        // The spinner starts on because a load is started right after the view is built;
        // onContentUpdateComplete or onContentUpdateError turns it off.
        refresh.setRefreshing(true);
        // Fills a recreated view from the articles already loaded; before the first load this does
        // nothing.
        showContent();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views dropped, callbacks that arrive after the view is gone skip their UI work
        // instead of touching detached widgets.
        grid = null;
        refresh = null;
        message = null;
    }

    @Override
    public void onContentUpdated() {
        contentArrived = true;
        showContent();
    }

    @Override
    public void onContentUpdateComplete() {
        if (refresh != null) {
            refresh.setRefreshing(false);
        }
    }

    @Override
    public void onContentUpdateError() {
        // Called here because a failing load ends without a completion call, and the spinner must
        // still stop.
        onContentUpdateComplete();
        // Tiles from an earlier load stay on screen after a failed reload; the error text only
        // replaces an empty grid.
        if (message != null && tiles.isEmpty()) {
            message.setText(R.string.connection_error_message);
            message.setVisibility(View.VISIBLE);
        }
    }

    private void showContent() {
        // Needs both the view and a delivered result; otherwise the next onCreateView or
        // onContentUpdated call does the work.
        if (grid == null || !contentArrived) {
            return;
        }
        tiles = toTiles(getContentArticles());
        grid.getAdapter().notifyDataSetChanged();
        // The text is reset each time because onContentUpdateError may have left the connection
        // message. It is only visible when the new tile list is empty.
        message.setText(R.string.no_content_available_message);
        message.setVisibility(tiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void onTileClicked(Tile tile) {
        Context context = getActivity();
        // getActivity is null while the fragment is detached, so a tap then opens nothing.
        if (context != null) {
            startActivity(MlnUriIntents.forUri(context, new MlnNavUri(getCategoryId(), getSubcategoryId(), tile.article.getGuid())));
        }
    }

    private class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return tiles.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_grid_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Tile tile = tiles.get(position);
            View view = holder.itemView;
            ImageView image = view.findViewById(R.id.tile_image);
            // Cancels any image load still running for this recycled ImageView, so an image meant
            // for an earlier tile can't land on this one, even when this tile has no image.
            Picasso.with(view.getContext()).cancelRequest(image);
            image.setVisibility(Strings.isNullOrEmpty(tile.imageUrl) ? View.GONE : View.VISIBLE);
            if (!Strings.isNullOrEmpty(tile.imageUrl)) {
                Picasso.with(view.getContext()).load(tile.imageUrl).fit().centerCrop().into(image);
            }
            bindText(view.findViewById(R.id.tile_title), tile.title);
            bindText(view.findViewById(R.id.tile_text), tile.text);
            Article.Style style = tile.article.getStyle();
            // WARNING and IMPORTANT get their own colours; any other style, null included, gets
            // tile_normal.
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), style == Article.Style.WARNING ? R.color.tile_warning
                    : style == Article.Style.IMPORTANT ? R.color.tile_important : R.color.tile_normal));
            // Set on every bind, so a recycled view opens the tile it shows now and not the one it
            // was first bound to.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTileClicked(tile);
                }
            });
        }

        private void bindText(TextView view, @Nullable String text) {
            view.setText(text);
            // Null and empty text both hide the view, so a tile with only a title shows no blank
            // text line.
            view.setVisibility(Strings.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
