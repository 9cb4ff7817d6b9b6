/*
 * Drives RouterActivity under Robolectric and checks which screen it starts, read from the shadow
 * application's queue of started intents. A stub server serves the sample content and is started
 * once for the class, before the application is created. One test installs content directly and
 * marks the app loaded, so the router goes straight to the target screen. Another unloads the app,
 * so the router detours through AppLoadingActivity, which hands the same route intent back before
 * the home screen opens. The last routes cold article links and uses waitFor to let background
 * loading post its results to the main looper.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.ui.article.ArticleActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.AppLoadingActivityTest;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {
    private static StubServer server;
    /**
     * Robolectric's application; shadowOf(app) records every activity it starts, and
     * getNextStartedActivity removes the head of that queue, so each test reads intents in the
     * order they were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Before the application is created: it reads mln.server when it builds its HTTP client. */
    @BeforeClass
    public static void startServer() {
        server = SampleApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SampleApp.stopServer(server);
    }

    @Test
    public void aUriOpensItsScreen() {
        // Content is installed without going through the loading screen; setLoaded then keeps the
        // router from detouring to AppLoadingActivity.
        MobileLocalNews.setContent(SampleApp.content(MobileLocalNews.getNetworkService()));
        MobileLocalNews.setLoaded();
        // The URI names the first category the content offers, so the test follows whatever order
        // the sample categories come in.
        MlnUri uri = new MlnNavUri(MobileLocalNews.getContentRetriever().getCategories().get(0).getId());

        // setup() runs create, start and resume, and routing happens within those steps, so the
        // started intent is already queued when it returns.
        Robolectric.buildActivity(RouterActivity.class, new RouterActivity.IntentBuilder(1L).setUri(uri, "test").createIntent(app)).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewCategoryActivity.class.getName(), started.getComponent().getClassName());
        // The URI travels as a serializable extra, so this compares the value that was read back
        // with the original.
        assertEquals(uri, started.getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI));
    }

    @Test
    public void resumingAnAppNotLoadedLoadsItOnceThenOpensTheFrontPage() throws Exception {
        // Unloading forces the router to send the user through the loading screen first.
        MobileLocalNews.unload();
        Intent route = new RouterActivity.IntentBuilder(1L).resumeApp(true).createIntent(app);

        Robolectric.buildActivity(RouterActivity.class, route).setup();
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLoadingActivity.class.getName(), loading.getComponent().getClassName());
        // The loading activity is built from the very intent the router queued, then pumped until
        // loading finishes and it forwards.
        AppLoadingActivityTest.awaitLoading(Robolectric.buildActivity(AppLoadingActivity.class, loading).setup().get());
        Intent back = shadowOf(app).getNextStartedActivity();
        // Loading hands the route intent back by component, so the second routing pass runs
        // against a loaded app.
        assertEquals(route.getComponent(), back.getComponent());

        Robolectric.buildActivity(RouterActivity.class, back).setup();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A null next intent proves the second pass started exactly one screen: loading is not
        // repeated.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aColdLinkToAVideoArticlePlaysItAndOneToANewsArticleShowsIt() {
        SampleApp.load(true, false);
        MlnUri video = new MlnNavUri("3", "301", "100-video-25");
        ArticleActivity videoPage = openArticle(video);
        // The video article page finishes itself once it has handed off to the media viewer.
        waitFor(videoPage::isFinishing);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        // The expected intent is built with the same arguments; Intent has no value equality, so
        // the component and each extra are compared in turn.
        Intent expected = MediaViewerActivity.newIntent(app, video, "100-video-25", 0, MediaItem.MediaType.VIDEO);
        assertEquals(expected.getComponent(), viewer.getComponent());
        // Only the keys of the expected intent are checked, so extra keys that appear only on the
        // viewer intent do not fail the test.
        for (String key : expected.getExtras().keySet()) {
            assertEquals(expected.getExtras().get(key), viewer.getExtras().get(key));
        }

        ArticleActivity newsPage = openArticle(new MlnNavUri("1", "101", "100-top-1"));
        // The news article counts as shown once its list exists and has an adapter; unlike the
        // video page, it must stay open.
        waitFor(() -> newsPage.findViewById(R.id.article_list) != null
                && ((RecyclerView) newsPage.findViewById(R.id.article_list)).getAdapter() != null);
        assertFalse(newsPage.isFinishing());
    }

    /** Routes an article URI before its subcategory is loaded: the article page opens. */
    private ArticleActivity openArticle(MlnUri uri) {
        // The app is loaded but the subcategory is not, yet the router must still start
        // ArticleActivity directly.
        Robolectric.buildActivity(RouterActivity.class, new RouterActivity.IntentBuilder(1L).setUri(uri, "link").createIntent(app)).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ArticleActivity.class, started).setup().get();
    }

    /**
     * Each of up to 200 rounds moves the main looper's clock forward by 20 ms and sleeps 25 ms of
     * real time so that work on other threads can post back. That is about 5 s real and 4 s looper
     * time at most before the final assertion fails.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
