/*
 * Drives ContentWarden over FakeSource, an in-memory ContentSource, so no network is involved.
 * createForApp loads settings and categories into a warden. getContent reads every path of a
 * subcategory, merges the articles and sorts them, and the tests count fetches to tell cache hits
 * from source reads. setUp gives each test a fresh source with feeds a and b, so the fetch count
 * always starts at zero. The tests also cover load errors, getContentIfNewer and the display-end
 * filter.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.ContentWarden.CachePolicy;
import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.utils.RxDataUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;

// Robolectric: RxJava reads android.os.Build when android-all is on the class path.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentWardenTest {

    /**
     * One category with one subcategory, Top, whose paths a and b name the two feeds set up in
     * setUp. The JSON uses single quotes and unquoted names, which RxDataUtils.gson() accepts.
     */
    private static final String CATEGORIES = "[{id:'1',name:'News',type:1,subcategories:"
            + "[{id:'11',name:'Top',type:'31',supportedDevices:2,paths:['a','b']}]}]";

    /** Serves fixed JSON and counts feed fetches. */
    private static class FakeSource implements ContentSource {
        /**
         * Mutable so that a test can swap in another list, such as the empty one that makes
         * loading fail.
         */
        String categories = CATEGORIES;
        /**
         * When set, getSettings emits this error instead of the single setting K=v.
         */
        Throwable settingsError;
        final Map<String, String> feeds = new HashMap<>();
        /**
         * Incremented once per getContent call, that is, once for each path read from the source.
         */
        int fetches;

        @Override
        public Observable<AppSetting> getSettings(String url) {
            return settingsError != null ? Observable.<AppSetting>error(settingsError)
                    : Observable.from(RxDataUtils.gson().fromJson("[{name:'K',value:'v'}]", AppSetting[].class));
        }

        @Override
        public Observable<Category> getCategories(String url) {
            Category[] parsed = RxDataUtils.gson().fromJson(categories, Category[].class);
            for (Category category : parsed) {
                category.linkSubcategories(false);
            }
            return Observable.from(parsed);
        }

        @Override
        public Observable<Article> getContent(String path) {
            fetches++;
            return Observable.from(RxDataUtils.gson().fromJson(feeds.get(path), Article[].class));
        }
    }

    private FakeSource source;

    @Before
    public void setUp() {
        source = new FakeSource();
        // Feed a holds x (order 2) and y (order 1); feed b holds z (order 1), which is the only
        // article with an endDisplay, 1000.
        source.feeds.put("a", "[{guid:'x',version:'1',order:2},{guid:'y',version:'1',order:1}]");
        source.feeds.put("b", "[{guid:'z',version:'1',order:1,endDisplay:1000}]");
    }

    private ContentWarden warden() {
        // createForApp returns an Observable; single blocks until its one warden arrives and fails
        // if none or several are emitted.
        return ContentWarden.createForApp(source, "100").toBlocking().single();
    }

    private Subcategory top(ContentWarden warden) {
        return warden.getCategories().get(0).getSubcategories().get(0);
    }

    private static String guids(Iterable<Article> articles) {
        StringBuilder builder = new StringBuilder();
        for (Article article : articles) {
            builder.append(article.getGuid());
        }
        return builder.toString();
    }

    @Test
    public void emptyCategoryListOrStreamErrorArrivesAsOnError() {
        source.categories = "[]";
        TestSubscriber<ContentWarden> empty = new TestSubscriber<>();
        ContentWarden.createForApp(source, "100").subscribe(empty);
        // An empty category list fails the load with IllegalStateException delivered through
        // onError, not thrown.
        empty.assertError(IllegalStateException.class);

        source.categories = CATEGORIES;
        source.settingsError = new java.io.IOException("offline");
        TestSubscriber<ContentWarden> failed = new TestSubscriber<>();
        ContentWarden.createForApp(source, "100").subscribe(failed);
        // A settings error reaches the subscriber unchanged, even when the categories are valid.
        failed.assertError(java.io.IOException.class);
    }

    @Test
    public void cachePolicies() {
        ContentWarden warden = warden();
        Subcategory top = top(warden);

        // Nothing cached yet: CACHE_ONLY emits nothing and fetches nothing.
        assertEquals(0, warden.getContent(top, CachePolicy.CACHE_ONLY).toList().toBlocking().single().size());
        assertEquals(0, source.fetches);

        // Ties on order and publication fall back to the guid, so y and z both stay.
        assertEquals("yzx", guids(warden.getContent(top).toList().toBlocking().single()));
        assertEquals(2, source.fetches);

        // Once the content is cached, CACHE_FIRST and CACHE_ONLY return the same list without
        // reading the source, so the count stays at 2.
        assertEquals("yzx", guids(warden.getContent(top, CachePolicy.CACHE_FIRST).toList().toBlocking().single()));
        assertEquals("yzx", guids(warden.getContent(top, CachePolicy.CACHE_ONLY).toList().toBlocking().single()));
        assertEquals(2, source.fetches);

        warden.getContent(top, CachePolicy.SOURCE_ONLY).toList().toBlocking().single();
        // SOURCE_ONLY reads both paths again even though the cache holds them: 2 + 2 = 4 fetches.
        assertEquals(4, source.fetches);
    }

    @Test
    public void getContentIfNewerEmitsOnlyChangedVersions() {
        ContentWarden warden = warden();
        Subcategory top = top(warden);
        List<Article> existing = warden.getContent(top).toList().toBlocking().single();

        // The guids and versions are the same as in the list passed in, so nothing is emitted.
        assertEquals(0, warden.getContentIfNewer(top, existing).toList().toBlocking().single().size());

        source.feeds.put("b", "[{guid:'z',version:'2',order:1}]");
        // Once z's version changes to 2, the whole merged list yzx comes back, not only z.
        assertEquals("yzx", guids(warden.getContentIfNewer(top, existing).toList().toBlocking().single()));
    }

    @Test
    public void displayEndFilter() {
        ContentWarden warden = warden();
        // filterDisplayEndingBefore keeps articles that have no endDisplay. z, which ends at 1000,
        // stays at instant 500 and is dropped at 5000, which is after its end.
        List<Article> shown = warden.getContent(top(warden))
                .filter(Articles.filterDisplayEndingBefore(new DateTime(500)))
                .toList().toBlocking().single();
        assertEquals("yzx", guids(shown));
        shown = warden.getContent(top(warden))
                .filter(Articles.filterDisplayEndingBefore(new DateTime(5000)))
                .toList().toBlocking().single();
        assertEquals("yx", guids(shown));
    }
}
