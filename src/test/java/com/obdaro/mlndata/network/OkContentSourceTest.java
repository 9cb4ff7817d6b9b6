/*
 * Loads app 100 end to end: OkContentSource reads settings, categories and feeds from the
 * SampleApp server through OkNetwork, and ContentWarden assembles them. The server is started once
 * for the whole class and stopped after the last test. load builds a new client and warden on each
 * call. Its showHidden flag decides whether subcategory 105, which the default load omits, is
 * included.
 */
package com.obdaro.mlndata.network;

import com.obdaro.android.mln.SampleApp;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.OkContentSource;
import com.obdaro.mlndata.utils.RxDataUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Loads the sample app 100 from the stub server, through the server override and gzip feeds. */
// Robolectric: RxJava reads android.os.Build when android-all is on the class path.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OkContentSourceTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = SampleApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SampleApp.stopServer(server);
    }

    private static ContentWarden load(boolean showHidden) {
        OkNetwork network = new OkNetwork(OkNetwork.applyServerOverride(new OkHttpClient.Builder()).build());
        return ContentWarden.createForApp(new OkContentSource(network, showHidden), "100").toBlocking().single();
    }

    private static List<String> subcategoryIds(Category category) {
        List<String> ids = new ArrayList<>();
        for (Subcategory subcategory : category.getSubcategories()) {
            ids.add(subcategory.getId());
        }
        return ids;
    }

    @Test
    public void loadsSettingsCategoriesAndArticlesOfApp100() {
        ContentWarden warden = load(false);

        // getSettingForKey returns an Optional holding the raw string value.
        assertEquals("false", warden.getSettingForKey("HIDE_WEATHER_WIDGET").orNull());
        // With STRING_AS_INTEGER, the same kind of lookup returns the value converted to an
        // Integer, here 2.
        assertEquals(Integer.valueOf(2), warden.getSettingForKey("ARTICLE_STREAM_ADAGOGO_LIMIT", RxDataUtils.STRING_AS_INTEGER).orNull());
        // Empty values and empty names are dropped.
        assertFalse(warden.getSettingForKey("RETIRED_SETTING").isPresent());
        assertFalse(warden.exportSettings().containsKey(""));

        List<Category> categories = warden.getCategories();
        // App 100 has six categories, and the first one is News.
        assertEquals(6, categories.size());
        Category news = categories.get(0);
        assertEquals("News", news.getName());
        // 105 is flagged for iPhone and iPad only.
        assertEquals(java.util.Arrays.asList("101", "102", "103", "104"), subcategoryIds(news));
        Subcategory local = news.getSubcategories().get(1);
        // Each subcategory points back to the very Category instance that lists it.
        assertSame(news, local.getParent());
        assertEquals(5, categories.get(5).getType());

        // Both paths of "Local" are fetched and merged into one sorted set.
        List<Article> articles = warden.getContent(local).toList().toBlocking().single();
        String guids = "";
        for (Article article : articles) {
            guids += article.getGuid() + " ";
        }
        // Local's merged list holds guids from both of its feeds: some with the 100-local- prefix
        // and some with 100-sports-.
        assertTrue(guids, guids.contains("100-local-") && guids.contains("100-sports-"));
        List<Article> sorted = new ArrayList<>(articles);
        java.util.Collections.sort(sorted);
        // Sorting a copy by Article's natural order changes nothing, so the merged list already
        // comes in that order.
        assertEquals(sorted, articles);
    }

    @Test
    public void showsSubcategoriesHiddenFromAndroidWhenAsked() {
        // With showHidden true, 105 appears among News's subcategories.
        assertTrue(subcategoryIds(load(true).getCategories().get(0)).contains("105"));
    }

    @Test(expected = RuntimeException.class)
    public void missingFeedFailsTheLoad() {
        OkNetwork network = new OkNetwork(OkNetwork.applyServerOverride(new OkHttpClient.Builder()).build());
        // An unknown app id makes the load fail, and toBlocking().single() rethrows the error as
        // the RuntimeException this test expects.
        ContentWarden.createForApp(new OkContentSource(network, false), "no-such-app").toBlocking().single();
    }
}
