/*
 * Drives the category viewer under Robolectric against the sample app, which SampleApp loads from
 * a stub HTTP server that starts before each test and is unloaded after it. Tests open the
 * activity with a navigation URI through open, which builds and sets up the activity and then
 * briefly idles the main looper. They check the tabs, the pager position, the saved state, and the
 * analytics events read from the session's recent events. Network-backed checks re-register stub
 * responses with serve and poll with waitFor, because feed loads finish off the main thread. The
 * presenter is exercised apart from any activity through resolve.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.presenter.ViewCategoryNavPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItemView;
import com.obdaro.android.mln.categoryviewer.webfragments.SubcategoryBaseWebViewFragment;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category viewer with the sample app loaded from the stubs' server. */
@RunWith(RobolectricTestRunner.class)
public class ViewCategoryActivityTest {
    /**
     * Stub server path of the Top Stories feed, which serve re-registers so later refreshes see an
     * empty list or a 503.
     */
    private static final String TOP_STORIES = "/mobile-api.publisher.example/100/feeds/top-stories";

    private StubServer server;
    private MobileLocalNews app;

    @Before
    public void loadSampleApp() {
        // The server starts before the app is loaded so the content comes from it; tearDown passes
        // this same instance to unload.
        server = SampleApp.startServer();
        app = (MobileLocalNews) RuntimeEnvironment.getApplication();
        // No stream ads or banner: the rows are the feed's articles.
        SampleApp.load(true, true);
    }

    @After
    public void tearDown() {
        SampleApp.unload(server);
    }

    @Test
    public void opensCategoryAtSubcategoryAndSwipes() {
        // Opens News at its second subcategory, so the pager's current item is index 1 and the
        // newest subcategory_view event names Local.
        ViewCategoryActivity activity = open(new MlnNavUri("1", "102"));
        assertEquals("News", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.navigation_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Tablet Extras is not flagged for Android.
        assertEquals(4, tabs.getTabCount());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Local", newestEvent("subcategory_view"));

        // The Top Stories event is logged only after the page change is handled, so the test polls
        // with waitFor instead of checking once.
        pager.setCurrentItem(0);
        waitFor(() -> "Top Stories".equals(newestEvent("subcategory_view")));
        Bundle state = new Bundle();
        // The saved state holds the showing page's URI, so a recreated activity would reopen at
        // 101.
        activity.onSaveInstanceState(state);
        assertEquals(new MlnNavUri("1", "101"), state.getSerializable(ViewCategoryActivity.EXTRA_TARGET_URI));

        // Another category, at the position selected before, is selected all the same.
        Subcategory clips = MlnUris.resolveUri(new MlnNavUri("3", "301"), MobileLocalNews.getContentRetriever().getCategories()).get();
        activity.configureForCategory(clips.getParent(), clips);
        // Asserted with no waiting, so the event is already logged when configureForCategory
        // returns.
        assertEquals("Video Clips", newestEvent("subcategory_view"));
        activity.onSaveInstanceState(state);
        assertEquals(new MlnNavUri("3", "301"), state.getSerializable(ViewCategoryActivity.EXTRA_TARGET_URI));

        // An adapter given no subcategories starts an update of its pager.
        new SubcategoryPagerAdapter(activity, activity.getSupportFragmentManager(), "1", new ArrayList<>()).startUpdate(new SubcategoryViewPager(activity));

        // Category 9 is not in the sample content, so the activity finishes itself instead of
        // showing a page.
        assertTrue(open(new MlnNavUri("9")).isFinishing());
    }

    @Test
    public void presenterResolvesTheTargetUri() {
        // A URI naming only the category resolves to its first subcategory, Top Stories.
        assertEquals("News/Top Stories", resolve(new MlnNavUri("1")));
        assertEquals("Weather/Weather Stories", resolve(new MlnNavUri("2", "203")));
        // A jump URI is resolved by subcategory type, here the push subcategory under
        // Notifications.
        assertEquals("Notifications/Alerts", resolve(new MlnJumpUri(SubcategoryType.PUSH)));
        // 105 is not a subcategory of category 1, so only onSubcategoryNotFound runs.
        assertEquals("no subcategory", resolve(new MlnNavUri("1", "105")));
        // An unknown category is reported alone; nothing is said about the subcategory.
        assertEquals("no category", resolve(new MlnNavUri("9", "101")));
    }

    @Test
    public void streamShowsCardsRefreshesAndOpensTheArticle() throws Exception {
        ViewCategoryActivity activity = open(new MlnNavUri("1", "101"));
        // The visible page's view holds the refresh layout and the container where the list and
        // its empty message sit side by side.
        View page = activity.getVisibleFragment().get().getView();
        SwipeRefreshLayout refresh = page.findViewById(R.id.refreshLayout);
        RecyclerView list = child(page.findViewById(R.id.emptyListContainer), RecyclerView.class);
        // Four rows once the feed has loaded and the spinner has stopped; with stream ads and the
        // banner off, every row is an article.
        waitFor(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 4);
        // The ended "Old election results" is left out; priority first, then newest.
        assertEquals("City council approves new library", row(list, 0).getTitleView().getText().toString());
        ImageView image = row(list, 0).getImageView();
        // Images keep a 16:9 box: the height is the width times 0.5625, truncated, so a width of
        // 640 gives 360.
        assertEquals((int) (image.getMeasuredWidth() * 0.5625f), image.getMeasuredHeight());

        row(list, 0).performClick();
        MlnUri article = new MlnNavUri("1", "101", "100-top-1");
        // Tapping the first row starts the article's URI intent; assertSameIntent compares only
        // the component and the extras.
        assertSameIntent(MlnUriIntents.forUri(activity, article), shadowOf(activity).getNextStartedActivity());
        // A row has a view holder only once it is laid out, so the list scrolls and idles before
        // row(list, 3) is read.
        list.scrollToPosition(3);
        idle();
        assertEquals("Audio (1)", row(list, 3).getBylineView().getText().toString());
        // A card fits a title with side margins inside its width and spaces the byline by its own rule.
        ArticleStreamItemView card = new ArticleStreamItemView(activity);
        card.setStreamItem(null);
        card.setTitle("Title");
        card.setByline("Byline");
        ((ViewGroup.MarginLayoutParams) card.getTitleView().getLayoutParams()).setMargins(10, 0, 10, 0);
        // Exactly 400 px wide with unbounded height, so the title's width is 400 minus the card's
        // padding minus the 10 + 10 margins.
        card.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, 400, card.getMeasuredHeight());
        assertEquals(400 - card.getPaddingLeft() - card.getPaddingRight() - 20, card.getTitleView().getMeasuredWidth());
        assertEquals((int) activity.getResources().getDimension(R.dimen.stream_margin_border_image),
                card.getBylineView().getTop() - card.getTitleView().getBottom());

        TextView message = child(page.findViewById(R.id.emptyListContainer), TextView.class);
        // An empty feed on refresh hides the list and shows the no-content message in the
        // container's TextView.
        serve(TOP_STORIES, 200, "[]");
        pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(activity.getString(R.string.no_content_available_message), message.getText().toString());

        // A 503 from the same path puts the connection error message into that same TextView.
        serve(TOP_STORIES, 503, "down");
        pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(activity.getString(R.string.connection_error_message), message.getText().toString());
    }

    @Test
    public void notificationsStreamHasItsMessageAndSettingsItem() {
        // The push feed is served empty before opening, so the first load already finds no
        // notifications.
        serve("/mobile-api.publisher.example/100/feeds/push", 200, "[]");
        ViewCategoryActivity activity = open(new MlnNavUri("6", "601"));
        TextView message = child(activity.getVisibleFragment().get().getView().findViewById(R.id.emptyListContainer), TextView.class);
        // The message is set only when the load ends, so the test waits for any text to appear.
        waitFor(() -> message.getText().length() > 0);
        assertEquals(activity.getString(R.string.no_notifications_available_message), message.getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(activity.getString(R.string.notification_settings_menu), menu.getItem(0).getTitle().toString());
        // Going through the options-panel path runs the activity's own menu handling, which starts
        // settings with the flag set to true.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        assertSameIntent(SettingsActivity.getLaunchIntent(activity, true), shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webPageLoadsItsUrlWithTokensReplaced() {
        // With device location allowed and a detected location set, the page URL gets the
        // coordinates in place of its tokens.
        MobileLocalNews.getSharedPreferences(app).edit().putBoolean(Persistence.KEY_USE_DEVICE_LOCATION, true).commit();
        Location location = new Location("test");
        location.setLatitude(42.5);
        location.setLongitude(-71.25);
        MobileLocalNews.setDetectedLocation(location);
        ViewCategoryActivity activity = open(new MlnNavUri("4", "402"));
        WebView web = activity.getVisibleFragment().get().getView().findViewById(R.id.webView);
        // Latitude, longitude and the session id fill their slots, while _POSTAL_CODE_ stays as
        // written.
        String url = "https://www.publisher.example/community?lat=42.5&lon=-71.25&zip=_POSTAL_CODE_&units=us&run="
                + MLNSession.getExistingInstance(app).getSessionId();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Web pages pin the toolbar.
        assertEquals(0, ((AppBarLayout.LayoutParams) activity.findViewById(R.id.toolbar_frame).getLayoutParams()).getScrollFlags());

        // Finishing the page logs web_page_view with the loaded URL under the url attribute.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(url, newestEvent("web_page_view", "url"));

        // The page's bridge sends its links outside; a signal opens an app screen.
        ((SubcategoryBaseWebViewFragment.InternalJSInterface) shadowOf(web).getJavascriptInterface("obdaro_internal")).forceExternalLoad();
        // After forceExternalLoad, a web link is claimed (returns true) and sent out as an
        // ACTION_VIEW intent instead of loading in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.publisher.example/next"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // An mlnsignal URL whose target is a nav URI opens a new viewer at that target.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mlnsignal://open?target=mln://local/nav/1/102");
        assertSameIntent(ViewCategoryActivity.newIntent(activity, new MlnNavUri("1", "102")), shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theaterShowsWebVideoAndBackClosesItFirst() {
        ViewCategoryActivity activity = open(new MlnNavUri("4", "402"));
        View theater = activity.findViewById(R.id.theater_fragment);
        // One-element array so the lambda can record that the custom view's hide callback ran.
        boolean[] hidden = {false};
        // Showing a custom view fills the theater and lets the screen rotate by sensor.
        activity.getChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(View.VISIBLE, theater.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // The first back press only closes the theater and calls the hide callback; the second one
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, theater.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the activity with the viewer's own intent, then idles so posted work, such as the
     * first page's event, has run before checks.
     */
    private ViewCategoryActivity open(MlnUri uri) {
        ViewCategoryActivity activity = Robolectric.buildActivity(ViewCategoryActivity.class,
                ViewCategoryActivity.newIntent(app, uri)).setup().get();
        idle();
        return activity;
    }

    /**
     * Feeds a URI to a fresh presenter and records which view callback it gets on attach; results
     * are joined by commas, so a second callback would show up in the string.
     */
    private static String resolve(MlnUri uri) {
        List<String> result = new ArrayList<>();
        ViewCategoryNavPresenter presenter = new ViewCategoryNavPresenter();
        presenter.setNavigation(uri);
        presenter.attachView(new ViewCategoryNavPresenter.CategoryView() {
            @Override
            public void configureForCategory(Category category, Subcategory subcategory) {
                result.add(category.getName() + "/" + subcategory.getName());
            }

            @Override
            public void onCategoryNotFound(MlnUri categoryUri) {
                result.add("no category");
            }

            @Override
            public void onSubcategoryNotFound(MlnUri subcategoryUri) {
                result.add("no subcategory");
            }
        });
        return String.join(",", result);
    }

    private void serve(String path, int code, String body) {
        // Replaces the handler for a path; later requests to it get this status and body as JSON.
        server.register(path, exchange -> StubServer.send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8)));
    }

    /** What the gesture does: the spinner shows and the layout's listener is told. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The listener field is private, so it is read by name through reflection; a renamed field
        // fails with NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner goes on first, as the gesture would turn it on, so the test can wait for the
        // code under test to turn it off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static ArticleStreamItemView row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition is null for a row not laid out, which ends in a
        // NullPointerException here.
        return (ArticleStreamItemView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        // Returns the first direct child of the type; deeper descendants are not searched.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private static void assertSameIntent(Intent expected, Intent actual) {
        // Only the component and extras are compared; action, data and flags are ignored.
        assertEquals(expected.getComponent(), actual.getComponent());
        assertEquals(expected.getExtras().keySet(), actual.getExtras().keySet());
        for (String key : expected.getExtras().keySet()) {
            assertEquals(expected.getExtras().get(key), actual.getExtras().get(key));
        }
    }

    private String newestEvent(String name) {
        return newestEvent(name, "subcategory");
    }

    private String newestEvent(String name, String attribute) {
        // Returns the first match in getRecentEvents order, which the tests rely on to be the
        // latest event, or null when none matches.
        for (Event event : MLNSession.getExistingInstance(app).getRecentEvents()) {
            if (event.getName().equals(name)) {
                return event.getAttributes().get(attribute);
            }
        }
        return null;
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within the next 50 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Ten-second wall-clock limit; background work runs on real threads, so the loop sleeps 20
        // ms between idles.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
