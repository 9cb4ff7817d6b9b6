/*
 * Opens ArticleActivity from the intent MlnUriIntents builds for an article URI in category 1,
 * subcategory 103, with the stub server and sample app loaded before each test. It checks the HTML
 * handed to the article's web view, the in-article ad, the session events recorded on view and
 * share, and what happens when the ad fails or the article is unknown. The ad libraries expose
 * static failRequests flags; a static flag outlives a test, so tearDown clears both. waitFor is
 * package-visible and advances the looper clock while sleeping so that server replies and timed
 * tasks get to run.
 */
package com.obdaro.android.mln.app.ui.article;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.amazon.device.ads.DTBAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.base.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.observers.TestSubscriber;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article page of the sample app, opened from an article URI as the app routes it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {
    private StubServer server;
    private MobileLocalNews app;

    @Before
    public void setUp() {
        server = SampleApp.startServer();
        app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        // The sample app is loaded with both flags off before every test.
        SampleApp.load(false, false);
    }

    @After
    public void tearDown() {
        PublisherAdView.failRequests = false;
        DTBAdRequest.failRequests = false;
        SampleApp.unload(server);
    }

    /**
     * Up to 200 rounds of 20 ms of looper time plus 25 ms of real sleep. After the loop the looper
     * runs once more, so the condition is checked again after any work it posted.
     */
    static void waitFor(Supplier<Boolean> condition) {
        for (int i = 0; i < 200 && !condition.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue("timed out", condition.get());
    }

    private ArticleActivity open(String guid) {
        Intent intent = MlnUriIntents.forUri(app, new MlnNavUri("1", "103", guid));
        // This asserts that the URI routes to the article page before the page is built from that
        // intent.
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    }

    /** The HTML the article row's web view was given (the row is laid out by then). */
    private static String shownHtml(ArticleActivity activity) {
        // The first row of the list holds the article, and its first child is the WebView; the
        // shadow keeps the data of the last loadDataWithBaseURL call.
        ViewGroup row = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.article_list)).getChildAt(0);
        return shadowOf((WebView) row.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    private static ArticleAdapter adapter(ArticleActivity activity) {
        return (ArticleAdapter) ((RecyclerView) activity.findViewById(R.id.article_list)).getAdapter();
    }

    @Test
    public void articleUriShowsTheArticleWithItsAdRecordsItAndShares() {
        final ArticleActivity activity = open("100-photos-12");
        // Two items means the article and its ad are both in the list.
        waitFor(() -> adapter(activity) != null && adapter(activity).getItemCount() == 2);

        String html = shownHtml(activity);
        assertTrue(html, html.contains("<h2>Fall colors</h2>") && html.contains("photo3.png") && html.contains("Readers share the season."));
        assertEquals("Photo Gallery", activity.getTitle().toString());
        // The ad view must be a PublisherAdView carrying the ad unit id configured for the sample
        // app.
        assertEquals("/1234/sample", ((PublisherAdView) adapter(activity).getAdView()).getAdUnitId());
        // Index 0 is the most recent event, and it must name the guid of the article that was
        // opened.
        Event viewed = MLNSession.getExistingInstance(app).getRecentEvents().get(0);
        assertEquals("article_view", viewed.getName());
        assertEquals("100-photos-12", viewed.getAttributes().get("article"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_share));
        // Share starts a chooser, and the real send intent is nested inside it under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the story link, a blank line, then a "Shared from" line with the
        // app's name.
        assertEquals("https://www.publisher.example/story/fall-colors\n\nShared from History Today", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing records its own event, which is now the most recent one.
        assertEquals("content_share", MLNSession.getExistingInstance(app).getRecentEvents().get(0).getName());
    }

    @Test
    public void failedInArticleAdLeavesTheArticle() {
        PublisherAdView.failRequests = true;
        final ArticleActivity activity = open("100-photos-13");
        waitFor(() -> adapter(activity) != null);
        assertTrue(shownHtml(activity).contains("<h2>Harvest festival</h2>"));
        assertNull(adapter(activity).getAdView());
        // With the ad request failing, the list holds only the article and the page stays open.
        assertEquals(1, adapter(activity).getItemCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAdArrivingBeforeTheArticleShowsIsInsertedWithIt() {
        // The adapter is built by hand, without an activity, to control the order in which the ad
        // and the article arrive.
        ArticleAdapter adapter = new ArticleAdapter(new View(app), null);
        List<String> inserts = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserts.add(positionStart + " of " + adapter.getItemCount());
            }
        });
        adapter.setAdView(new View(app));
        adapter.showArticle();
        // Setting the ad first reports no insertion; showing the article reports exactly one
        // insertion, starting at position 1 with two items then present.
        assertEquals(Collections.singletonList("1 of 2"), inserts);
    }

    @Test
    public void unknownArticleClosesThePage() {
        final ArticleActivity activity = open("gone");
        // An unknown guid must end with the page finishing itself; waitFor fails the test if it
        // never does.
        waitFor(activity::isFinishing);
    }

    @Test
    public void a9BidTargetsTheRequestAndAFailedBidStillGivesOne() {
        TestSubscriber<PublisherAdRequest.Builder> bid = new TestSubscriber<>();
        new A9AdRequester("slot-1", 300, 250).request(app).subscribe(bid);
        waitFor(() -> bid.getOnNextEvents().size() == 1);
        // A successful bid puts the slot id under the amzn_b custom targeting key of the emitted
        // request builder.
        assertEquals(Collections.singletonList("slot-1"),
                bid.getOnNextEvents().get(0).build().getCustomTargeting().getStringArrayList("amzn_b"));

        DTBAdRequest.failRequests = true;
        TestSubscriber<PublisherAdRequest.Builder> none = new TestSubscriber<>();
        new A9AdRequester("slot-1", 300, 250).request(app).subscribe(none);
        waitFor(() -> none.getOnNextEvents().size() == 1);
        // A failed bid still emits one builder, but with no custom targeting, so the ad request
        // can still go out.
        assertTrue(none.getOnNextEvents().get(0).build().getCustomTargeting().isEmpty());
    }
}
