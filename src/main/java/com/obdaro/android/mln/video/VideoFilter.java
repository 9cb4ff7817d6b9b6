/*
 * Scores every entry of every video media item by the file extension in its URL and keeps the
 * entry with the lowest score.
 */
package com.obdaro.android.mln.video;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;

/**
 * Picks the video entry of an article that Android's player plays most widely.
 */
public final class VideoFilter {
    /** File types by compatibility: progressive MP4/3GP play everywhere, HLS (m3u8) on most devices. */
    private static final List<String> COMPATIBLE_TYPES = ImmutableList.of("mp4", "m4v", "3gp", "m3u8");

    private VideoFilter() {
    }

    /**
     * The entry of the most compatible type among the article's video entries (the first one of
     * that type); another type comes next, an entry without URL last. Null when there is no entry.
     */
    @Nullable
    public static MediaEntry getMostCompatibleVideoEntry(Article article) {
        MediaEntry best = null;
        // Starts above every possible rank, so the first entry seen always becomes the best.
        int bestRank = Integer.MAX_VALUE;
        for (MediaItem item : article.getMedia(MediaItem.MediaType.VIDEO)) {
            for (MediaEntry entry : item.getEntries()) {
                int rank = rank(entry.getUrl());
                // Strict less-than, so among equal ranks the first entry seen wins.
                if (rank < bestRank) {
                    best = entry;
                    bestRank = rank;
                }
            }
        }
        return best;
    }

    private static int rank(String url) {
        if (Strings.isNullOrEmpty(url)) {
            // Ranks below every extension, known or unknown: size + 1 = 5.
            return COMPATIBLE_TYPES.size() + 1;
        }
        // Drops the query and fragment before the extension is read.
        String path = url.split("[?#]")[0];
        // For example, ".../clip.M3U8?t=1" gives "clip.M3U8", then "m3u8", then index 3.
        int index = COMPATIBLE_TYPES.indexOf(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        // An unknown extension ranks 4. A path without a dot takes the whole path as its extension
        // and usually lands here.
        return index < 0 ? COMPATIBLE_TYPES.size() : index;
    }
}
