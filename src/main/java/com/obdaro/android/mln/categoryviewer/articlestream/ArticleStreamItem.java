/*
 * Turns Article objects into clickable rows for an article stream list. convertArticles builds one
 * ArticleStreamItem per article. Each constructor precomputes the display data: title, media tag
 * text and icon, description, thumbnail, style and, in tooled builds, a debug block. It also
 * builds a navigation URI from the category, subcategory and article GUID. bindViewHolder pushes
 * that data into a StreamItemViewHolder and registers the item as click listener, so a tap starts
 * the activity resolved for the stored URI.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemContainer;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemViewHolder;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class ArticleStreamItem implements View.OnClickListener {
    /**
     * Built once in the constructor and reused by every bindViewHolder call, so rebinding does no
     * conversion work.
     */
    private final StreamItem streamItem;
    private final Article article;
    private final MlnUri navUri;

    private ArticleStreamItem(Context context, Article article, String categoryId, String subcategoryId, boolean debug) {
        this.article = article;
        streamItem = convertArticle(context, article, debug);
        navUri = new MlnNavUri(categoryId, subcategoryId, article.getGuid());
    }

    /**
     * Combines GUID and version, so a new version of the same article gets a different id; e.g.
     * GUID "abc" with version 2 hashes the string "abc2". The int hash is widened to long, so ids
     * stay within int range.
     */
    public long getId() {
        String rawId = article.getGuid() + article.getVersion();
        return rawId.hashCode();
    }

    public void bindViewHolder(StreamItemViewHolder holder) {
        holder.setStreamItem(streamItem);
        holder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (navUri != null) {
            Context context = v.getContext();
            Intent intent = MlnUriIntents.forUri(context, navUri);
            context.startActivity(intent);
        }
    }

    /**
     * Keeps the input order and returns an immutable list, empty for an empty input. The debug
     * flag comes from BuildConfig.TOOLED_MODE, so debug text is only attached in tooled builds.
     */
    public static List<ArticleStreamItem> convertArticles(Context context, List<Article> articles, String categoryId, String subcatId) {
        ImmutableList.Builder<ArticleStreamItem> builder = ImmutableList.builder();
        for (Article article : articles) {
            builder.add(new ArticleStreamItem(context, article, categoryId, subcatId, BuildConfig.TOOLED_MODE));
        }
        return builder.build();
    }

    @NonNull
    private static StreamItemContainer convertArticle(Context context, Article article, boolean debug) {
        // Fails with NullPointerException on a null article before any field is read.
        Preconditions.checkNotNull(article);

        Resources resources = context.getResources();
        StreamItemContainer.Builder builder = StreamItemContainer.builder();
        builder.title(article.getTitle());
        builder.decorationMessage(getMediaTagText(article, resources));
        builder.decorationIconId(getMediaIcon(article, resources));
        builder.description(article.getContentWithoutHTML());
        builder.imageUrl(article.getThumbnailImage());
        builder.id(article.getGuid());
        builder.setStyle(article.getStyle());

        // Only in debug mode is debugText set; it lists one field per line, each prefixed with its
        // label.
        if (debug) {
            String debugText = "GUID:" + article.getGuid() +
                    "\nEndDisplay:" + article.getEndDisplay() +
                    "\nPriority:" + article.getPriority() +
                    "\nOrder:" + article.getOrder() +
                    "\nPubEpoch:" + article.getPubEpoch();
            builder.debugText(debugText);
        }

        return builder.build();
    }

    @Nullable
    private static String getMediaTagText(Article article, Resources resources) {
        // Counts only the media of the article's primary type. Audio gets a tag for any positive
        // count and video a plural-aware tag. Every other type gets a photo tag only for two or
        // more items, so one photo returns null. For example, three videos give the
        // stream_video_tag plural for 3.
        MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        Iterable<MediaItem> mediaItems = article.getMedia(mediaType);
        int mediaCount = Iterables.size(mediaItems);
        String label = null;

        if (mediaCount > 0) {
            switch (mediaType) {
                case AUDIO:
                    // The count is passed as a preformatted string here, unlike the plural lookups
                    // below, which receive it as an int.
                    label = resources.getString(R.string.stream_audio_tag, Integer.toString(mediaCount));
                    break;
                case VIDEO:
                    label = resources.getQuantityString(R.plurals.stream_video_tag, mediaCount, mediaCount);
                    break;
                default: // All others are for some reason, defaulting to photo
                    label = (mediaCount > 1) ?
                            resources.getQuantityString(R.plurals.stream_photo_tag, mediaCount, mediaCount)
                            : null;
                    break;
            }
        }

        return label;
    }

    @NonNull
    private static Integer getMediaIcon(Article article, Resources resources) {
        // -1 means no icon. The choices mirror getMediaTagText: one photo gives -1, while two or
        // more give photo_label. The int is boxed to fit the Integer return type.
        int iconId = -1;
        MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        Iterable<MediaItem> mediaItems = article.getMedia(mediaType);
        int mediaCount = Iterables.size(mediaItems);

        if (mediaCount > 0) {
            switch (mediaType) {
                case AUDIO:
                    iconId = R.drawable.audio_label;
                    break;
                case VIDEO:
                    iconId = R.drawable.video_label;
                    break;
                default: // All others are for some reason, defaulting to photo
                    iconId = (mediaCount > 1) ?
                            R.drawable.photo_label
                            : -1;
                    break;
            }
        }

        return iconId;
    }
}
