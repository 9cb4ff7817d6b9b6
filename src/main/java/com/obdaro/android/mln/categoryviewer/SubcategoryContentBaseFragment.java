/*
 * Loads a subcategory's articles with RxJava and hands them to subclasses through three hooks.
 * onContentUpdated runs after new articles are stored, onContentUpdateComplete runs when a load
 * finishes, and onContentUpdateError runs when the subcategory can't be found or the load fails.
 * Only one load runs at a time: a new request, or the view's destruction, unsubscribes the old
 * one, so a stale load never reports. Subclasses read the result through getContentArticles.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.FeedPathProviders;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * A page showing its subcategory's articles: resolves the category and subcategory from the ids,
 * loads the articles still on display (sorted) each time the page's view is created and on each
 * requestSubcategoryUpdate, and reports each load on the main thread.
 */
public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {
    /**
     * Replaced only by a successful onNext, so a failed load keeps the previous articles.
     */
    private List<Article> contentArticles = ImmutableList.of();
    private Subscription update;

    @Nullable
    public Category getCategory() {
        Subcategory subcategory = getSubcategory();
        return subcategory == null ? null : subcategory.getParent();
    }

    @Nullable
    public Subcategory getSubcategory() {
        // Resolved again on every call against the retriever's current categories; ids that don't
        // resolve give null.
        return MlnUris.resolveUri(new MlnNavUri(getCategoryId(), getSubcategoryId()),
                                  MobileLocalNews.getContentRetriever().getCategories()).orNull();
    }

    /** The articles of the last successful load; empty before it. */
    public List<Article> getContentArticles() {
        return contentArticles;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load once the activity exists.
        requestSubcategoryUpdate();
    }

    public void requestSubcategoryUpdate() {
        // Cancelling first keeps a slower earlier load from overwriting a newer result.
        if (update != null) {
            update.unsubscribe();
        }
        Subcategory subcategory = getSubcategory();
        if (subcategory == null) {
            Timber.tag(getLoggingTag()).w("No subcategory %s in category %s", getSubcategoryId(), getCategoryId());
            // An unresolved subcategory is reported as an error, so the page can show its error
            // state and stop any spinner.
            onContentUpdateError();
            return;
        }
        // DateTime.now() is taken once, when the chain is built, so every article of this load is
        // compared with the same moment. toSortedList gathers all matching articles and emits them
        // as one list, so onNext runs once per load, before onCompleted. The loading runs on an io
        // thread and the hooks run on the main thread.
        update = MobileLocalNews.getContentRetriever().getContent(FeedPathProviders.augment(subcategory))
                .filter(Articles.filterDisplayEndingBefore(DateTime.now()))
                .toSortedList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onNext(List<Article> articles) {
                        // Copied into an immutable list, so callers of getContentArticles can't
                        // change it.
                        contentArticles = ImmutableList.copyOf(articles);
                        onContentUpdated();
                    }

                    @Override
                    public void onCompleted() {
                        onContentUpdateComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(getLoggingTag()).w(e, "Loading %s failed", getSubcategoryId());
                        onContentUpdateError();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here means no hook runs for a view that no longer exists; the next
        // onActivityCreated starts a new load.
        if (update != null) {
            update.unsubscribe();
            update = null;
        }
    }

    /**
     * These hooks do nothing by default; subclasses override the ones they need.
     */
    public void onContentUpdated() {
    }

    public void onContentUpdateComplete() {
    }

    public void onContentUpdateError() {
    }

    protected String getLoggingTag() {
        return TAG;
    }

    protected AdNetworkFillOption getAdNetworkFillOption() {
        return MobileLocalNews.getAdModule().getAdNetworkFillOption();
    }
}
