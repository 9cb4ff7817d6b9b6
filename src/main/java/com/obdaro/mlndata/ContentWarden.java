/*
 * Loads an app's settings and category list from a ContentSource into an immutable snapshot, then
 * answers setting lookups and fetches articles for each FeedPathProvider. create zips the settings
 * stream, reduced to a name-to-value map, with the category list and builds the instance only when
 * both are ready; createForApp fills the URL templates. Article fetches fan out over a provider's
 * paths, gather into a sorted set and store it in a per-instance cache keyed by the provider's set
 * hash, which CachePolicy decides whether to read. getContentIfNewer always refetches and emits
 * only when the version checksum changed.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.obdaro.mlndata.content.utility.Articles;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

public class ContentWarden implements ContentRetriever, SettingRetriever {

    private static final boolean DEBUG = false;

    private static final String SETTINGS_URL_FMT = "https://mobile-api.publisher.example/%s/4000/android/settings.gz";
    private static final String CONTENT_IMAGES_URL_FMT = "https://mobile-api.publisher.example/%s/5000/content_and_images.gz";

    /**
     * The returned Observable emits one ContentWarden once both streams complete, because toMap
     * and toList each emit a single item on completion and zip pairs those items. An error in
     * either stream, or from the constructor's category check, ends it with onError.
     */
    public static Observable<ContentWarden> create(final ContentSource source, final String settingsUrl, final String contentUrl) {
        final Observable<Map<String, String>> settings = source.getSettings(settingsUrl)
                .filter(new Func1<AppSetting, Boolean>() {
                    @Override
                    public Boolean call(final AppSetting appSetting) {
                        return !Strings.isNullOrEmpty(appSetting.getName()) && !Strings.isNullOrEmpty(appSetting.getValue());
                    }
                })
                .toMap(new Func1<AppSetting, String>() {
                    @Override
                    public String call(AppSetting appSetting) {
                        return appSetting.getName();
                    }
                }, new Func1<AppSetting, String>() {
                    @Override
                    public String call(AppSetting appSetting) {
                        return appSetting.getValue();
                    }
                });

        Observable<List<Category>> content = source.getCategories(contentUrl)
                .toList();

        return Observable.zip(settings, content, new Func2<Map<String, String>, List<Category>, ContentWarden>() {
            @Override
            public ContentWarden call(Map<String, String> settingsByKey, List<Category> categories) {
                return new ContentWarden(source, settingsByKey, categories);
            }
        });
    }

    public static Observable<ContentWarden> createForApp(ContentSource source, final String appId) {
        String settingsUrl = String.format(SETTINGS_URL_FMT, appId);
        String contentUrl = String.format(CONTENT_IMAGES_URL_FMT, appId);
        return create(source, settingsUrl, contentUrl);
    }

    private final ContentSource source;
    private final Map<String, String> settingsByKey;
    private final List<Category> categories;

    private ContentWarden(ContentSource source, Map<String, String> settingsByKey, List<Category> categories) {
        this.source = source;
        // Copies make the snapshot independent of the collections passed in; ImmutableList.copyOf
        // throws on a null category.
        this.settingsByKey = ImmutableMap.copyOf(settingsByKey);
        this.categories = ImmutableList.copyOf(categories);

        // An empty category list fails here with IllegalStateException, which inside create ends
        // the returned Observable with an error.
        Preconditions.checkState(!this.categories.isEmpty(), "ContentWarden was resolved but no categories were found");
    }

    public Map<String, String> exportSettings() {
        return ImmutableMap.copyOf(settingsByKey);
    }

    @Override
    public Optional<String> getSettingForKey(@AppSettings.Key final String key) {
        return Optional.fromNullable(settingsByKey.get(key));
    }

    @Override
    public <T> Optional<T> getSettingForKey(@AppSettings.Key final String key, final Func1<String, T> mapper) {
        final Optional<T> result;
        final String value = settingsByKey.get(key);
        if (value != null) {
            result = Optional.fromNullable(mapper.call(value));
        } else {
            result = Optional.absent();
        }
        return result;
    }

    @Override
    public List<Category> getCategories() {
        return ImmutableList.copyOf(categories);
    }

    private static Func1<Article, Boolean> FILTER_DUPLICATE_GUIDS = new Func1<Article, Boolean>() {
        private List<String> ids = Lists.newArrayList();
        @Override
        public Boolean call(final Article article) {
            final Boolean b;
            if(!ids.contains(article.getGuid())) {
                ids.add(article.getGuid());
                b = true;
            } else {
                b = false;
            }
            return b;
        }
    };

    private static Func1<String, Observable<Article>> MAP_PATH_TO_ARTICLES(final ContentSource source) {
        return new Func1<String, Observable<Article>>() {
            @Override
            public Observable<Article> call(final String s) {
                return source.getContent(s);
            }
        };
    }

    /**
     * Each path from the provider is fetched from the source and the streams are merged, so
     * articles from different paths may interleave.
     */
    private Observable<Article> retrieveContentForPathProvider(FeedPathProvider provider) {
        return Observable
                .from(provider.get())
                .flatMap(MAP_PATH_TO_ARTICLES(source));
    }

    /**
     * Cache of the last fetched article set per provider, keyed by getHashCodeForSet and shared by
     * all getContent calls on this instance.
     */
    private Map<String, Set<Article>> articlesByPathProviderHash = Maps.newConcurrentMap();

    @Override
    public Observable<Article> getContent(final FeedPathProvider provider) {
        return getContent(provider, CachePolicy.SOURCE_ONLY);
    }

    @Override
    public Observable<Article> getContent(final FeedPathProvider provider, final CachePolicy cache) {
        // The cache is read for CACHE_FIRST and CACHE_ONLY but not for SOURCE_ONLY; a null policy
        // reads it but matches neither branch below and gives an empty Observable.
        Set<Article> cachedValue = null;
        final String key = provider.getHashCodeForSet();
        if (cache != CachePolicy.SOURCE_ONLY) {
            cachedValue = articlesByPathProviderHash.get(key);
        }
        final boolean cacheHit = cachedValue != null;

        final Observable<Article> resultObservable;
        // SOURCE_ONLY always fetches and CACHE_FIRST fetches only on a miss; for example
        // CACHE_FIRST with no stored entry takes this path and stores its result later.
        if (cache == CachePolicy.SOURCE_ONLY || (cache == CachePolicy.CACHE_FIRST && !cacheHit)) {

            resultObservable = retrieveContentForPathProvider(provider)
                    // Each subscription collects into a set of its own.
                    .collect(new Func0<Set<Article>>() {
                        @Override
                        public Set<Article> call() {
                            return Sets.<Article>newTreeSet();
                        }
                    }, new Action2<Set<Article>, Article>() {
                        @Override
                        public void call(final Set<Article> aggregator, final Article item) {
                            aggregator.add(item);
                        }
                    })
                    .doOnNext(new Action1<Set<Article>>() {
                        @Override
                        public void call(Set<Article> articles) {
                            // The cache is written only when a subscription completes its fetch,
                            // replacing any earlier set under the key; a failed fetch leaves the
                            // old entry.
                            articlesByPathProviderHash.put(key, articles);
                        }
                    })
                    .flatMap(new Func1<Set<Article>, Observable<Article>>() {
                        @Override
                        public Observable<Article> call(Set<Article> articles) {
                            return Observable.from(articles);
                        }
                    });
        } else if (cacheHit && (cache == CachePolicy.CACHE_ONLY || cache == CachePolicy.CACHE_FIRST)) {
            // Replays the stored set in its sorted order without touching the source; CACHE_ONLY
            // on a miss falls through to the empty result.
            resultObservable = Observable.from(cachedValue);
        } else {
            //no op
            resultObservable = Observable.empty();
        }
        return resultObservable;
    }

    @Override
    public Observable<Article> getContentIfNewer(final FeedPathProvider provider, final Iterable<Article> existingArticles) {

        final String existingVersion = Articles.calculateVersionChecksum(existingArticles);

        // Fetches with SOURCE_ONLY, which also refreshes the cache, and buffers the whole result
        // to compute its checksum; equal checksums complete with no items, otherwise every fetched
        // article is emitted.
        return getContent(provider, CachePolicy.SOURCE_ONLY)
                .toList()
                .flatMap(new Func1<List<Article>, Observable<? extends Article>>() {
                    @Override
                    public Observable<? extends Article> call(List<Article> articles) {
                        final String updateVersion = Articles.calculateVersionChecksum(articles);
                        Observable<Article> result;
                        // Objects.equal treats two null checksums as equal, so that case also
                        // emits nothing.
                        if (Objects.equal(existingVersion, updateVersion)) {
                            result = Observable.empty();
                        } else {
                            result = Observable.from(articles);
                        }

                        return result;
                    }
                });
    }

    /**
     * Decides only whether getContent reads the cache; every policy that fetches also writes the
     * fetched set back.
     */
    public enum CachePolicy {
        SOURCE_ONLY,
        CACHE_FIRST,
        CACHE_ONLY
    }
}
