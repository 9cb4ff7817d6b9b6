/*
 * Opens the category viewer at different sample-app subcategories served by a stub server, and
 * checks what each page shows and what a tap does. It covers the photo dialog, the article and
 * media viewer activities, the traffic and UGC feeds, the message shown when a feed fails, and the
 * live video page. open builds the activity and polls until a fragment of the wanted type is
 * visible and has its view. tiles then polls until the grid has laid out children. newest reads
 * the events the app's MLNSession recorded.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.fragment.TrafficFragment;
import com.obdaro.android.mln.app.ui.article.ArticleActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.google.common.base.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sample app's gallery, multi gallery, video, traffic, UGC and live stream pages in the category viewer. */
@RunWith(RobolectricTestRunner.class)
public class SubcategoryPagesTest {
    private StubServer server;
    private MobileLocalNews app;
    /**
     * The activity open built last; the multi gallery test opens twice and reads started
     * activities from whichever viewer is current.
     */
    private ViewCategoryActivity activity;

    @Before
    public void setUp() {
        server = SampleApp.startServer();
        app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        // The traffic category's web page reads the weather module.
        SampleApp.load(false, true);
    }

    @After
    public void tearDown() {
        SampleApp.unload(server);
    }

    /**
     * Up to 200 rounds of a 20 ms looper idle and a 25 ms sleep, about five seconds of wall time.
     * A last idle and check follow the loop, so a condition met in the final round still passes
     * and a timeout fails with a message.
     */
    private static void waitFor(Supplier<Boolean> condition) {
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

    /** Opens the category viewer at the subcategory and returns its page once the page shows. */
    private <T extends Fragment> T open(String category, String subcategory, final Class<T> type) {
        Intent intent = ViewCategoryActivity.newIntent(app, new MlnNavUri(category, subcategory));
        activity = Robolectric.buildActivity(ViewCategoryActivity.class, intent).setup().get();
        // A one-element array, because the lambda can only assign through a final reference.
        final Object[] page = new Object[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // getUserVisibleHint picks the shown page among fragments of the same type; when
                // several match, the last one in the list wins.
                if (type.isInstance(fragment) && fragment.getUserVisibleHint() && fragment.getView() != null) {
                    page[0] = fragment;
                }
            }
            return page[0] != null;
        });
        return type.cast(page[0]);
    }

    /** The page's tiles, once its content arrived and the grid laid them out. */
    private static RecyclerView tiles(Fragment page) {
        // Looked up once while the grid is still filling, so the wait re-reads its child count on
        // each round.
        final RecyclerView grid = page.getView().findViewById(R.id.content_grid);
        waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }

    private Event newest(String name) {
        // Returns the first event with the name in getRecentEvents order, and fails when there is
        // none.
        for (Event event : MLNSession.getExistingInstance(app).getRecentEvents()) {
            if (event.getName().equals(name)) {
                return event;
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * position is a child index of the laid-out grid, not an adapter position, so it reaches only
     * tiles that are on screen.
     */
    private static String text(RecyclerView grid, int position, int id) {
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void galleryShowsEveryPhotoAndTappingOneOpensIt() {
        RecyclerView grid = tiles(open("1", "103", GalleryGridFragment.class));
        // The adapter holds all seven photos, not just the laid-out tiles.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals("Riverside at dawn", text(grid, 0, R.id.tile_title));

        grid.getChildAt(1).performClick();
        // A tap opens the photo in a dialog instead of an activity, so the latest dialog is that
        // photo, here the second tile's.
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        assertEquals("Harvest market", ((TextView) photo.findViewById(R.id.photo_caption)).getText().toString());
        assertEquals("PHOTO", newest("media_open").getAttributes().get("type"));
    }

    @Test
    public void multiGalleryOpensAGalleryAsItsArticleAndAVideoInTheViewer() {
        RecyclerView galleries = tiles(open("1", "104", MultiGalleryFragment.class));
        assertEquals(3, galleries.getAdapter().getItemCount());
        assertEquals("Parade day", text(galleries, 0, R.id.tile_title));
        assertEquals("2 photos", text(galleries, 0, R.id.tile_text));
        galleries.getChildAt(0).performClick();
        // getNextStartedActivity takes the oldest recorded start, which is the gallery tile's
        // article.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());

        // Reopening replaces activity, so the video tile's start is read from the new viewer.
        RecyclerView videos = tiles(open("3", "301", MultiGalleryFragment.class));
        assertEquals("Video", text(videos, 0, R.id.tile_text));
        videos.getChildAt(0).performClick();
        assertEquals("com.obdaro.android.mln.video.MediaViewerActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trafficAndUgcShowTheirFeeds() {
        RecyclerView traffic = tiles(open("4", "401", TrafficFragment.class));
        assertEquals(3, traffic.getAdapter().getItemCount());
        assertEquals("Crash on I-90 westbound", text(traffic, 0, R.id.tile_title));
        assertEquals("Two right lanes blocked near exit 12. Expect delays of 20 minutes.", text(traffic, 0, R.id.tile_text));
        // The first traffic tile's background must equal the tile_warning colour resource.
        assertEquals(app.getResources().getColor(R.color.tile_warning), ((ColorDrawable) traffic.getChildAt(0).getBackground()).getColor());

        RecyclerView ugc = tiles(open("4", "403", UGCFragment.class));
        assertEquals("Sunset over the lake", text(ugc, 0, R.id.tile_title));
        assertEquals("Sent by Dana R.", text(ugc, 0, R.id.tile_text));
        // A UGC tile shows its image.
        assertEquals(View.VISIBLE, ugc.getChildAt(0).findViewById(R.id.tile_image).getVisibility());
    }

    @Test
    public void failedFeedShowsTheConnectionError() {
        // Registered before open, so the traffic feed request gets a 500 status with no body,
        // since -1 means no response body.
        server.register("/mobile-api.publisher.example/100/feeds/traffic", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        TrafficFragment page = open("4", "401", TrafficFragment.class);
        final TextView message = page.getView().findViewById(R.id.content_message);
        // The error appears only after the failed request returns, so the test polls for the
        // message to become visible.
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.connection_error_message), message.getText().toString());
    }

    @Test
    public void liveStreamPlaysWhileItsPageShows() {
        VideoFragment page = open("3", "302", VideoFragment.class);
        ShadowVideoView video = shadowOf((VideoView) page.getView().findViewById(R.id.video_view));
        assertEquals("https://stream.publisher.example/live/playlist.m3u8", video.getVideoURIString());
        // START means the video view was told to play once its page showed.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The video_view event records the same stream path that the view plays.
        assertEquals("https://stream.publisher.example/live/playlist.m3u8", newest("video_view").getAttributes().get("path"));
    }
}
