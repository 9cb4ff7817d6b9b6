/*
 * Wraps an ArticleStreamItemView so article and Adagogo rows can set their content and click
 * listener through the holder, which passes both straight to the view.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.view.View;

import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItemView;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;

public class StreamItemViewHolder extends ImpressionViewHolder {
	private ArticleStreamItemView streamView;
	public StreamItemViewHolder(ArticleStreamItemView itemView) {
		super(itemView);
		streamView = itemView;
	}

	public void setStreamItem(StreamItem item) {
		streamView.setStreamItem(item);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		streamView.setOnClickListener(listener);
	}

}
