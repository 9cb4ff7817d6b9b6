/*
 * Base view holder for stream rows, with a hook called when the row comes on screen, given the ids
 * of the subcategory showing it; the default does nothing.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A stream row that is told each time it comes on screen; rows that count impressions (ads)
 * override onVisible.
 */
public class ImpressionViewHolder extends RecyclerView.ViewHolder {
    public ImpressionViewHolder(View itemView) {
        super(itemView);
    }

    public void onVisible(String categoryId, String subcategoryId) {
    }
}
