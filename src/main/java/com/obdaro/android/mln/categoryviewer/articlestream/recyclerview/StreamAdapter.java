/*
 * Feeds a RecyclerView with a mix of articles and three kinds of ads. Each row is a Placeholder
 * that pairs a view-type code with an index into the list for that type. updateArticles sets the
 * article base layer of displayList, and the inject methods add ad overlays at given adapter
 * positions. getItemViewType, getItemId, onCreateViewHolder and onBindViewHolder all look up the
 * row's placeholder and dispatch on its type. When a holder is attached, it is told it is visible
 * along with the category and subcategory ids.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdInjectable;
import com.obdaro.android.mln.ads.streamads.FacebookAdSupplier;
import com.obdaro.android.mln.ads.streamads.FacebookItemViewHolder;
import com.obdaro.android.mln.ads.streamads.MlnAdSupplier;
import com.obdaro.android.mln.ads.streamads.NativoAdSupplier;
import com.obdaro.android.mln.ads.streamads.NativoViewHolder;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItemView;
import com.obdaro.android.mln.categoryviewer.articlestream.FacebookAdStreamItemView;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class StreamAdapter extends RecyclerView.Adapter<ImpressionViewHolder> implements AdInjectable {
	/**
	 * View-type codes, also stored in each Placeholder. getItemViewType returns them unchanged, so
	 * onCreateViewHolder and onBindViewHolder must handle each value or they throw.
	 */
	private static final int ARTICLE_TYPE = 0;
	private static final int FACEBOOK_TYPE = 1;
	private static final int ADAGOGO_TYPE = 2;
	private static final int NATIVO_TYPE = 3;

	/**
	 * Holds one Placeholder per visible row. Articles come in through updateBase and ads through
	 * insertOverlay. getItemCount is its size.
	 */
	private OverlayList<Placeholder> displayList = new OverlayList<>();

	/**
	 * Null until updateArticles runs. Article placeholders index into this list.
	 */
	private List<ArticleStreamItem> articles = null;
	/**
	 * Indexes into nativoAds for ads injected as unfilled. Each waits to be tracked against the
	 * next article that is bound.
	 */
	private Queue<Integer> nativoTrackingQueue = new LinkedList<>();

	/**
	 * Each ad list only grows, by rebuilding an immutable copy with the new ad appended. An index
	 * held by a placeholder therefore keeps pointing at the same ad.
	 */
	private List<NativoAdSupplier.NativoStreamItem> nativoAds = Collections.emptyList();
	private List<FacebookAdSupplier.FacebookStreamItem> facebookAds = Collections.emptyList();
	private List<MlnAdSupplier.AdagogoAdStreamItem> adagogoAds = Collections.emptyList();

	private final String categoryId;
	private final String subcategoryId;

	/**
	 * Stable ids, which getItemId supplies, let the RecyclerView match rows across
	 * notifyDataSetChanged. Both ids must be non-null; they are passed to every holder when it is
	 * attached.
	 */
	public StreamAdapter(String categoryId, String subcategoryId) {
		setHasStableIds(true);
		this.categoryId = Preconditions.checkNotNull(categoryId);
		this.subcategoryId = Preconditions.checkNotNull(subcategoryId);
	}

	/**
	 * Replaces the article base with one placeholder per article, so placeholder i points at
	 * articles.get(i). ImmutableList.copyOf rejects a null list or null elements. The full
	 * data-set change notice makes every row rebind.
	 */
	public void updateArticles(List<ArticleStreamItem> articles) {
		this.articles = ImmutableList.copyOf(articles);
		ImmutableList.Builder<Placeholder> builder = ImmutableList.builder();
		for (int i = 0; i < this.articles.size(); i++) {
			builder.add(new Placeholder(i, ARTICLE_TYPE));
		}
		displayList.updateBase(builder.build());
		notifyDataSetChanged();
	}

	@Override
	public void injectNativoAd(int position, NativoAdSupplier.NativoStreamItem ad, boolean shouldMarkAdFilled) {
		// The new ad's index comes from the new size: with two ads already held, it gets index 2.
		// A filled ad gets a row at position. An unfilled ad only enters the tracking queue and
		// gets no row.
		nativoAds = new ImmutableList.Builder<NativoAdSupplier.NativoStreamItem>()
				.addAll(nativoAds)
				.add(ad)
				.build();
		int newAd = nativoAds.size() - 1;

		if (shouldMarkAdFilled) {
			Placeholder nativoPlaceholder = new Placeholder(newAd, NATIVO_TYPE);
			displayList.insertOverlay(position, nativoPlaceholder);
			notifyItemInserted(position);
		} else {
			nativoTrackingQueue.add(newAd);
		}
	}

	@Override
	public void injectFacebookAd(int position, FacebookAdSupplier.FacebookStreamItem facebookAd) {
		// Same append-then-insert steps as the filled Nativo path. notifyItemInserted must name
		// the same position the overlay went to, so the RecyclerView updates the right row.
		facebookAds = new ImmutableList.Builder<FacebookAdSupplier.FacebookStreamItem>()
				.addAll(facebookAds)
				.add(facebookAd)
				.build();
		int newAd = facebookAds.size() - 1;
		Placeholder facebookPlaceholder = new Placeholder(newAd, FACEBOOK_TYPE);
		displayList.insertOverlay(position, facebookPlaceholder);
		notifyItemInserted(position);
	}

	@Override
	public void injectAdagogoAd(int position, MlnAdSupplier.AdagogoAdStreamItem ad) {
		adagogoAds = new ImmutableList.Builder<MlnAdSupplier.AdagogoAdStreamItem>()
				.addAll(adagogoAds)
				.add(ad)
				.build();
		int newAd = adagogoAds.size() - 1;
		Placeholder placeholder = new Placeholder(newAd, ADAGOGO_TYPE);
		displayList.insertOverlay(position, placeholder);
		notifyItemInserted(position);
	}

	public boolean isAd(int position) {
		boolean isAdType = false;
		// Positions at or past the end give false instead of failing the lookup.
		if (position < displayList.size()) {
			Placeholder placeholder = displayList.get(position);
			int type = placeholder.type;
			isAdType = (type == FACEBOOK_TYPE ||
					type == ADAGOGO_TYPE ||
					type == NATIVO_TYPE);
		}
		return isAdType;
	}

	public int getAdCount() {
		// Counts Facebook and Adagogo ads only; Nativo ads are not included.
		return facebookAds.size() + adagogoAds.size();
	}

	@Override
	public int getItemViewType(int position) {
		Placeholder placeholder = displayList.get(position);
		return placeholder.type;
	}

	@Override
	public ImpressionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Adagogo ads reuse the article layout and StreamItemViewHolder, and Nativo ads use the
		// same layout with NativoViewHolder. A holder's class therefore follows its type code,
		// which the casts in onBindViewHolder depend on.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ImpressionViewHolder holder;
		switch (viewType) {
			case ARTICLE_TYPE:
			case ADAGOGO_TYPE: {
				ArticleStreamItemView articleStreamItemView = (ArticleStreamItemView) inflater.inflate(R.layout.categoryviewer_article_stream_item, parent, false);
				holder = new StreamItemViewHolder(articleStreamItemView);
				break;
			}
			case FACEBOOK_TYPE: {
				FacebookAdStreamItemView fbView = (FacebookAdStreamItemView) inflater.inflate(R.layout.categoryviewer_fb_stream_item, parent, false);
				holder = new FacebookItemViewHolder(fbView);
				break;
			}
			case NATIVO_TYPE: {
				ArticleStreamItemView nativoView = (ArticleStreamItemView) inflater.inflate(R.layout.categoryviewer_article_stream_item, parent, false);
				holder = new NativoViewHolder(nativoView);
				break;
			}
			default: {
				throw new IllegalStateException("Asked to create a view holder for unknown type " + viewType);
			}
		}
		return holder;
	}

	@Override
	public long getItemId(int position) {
		long result;
		// Returns the id of the item this placeholder indexes in the list for its type. Unknown
		// types give NO_ID.
		Placeholder placeholder = displayList.get(position);
		switch (placeholder.type) {
			case ARTICLE_TYPE: {
				ArticleStreamItem articleStreamItem = articles.get(placeholder.position);
				result = articleStreamItem.getId();
				break;
			}
			case FACEBOOK_TYPE: {
				FacebookAdSupplier.FacebookStreamItem facebookStreamItem = facebookAds.get(placeholder.position);
				result = facebookStreamItem.getId();
				break;
			}
			case ADAGOGO_TYPE: {
				MlnAdSupplier.AdagogoAdStreamItem adagogoAdStreamItem = adagogoAds.get(placeholder.position);
				result = adagogoAdStreamItem.getId();
				break;
			}
			case NATIVO_TYPE: {
				NativoAdSupplier.NativoStreamItem nativoStreamItem = nativoAds.get(placeholder.position);
				result = nativoStreamItem.getId();
				break;
			}
			default: {
				result = RecyclerView.NO_ID;
				break;
			}

		}
		return result;
	}

	@Override
	public void onBindViewHolder(ImpressionViewHolder holder, int position) {
		// Binds the item the placeholder points to. Binding an article also takes one queued
		// unfilled Nativo ad, if any, and tracks that placement against this article's view. With
		// three ads queued, the next three article binds take one each.
		Placeholder placeholder = displayList.get(position);
		switch (placeholder.type) {
			case ARTICLE_TYPE: {
				ArticleStreamItem articleStreamItem = articles.get(placeholder.position);
				articleStreamItem.bindViewHolder((StreamItemViewHolder) holder);

				if (!nativoTrackingQueue.isEmpty()) {
					int adIndex = nativoTrackingQueue.remove();
					nativoAds.get(adIndex).trackUnFilledAdPlacement(holder.itemView);
				}
				break;
			}
			case FACEBOOK_TYPE: {
				FacebookAdSupplier.FacebookStreamItem facebookStreamItem = facebookAds.get(placeholder.position);
				facebookStreamItem.bindHolder((FacebookItemViewHolder) holder);
				break;
			}
			case ADAGOGO_TYPE: {
				MlnAdSupplier.AdagogoAdStreamItem adagogoAdStreamItem = adagogoAds.get(placeholder.position);
				adagogoAdStreamItem.bindHolder((StreamItemViewHolder) holder);
				break;
			}
			case NATIVO_TYPE: {
				NativoAdSupplier.NativoStreamItem nativoStreamItem = nativoAds.get(placeholder.position);
				nativoStreamItem.bindHolder((NativoViewHolder) holder);
				break;
			}
			default: {
				throw new IllegalStateException("Asked to bind a view holder for an unknown type " +
						placeholder.type);
			}

		}
	}

	@Override
	public void onViewAttachedToWindow(ImpressionViewHolder holder) {
		// Runs on every attach, so a row scrolled back into view reports itself visible again.
		super.onViewAttachedToWindow(holder);
		holder.onVisible(categoryId, subcategoryId);
	}

	@Override
	public int getItemCount() {
		return displayList.size();
	}

	/**
	 * type is a view-type code, and position is an index into the list for that type, not an
	 * adapter position.
	 */
	private static class Placeholder {
		public int type;
		public int position;

		public Placeholder(int position, int type) {
			this.type = type;
			this.position = position;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("Type", type)
					.add("Position", position)
					.toString();
		}
	}


}
