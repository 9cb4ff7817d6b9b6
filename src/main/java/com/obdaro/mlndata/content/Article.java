/*
 * Holds a parsed feed article and derives views of it: plain text from the HTML content, media
 * filtered by type with a primary media type, a share title with a fallback, and a total ordering
 * for sorting. Fields are only read here, and missing media or content are treated as empty.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.List;

/**
 * One item of an article feed. Articles sort by priority (highest first), then feed order, then
 * newest publication, then guid, so distinct guids never compare as equal.
 */
public class Article implements Comparable<Article>, Shareable {

    public enum Type {
        NEWS,
        WEATHER
    }

    public enum Style {
        NORMAL,
        IMPORTANT,
        WARNING
    }

    private String guid;
    private String version;
    private Type type;
    private String title;
    /** HTML. */
    private String content;
    private String thumbnailImage;
    private Style style;
    /** Epoch millis after which the article is no longer shown; null for no end. */
    private Long endDisplay;
    private int priority;
    private int order;
    private long pubEpoch;
    private String shareLink;
    private String shareTitle;
    private List<MediaItem> media;

    public String getGuid() {
        return guid;
    }

    public String getVersion() {
        return version;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * The content as plain text: tags dropped, the common entities decoded, whitespace collapsed.
     */
    public String getContentWithoutHTML() {
        if (content == null) {
            return "";
        }
        // Script and style blocks go first, with their bodies, because the general tag strip would
        // otherwise leave their code as text. &amp; is decoded last so that &amp;lt; yields the
        // text &lt; rather than <. Example: <p>A &amp; B</p> becomes A & B.
        return content.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public Style getStyle() {
        return style;
    }

    public Long getEndDisplay() {
        return endDisplay;
    }

    public int getPriority() {
        return priority;
    }

    public int getOrder() {
        return order;
    }

    public long getPubEpoch() {
        return pubEpoch;
    }

    /**
     * VIDEO when the article has a video, else AUDIO when it has audio, else PHOTO.
     */
    public MediaItem.MediaType getPrimaryMediaType() {
        // PHOTO is also the answer when the article has no media at all.
        final MediaItem.MediaType result;
        if (getMedia(MediaItem.MediaType.VIDEO).iterator().hasNext()) {
            result = MediaItem.MediaType.VIDEO;
        } else if (getMedia(MediaItem.MediaType.AUDIO).iterator().hasNext()) {
            result = MediaItem.MediaType.AUDIO;
        } else {
            result = MediaItem.MediaType.PHOTO;
        }
        return result;
    }

    public Iterable<MediaItem> getMedia(final MediaItem.MediaType mediaType) {
        // A missing media list reads as empty, and null items are skipped.
        final List<MediaItem> all = media == null ? ImmutableList.<MediaItem>of() : media;
        // toList copies the matches into an immutable list, so later changes to media do not show
        // through.
        return FluentIterable.from(all).filter(item -> item != null && item.getType() == mediaType).toList();
    }

    @Override
    public String getShareLink() {
        return shareLink;
    }

    @Override
    public String getShareTitle() {
        return shareTitle != null ? shareTitle : title;
    }

    @Override
    public int compareTo(Article that) {
        // Example: priority 5 sorts before 2; at equal priority, order 1 comes before 3; then the
        // larger pubEpoch comes first. Version is the final tiebreak, so two articles with one
        // guid and different versions still compare as unequal.
        return ComparisonChain.start()
                .compare(that.priority, this.priority)
                .compare(this.order, that.order)
                .compare(that.pubEpoch, this.pubEpoch)
                .compare(this.guid, that.guid, Ordering.natural().nullsFirst())
                .compare(this.version, that.version, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("guid", guid).add("version", version).add("title", title).toString();
    }
}
