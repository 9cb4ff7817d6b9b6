/*
 * Shows one article as generated HTML in a WebView held by a RecyclerView adapter, with a
 * medium-rectangle ad added below once it loads. onCreate only sets up the toolbar and the
 * full-screen frame. onContentAvailable finds the article among the base activity's articles using
 * the target URI's filter. It closes the page when nothing matches and hands video articles to the
 * media viewer. Full-screen web video is shown through the chrome-client callbacks, and back or
 * destroy undo that state, the ad request and the WebView.
 */
package com.obdaro.android.mln.app.ui.article;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.kotlin.WebViewExtensionsKt;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.android.gms.ads.AdSize;
import com.google.common.base.Strings;

import kotlin.Unit;

/**
 * The article page: the article of an MlnUri (title, photos and text) with the in-article ad under
 * it, the banner, sharing, and full-screen web video. An article the feed no longer has closes
 * the page; a video article plays in the media viewer instead.
 */
public class ArticleActivity extends ArticleViewBaseActivity implements WebBrowserChromeClient.WebViewVideoSupportCallback {
    /**
     * Built from the class name so the key stays apart from other extras.
     */
    private static final String EXTRA_TARGET_URI = ArticleActivity.class.getName() + ".EXTRA_TARGET_URI";

    private Article article;
    private WebView webView;
    private ArticleAdapter adapter;
    private DFPAdRequester adRequester;
    private FrameLayout fullscreenFrame;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public static Intent newIntent(Context context, MlnUri uri) {
        return new Intent(context, ArticleActivity.class).putExtra(EXTRA_TARGET_URI, uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips screen setup when the page is already finishing or the base reports it expired.
        if (isFinishing() || isExpiring()) {
            return;
        }
        setContentView(R.layout.activity_article);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getSubcategoryName());
        fullscreenFrame = findViewById(R.id.fullscreen_frame);
    }

    @Nullable
    @Override
    protected MlnUri getTargetUri() {
        // The URI stored by newIntent.
        return (MlnUri) getIntent().getSerializableExtra(EXTRA_TARGET_URI);
    }

    @Override
    protected void onContentAvailable() {
        MlnUri uri = getTargetUri();
        // The first article the URI's filter accepts wins.
        for (Article candidate : getArticles()) {
            if (uri.getArticleFilter().call(candidate)) {
                article = candidate;
                break;
            }
        }
        if (article == null) {
            finish();
            return;
        }
        if (article.getPrimaryMediaType() == MediaItem.MediaType.VIDEO) {
            // a link to a video article not loaded before plays it, as MlnUriIntents does for a cached one
            startActivity(MediaViewerActivity.newIntent(this, uri, article.getGuid(), 0, MediaItem.MediaType.VIDEO));
            // This page closes once the media viewer is started.
            finish();
            return;
        }
        // Built in code and handed to the adapter, which shows it as a list item.
        webView = new WebView(this);
        WebViewExtensionsKt.articleConfig(webView);
        webView.setWebChromeClient(new ArticlePageChromeClient(this, this));
        // The share link is the base URL, so relative links and images in the content resolve
        // against the article's page.
        webView.loadDataWithBaseURL(article.getShareLink(), toHtml(article), "text/html", "UTF-8", null);
        adapter = new ArticleAdapter(webView, null);
        RecyclerView list = findViewById(R.id.article_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        adapter.showArticle();
        fireArticleMetric(article);
        // Rebuilds the menu now that the article is known, so sharing can appear.
        supportInvalidateOptionsMenu();
        preparedForAds();
        requestArticleAd();
    }

    /** The in-article ad: DFP, with an A9 bid when A9 is on, shown under the article once loaded. */
    private void requestArticleAd() {
        AdModule adModule = MobileLocalNews.getAdModule();
        // No ad when ads are switched off or no DFP unit is configured.
        if (adModule.getAdNetworkFillOption() == AdNetworkFillOption.NONE || !adModule.getDfpAdUnit().isPresent()) {
            return;
        }
        // The slot UUID is looked up only when A9 is on; null or empty means DFP without a bid.
        String a9Slot = adModule.isAmazonA9Enabled() ? adModule.getA9SlotUuid(MlnAdType.MOBILE_ARTICLE_SWIPE) : null;
        // 300 by 250 is the same size as the medium rectangle requested from DFP.
        A9AdRequester a9AdRequester = Strings.isNullOrEmpty(a9Slot) ? null : new A9AdRequester(a9Slot, 300, 250);
        adRequester = new DFPAdRequester(adModule, adModule.getDfpAdUnit().get(), a9AdRequester,
                ContextId.ARTICLE, SlotId.BANNER, AdSize.MEDIUM_RECTANGLE);
        // Missing category names become empty strings, and the share link is passed with the
        // request.
        adRequester.requestAd(this, Strings.nullToEmpty(getCategoryName()), Strings.nullToEmpty(getSubcategoryName()),
                article.getShareLink(), adView -> {
                    if (adapter != null) {
                        adapter.setAdView(adView);
                    }
                    // The callback is a Kotlin function type, so Java must return Unit.
                    return Unit.INSTANCE;
                });
    }

    /**
     * The title, photo URLs and captions are HTML-escaped, and missing strings become empty; the
     * body is appended as given.
     */
    private static String toHtml(Article article) {
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;margin:16px}img{max-width:100%}</style></head><body><h2>")
                .append(TextUtils.htmlEncode(Strings.nullToEmpty(article.getTitle()))).append("</h2>");
        // Every entry of every photo item gets its own figure.
        for (MediaItem photo : article.getMedia(MediaItem.MediaType.PHOTO)) {
            for (MediaEntry entry : photo.getEntries()) {
                html.append("<figure><img src=\"").append(TextUtils.htmlEncode(Strings.nullToEmpty(entry.getUrl())))
                        .append("\"><figcaption>").append(TextUtils.htmlEncode(Strings.nullToEmpty(entry.getTitle())))
                        .append("</figcaption></figure>");
            }
        }
        return html.append(Strings.nullToEmpty(article.getContent())).append("</body></html>").toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_menu, menu);
        // The menu can be built before content arrives; share then stays hidden until
        // onContentAvailable rebuilds it.
        menu.findItem(R.id.menu_share).setVisible(article != null && !Strings.isNullOrEmpty(article.getShareLink()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share && article != null) {
            startActivity(getShareIntent(article));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second full-screen request while one is showing is turned down at once by hiding the
        // new view.
        if (customViewCallback != null) {
            callback.onCustomViewHidden();
            return;
        }
        customViewCallback = callback;
        fullscreenFrame.addView(view);
        fullscreenFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        fullscreenFrame.removeAllViews();
        fullscreenFrame.setVisibility(View.GONE);
        customViewCallback = null;
    }

    /** Back first leaves full-screen video. */
    @Override
    public void onBackPressed() {
        if (customViewCallback != null) {
            // Kept aside because onHideCustomView clears the field before the web page is told the
            // view is gone.
            WebChromeClient.CustomViewCallback callback = customViewCallback;
            onHideCustomView();
            callback.onCustomViewHidden();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either may be null when the page closed before an ad request or WebView was made.
        if (adRequester != null) {
            adRequester.clearRequest();
        }
        if (webView != null) {
            webView.destroy();
        }
    }
}
