/*
 * Static helpers for working with articles. One reduces a set of articles to one order-independent
 * SHA-256 digest of their guid@version keys, so a changed, added or removed article changes it.
 * The other builds an Rx filter that drops articles whose display has ended.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Article;
import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import com.google.common.hash.Hashing;

import org.joda.time.DateTime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public enum Articles {;//do not allow instantiation

    /**
     * A digest of every article's guid and version, independent of their order; null for no
     * articles.
     */
    public static String calculateVersionChecksum(Iterable<Article> articles) {
        // Collects the keys first so that a null iterable and an empty one both end in the same
        // null result below.
        final List<String> keys = new ArrayList<>();
        if (articles != null) {
            for (Article article : articles) {
                // A key such as "g7@3" changes whenever either the guid or the version changes;
                // duplicate articles add duplicate keys, so they still affect the digest.
                keys.add(article.getGuid() + "@" + article.getVersion());
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        // Sorting before joining is what makes the digest ignore order: [b@1, a@2] and [a@2, b@1]
        // both join to "a@2\nb@1" and hash alike.
        final String joined = Joiner.on('\n').join(Ordering.natural().sortedCopy(keys));
        return Hashing.sha256().hashString(joined, StandardCharsets.UTF_8).toString();
    }

    /**
     * Keeps articles with no end of display or one after the given time.
     */
    public static Func1<Article, Boolean> filterDisplayEndingBefore(final DateTime time) {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                final Long end = article.getEndDisplay();
                // The comparison is strict, so an article whose end equals the given time in
                // milliseconds is dropped. A null end means the article never stops being shown.
                return end == null || end > time.getMillis();
            }
        };
    }
}
