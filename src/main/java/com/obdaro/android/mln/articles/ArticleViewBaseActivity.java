/*
 * Base activity for screens that show articles of one subcategory. onCreate resolves the
 * subclass's MlnUri against the loaded categories and finishes if that fails. It then loads the
 * subcategory's feed, drops articles by display end time, sorts them, and hands one list to the
 * main thread before calling onContentAvailable. The feed subscription is kept so onDestroy can
 * cancel it. Ad slot lookup, category accessors, view metrics and share intents all use the
 * resolved category and subcategory.
 */
package com.obdaro.android.mln.articles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Shareable;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * This is a super class for all Views that view an Mln Article. This also
 * provides common functionality such as displaying ads, sharing articles,
 * fetching list of articles, etc.
 */
public abstract class ArticleViewBaseActivity extends AudioEnabledActivity {

    /**
     * Starts empty, so getArticles before loading finishes returns an empty list rather than null.
     */
    private List<Article> contentList = Collections.emptyList();
    private Subcategory subcategory;
    private Category category;
    /**
     * Kept so onDestroy can stop delivery after the activity is gone.
     */
    private Subscription feedSubscription;

    /**
     * Resolves the target subcategory and subscribes to its content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skip setup if the activity is already finishing or expiring
        if (isFinishing() || isExpiring()) {
            return;
        }
        final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
        FluentIterable.from(contentRetriever.getCategories());
        MlnUri targetUri = getTargetUri();
        // A null target URI is treated like one that does not resolve.
        Optional<Subcategory> resolvedSubcat = targetUri == null ? Optional.<Subcategory>absent() : MlnUris.resolveUri(targetUri, contentRetriever.getCategories());
        if (!resolvedSubcat.isPresent()) {
            finish();
            return;
        } else {
            subcategory = resolvedSubcat.get();
            // The category is always the parent of the resolved subcategory, so the two stay
            // consistent.
            category = subcategory.getParent();
        }
        FeedPathProvider feedPathProvider = FeedPathProviders.augment(subcategory);
        // Captured once, so every article is compared against the same instant.
        final DateTime now = DateTime.now();
        // toSortedList collects the whole feed and emits one list sorted by the articles' natural
        // order. onNext therefore runs once, followed by onCompleted. observeOn moves both to the
        // main thread, so contentList is set and onContentAvailable runs on the UI thread.
        feedSubscription = contentRetriever.getContent(feedPathProvider)
                .filter(Articles.filterDisplayEndingBefore(now))
                .toSortedList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        onContentAvailable();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Timber.w(throwable, "Failed to get content for Subcategory %s", subcategory);
                        // Failing to load leaves nothing to show, so the activity closes.
                        finish();
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                        // An immutable copy, so later changes to the emitted list cannot affect
                        // what subclasses read.
                        contentList = ImmutableList.copyOf(articles);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early or onDestroy already ran.
        if (feedSubscription != null) {
            feedSubscription.unsubscribe();
            feedSubscription = null;
        }
    }

    /**
     * Get the fully qualified Mln URI. Results can be null (not defined)
     *
     * @return The fully qualified Mln URI for the concrete class
     */
    @Nullable
    protected abstract MlnUri getTargetUri();

    /**
     * Called when content is available for an article view
     */
    protected abstract void onContentAvailable();

    @Nullable
    @Override
    protected SlotConfiguration getSlotConfigurationForContext(@NonNull AdConfiguration adConfiguration) {
        // Article screens use the banner slot of the article context.
        return adConfiguration.getSlotConfiguration(ContextId.ARTICLE, SlotId.BANNER);
    }

    @Nullable
    @Override
    public String getCategoryName() {
        // Null-safe because onCreate may return before category is set.
        return category != null ? category.getName() : null;
    }

    @Nullable
    @Override
    public String getSubcategoryName() {
        return subcategory != null ? subcategory.getName() : null;
    }

    @Override
    public String getCategoryId() {
        return category.getId();
    }

    @Override
    public String getSubcategoryId() {
        return subcategory.getId();
    }

    /**
     * Report an Event with respect to the article and category being viewed
     *
     * @param theArticle the article being viewed
     */
    public void fireArticleMetric(Article theArticle) {
        MLNSession s = MLNSession.getExistingInstance(this);
        // The event is built from the current category and subcategory, so it reflects whatever
        // onCreate resolved.
        Event event = s.getEventFactory().createArticleViewEvent(
                getCategory(),
                getSubcategory(),
                theArticle
        );
        s.recordEvent(event);
        SubcategoryType type = getSubcategory().getSubcategoryType();
        // For push subcategories, viewing a news or weather article clears the stored unread push
        // titles of that type. Other article types leave them untouched.
        if (SubcategoryType.PUSH.equals(type)) {
            Article.Type articleType = theArticle.getType();
            PushType pushType = null;
            if (Article.Type.NEWS.equals(articleType)) {
                pushType = PushType.NEWS;
            } else if (Article.Type.WEATHER.equals(articleType)) {
                pushType = PushType.WEATHER;
            }
            if (pushType != null) {
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
                Persistence.clearUnreadPushTitles(prefs, pushType);
            }
        }
    }

    /**
     * Utility method to return an Intent for sharing the passed item.
     * Method will also record a share Event.
     *
     * @param item the item to share
     * @return a chooser Intent for sharing the item
     */
    public Intent getShareIntent(Shareable item) {
        //Track Share
        MLNSession s = MLNSession.getExistingInstance(this);
        Event event = s.getEventFactory().createContentShareEvent(
                item.getShareLink()
        );
        s.recordEvent(event);
        // This fixed app name is formatted into the share body together with the link.
        String app = "History Today";
        String shareLink = item.getShareLink();

        String share_text = getString(R.string.share_article_body, shareLink, app);

        // Intent Boilerplate ==============
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
        // The share title goes into both subject and title, so both email-style and chat-style
        // targets show it.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.getShareTitle());
        sendIntent.putExtra(Intent.EXTRA_TITLE, item.getShareTitle());

        // Wrapping in a chooser makes the user pick a target each time.
        return Intent.createChooser(sendIntent, getResources().getString(R.string.share));
    }


    protected Category getCategory() {
        return category;
    }

    protected Subcategory getSubcategory() {
        return subcategory;
    }

    protected List<Article> getArticles() {
        // contentList is always an ImmutableList, and Guava's copyOf returns such a list
        // unchanged, so this costs no copy.
        return ImmutableList.copyOf(contentList);
    }
}
