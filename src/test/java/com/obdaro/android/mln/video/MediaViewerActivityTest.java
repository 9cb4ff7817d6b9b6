/*
 * Opens the video viewer on the sample app's video articles and follows it through the pre-roll
 * ad, playback controls, sharing, closing and the error paths. Each test starts the stub server
 * and loads the sample app. tearDown resets the ad-failure flag and the detected location, because
 * both are static and would carry into later tests. Playback runs on Robolectric's shadow media
 * player, which knows the budget video only after addMediaInfo gives it a 3000 ms length. waitFor
 * and idle advance the main looper's clock so ad and player callbacks fire.
 */
package com.obdaro.android.mln.video;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.common.base.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video viewer opened on the sample app's video articles (category 3, subcategory 301). */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerActivityTest {
    /**
     * The media source the shadow player is told about; tests register it with a 3000 ms duration.
     */
    private static final String BUDGET_MP4 = "https://media.publisher.example/video/budget.mp4";
    private StubServer server;
    private MobileLocalNews app;
    private MediaViewerActivity activity;

    @Before
    public void setUp() {
        server = SampleApp.startServer();
        app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        SampleApp.load(false, false);
    }

    @After
    public void tearDown() {
        ImaSdkFactory.failRequests = false;
        MobileLocalNews.setDetectedLocation(null);
        SampleApp.unload(server);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(Supplier<Boolean> condition) {
        // Up to 200 rounds of 20 ms looper time plus 25 ms real sleep, about five seconds, then a
        // last check fails with timed out.
        for (int i = 0; i < 200 && !condition.get(); i++) {
            idle(20);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.get());
    }

    private static Intent intent(String articleId) {
        // Always category 3, subcategory 301, position 0 and VIDEO; only the article id varies.
        return MediaViewerActivity.newIntent(RuntimeEnvironment.getApplication(), new MlnNavUri("3", "301"), articleId, 0, MediaItem.MediaType.VIDEO);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MediaViewerActivity.class, intent).setup().get();
    }

    private BaseVideoPlayer player() {
        // The player is the second child of videoLayout; the first is the control overlay that the
        // tests check for visibility.
        return (BaseVideoPlayer) ((ViewGroup) activity.findViewById(R.id.videoLayout)).getChildAt(1);
    }

    private Event newest(String name) {
        for (Event event : MLNSession.getExistingInstance(app).getRecentEvents()) {
            // First match in recent-events order; a missing event fails the test instead of
            // returning null.
            if (event.getName().equals(name)) {
                return event;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void articleVideoPlaysAfterThePrerollWithTheTagFilledInAndTheViewerClosesAtTheEnd() {
        // A 3000 ms length lets the first test reach the end by idling 3100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BUDGET_MP4), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Location location = new Location("test");
        location.setLatitude(42.5);
        location.setLongitude(-71.25);
        MobileLocalNews.setDetectedLocation(location);
        open(intent("100-video-25"));
        final ViewGroup adContainer = activity.findViewById(R.id.adUiContainer);
        // A pre-roll is showing once the ad UI container has a child.
        waitFor(() -> adContainer.getChildCount() > 0);

        // Reads the request held by the activity's mAdsManager field through reflection to get the
        // tag URL it was built with.
        Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mAdsManager"), "request");
        String tag = ReflectionHelpers.getField(request, "adTagUrl");
        // Only the prefix and suffix are fixed; the value after ip= is left unchecked, and the
        // assertFalse below confirms its token was replaced.
        assertTrue(tag, tag.startsWith("https://ads.publisher.example/vast?iu=/1234/sample/preroll&sz=640x480&gdfp_req=1&output=vast"
                + "&ua=DoAppMLN%2F4&an=History+Today&msid=com.obdaro.android.mln.MLN_96e1300e284d0f80fe549fead189d836&ip="));
        // Category and subcategory names are form-encoded, the location fills lat and lon, and
        // cust_params is itself an encoded query.
        assertTrue(tag, tag.endsWith("&rdid=hash&cat=Video&subcat=Video+Clips&lat=42.5&lon=-71.25&cust_params=pos%3Dpreroll%26vpos%3Dpre"));
        assertFalse(tag, tag.contains("_IP_ADDRESS_"));
        assertFalse(player().isPlaying());
        View control = ((ViewGroup) activity.findViewById(R.id.videoLayout)).getChildAt(0);
        // The controls stay hidden while the ad plays.
        assertEquals(View.GONE, control.getVisibility());

        // A second of looper time lets the ad run out before the test waits for content playback.
        idle(1000);
        waitFor(() -> player().isPlaying());
        assertEquals(0, adContainer.getChildCount());
        assertEquals(View.VISIBLE, control.getVisibility());
        assertEquals("Budget interview", ((TextView) activity.findViewById(R.id.video_control_title)).getText().toString());
        assertEquals("Budget interview", newest("media_open").getAttributes().get("media"));
        assertEquals("100-video-25", newest("video_view").getAttributes().get("article"));

        View action = activity.findViewById(R.id.video_control_action);
        // The action button's description follows the state: Pause while playing, Play while
        // paused.
        assertEquals("Pause", action.getContentDescription());
        action.performClick();
        assertFalse(player().isPlaying());
        assertEquals("Play", action.getContentDescription());
        action.performClick();
        assertTrue(player().isPlaying());

        // Idling past the 3000 ms length lets completion finish the viewer.
        idle(3100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noVideoUrlOrAnUnplayableVideoShowsTheErrorView() {
        Intent noUrl = intent("100-video-25");
        // Without the article id the viewer has no video to find, so it shows the error layout and
        // hides the player.
        noUrl.removeExtra("MediaViewerActivity:EXTRA_ARTICLE_ID");
        open(noUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.GONE, player().getVisibility());

        ImaSdkFactory.failRequests = true;
        open(intent("100-video-26")); // the player knows no such media
        // Polled because the error layout may appear only after the failed ad request is handled.
        waitFor(() -> activity.findViewById(R.id.errorLayout) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void withoutAnAdTheVideoPlaysAtOnceAndCanBeSharedAndClosed() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BUDGET_MP4), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // With ad requests failing there is no pre-roll, so the content starts as soon as the
        // player is ready.
        ImaSdkFactory.failRequests = true;
        open(intent("100-video-25"));
        waitFor(() -> player().isPlaying());

        // Share starts a chooser whose wrapped intent carries the app name and the story link as
        // text.
        activity.findViewById(R.id.video_control_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch this video from History Today: https://www.publisher.example/story/mayor-on-the-new-budget",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Close finishes the activity at once, with no wait.
        activity.findViewById(R.id.video_control_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
