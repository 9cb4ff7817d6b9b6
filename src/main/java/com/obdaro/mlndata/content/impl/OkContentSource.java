/*
 * Turns feed URLs into streams of parsed settings, categories and articles. Every read goes
 * through fetch, which defers read until subscription on the io scheduler and then emits the
 * array's elements one by one. read makes a blocking OkHttp call, unzips gzip bodies and parses
 * the text with the shared Gson. getCategories also records the base URL for relative article
 * paths, so it must be called before such paths are requested.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Reads the publisher's JSON feeds (gzipped or not) over the app's OkNetwork, on the io
 * scheduler. Subcategories not flagged for Android are dropped, and with them categories left
 * empty, unless showHiddenContent is set (the tester's "show hidden content").
 */
public class OkContentSource implements ContentSource {

    private final OkNetwork network;
    private final boolean showHiddenContent;
    /** Relative feed paths resolve against the last categories URL. */
    private volatile HttpUrl contentBase;

    public OkContentSource(OkNetwork network, boolean showHiddenContent) {
        this.network = network;
        this.showHiddenContent = showHiddenContent;
    }

    @Override
    public Observable<AppSetting> getSettings(String url) {
        return fetch(HttpUrl.parse(url), AppSetting[].class);
    }

    @Override
    public Observable<Category> getCategories(String url) {
        // Stored at call time, before any subscription, so a getContent call made right after
        // resolves relative paths against this URL.
        contentBase = HttpUrl.parse(url);
        return fetch(contentBase, Category[].class)
                .map(new Func1<Category, Category>() {
                    @Override
                    public Category call(Category category) {
                        // Linking runs before the filter because the filter reads the subcategory
                        // list that linking rebuilds.
                        return category.linkSubcategories(showHiddenContent);
                    }
                })
                .filter(new Func1<Category, Boolean>() {
                    @Override
                    public Boolean call(Category category) {
                        return !category.getSubcategories().isEmpty();
                    }
                });
    }

    @Override
    public Observable<Article> getContent(String path) {
        final HttpUrl absolute = HttpUrl.parse(path);
        // Read once into a local so the null check and resolve see the same value of the volatile
        // field. A relative path resolves beside the categories file; with no base yet, the URL is
        // null and read fails with an IOException.
        final HttpUrl base = contentBase;
        return fetch(absolute != null ? absolute : base != null ? base.resolve(path) : null, Article[].class);
    }

    private <T> Observable<T> fetch(final HttpUrl url, final Class<T[]> type) {
        return Observable.fromCallable(new Callable<T[]>() {
            @Override
            public T[] call() throws Exception {
                return read(url, type);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Func1<T[], Observable<T>>() {
            @Override
            public Observable<T> call(T[] items) {
                // Each array element becomes one emission; an empty array completes with none.
                return Observable.from(items);
            }
        });
    }

    private <T> T[] read(HttpUrl url, Class<T[]> type) throws IOException {
        if (url == null) {
            throw new IOException("Not a feed URL");
        }
        try (Response response = network.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            final byte[] bytes = response.body().bytes();
            InputStream in = new ByteArrayInputStream(bytes);
            // The length check keeps a zero- or one-byte body from being indexed out of range.
            if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
                in = new GZIPInputStream(in);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                final T[] items = RxDataUtils.gson().fromJson(reader, type);
                // Gson returns null for an empty body, which becomes an error here instead of a
                // null array handed to Observable.from.
                if (items == null) {
                    throw new IOException("Empty feed at " + url);
                }
                return items;
            }
        }
    }
}
