/*
 * Checks two video rules: which entry VideoFilter.getMostCompatibleVideoEntry picks from an
 * article's VIDEO media, and how VastAdTagUtils.replaceTags fills a preroll tag from
 * VastTagKeyReplacements. The chooser is fed through chosen, which wraps the given URLs in article
 * JSON parsed by Gson. The tag test shows encoding, repeated placeholders and what happens to
 * values that are unset, empty or null.
 */
package com.obdaro.android.mln.video;

import android.location.Location;

import com.obdaro.android.mln.ads.vast.VastAdTagUtils;
import com.obdaro.android.mln.ads.vast.VastTagKeyReplacements;
import com.obdaro.mlndata.content.Article;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Which video entry the viewer plays, and how the preroll tag's placeholders are filled. */
public class VideoRulesTest {
    /**
     * Builds one VIDEO media whose entries carry the given URLs in order, with a null URL written
     * as JSON null, next to a PHOTO media holding p.mp4. getUrl is called on the result, so a call
     * that chose no entry would throw rather than return null.
     */
    private static String chosen(String... urls) {
        StringBuilder entries = new StringBuilder();
        for (String url : urls) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"url\":").append(url == null ? "null" : "\"" + url + "\"").append('}');
        }
        Article article = new Gson().fromJson("{\"guid\":\"a\",\"media\":[{\"type\":\"PHOTO\",\"entries\":[{\"url\":\"p.mp4\"}]},"
                + "{\"type\":\"VIDEO\",\"entries\":[" + entries + "]}]}", Article.class);
        return VideoFilter.getMostCompatibleVideoEntry(article).getUrl();
    }

    @Test
    public void theMostCompatibleVideoEntryIsChosen() {
        // An MP4 entry wins over an m3u8 one, even in upper case and with a query string.
        // Likewise, m3u8 wins over mov in the next case.
        assertEquals("https://m.example/v.MP4?token=1", chosen("https://m.example/v.m3u8", "https://m.example/v.MP4?token=1"));
        assertEquals("https://m.example/v.m3u8", chosen("https://m.example/v.mov", "https://m.example/v.m3u8"));
        // Between two equal MP4 entries, the first one listed is kept.
        assertEquals("https://m.example/a.mp4", chosen("https://m.example/a.mp4", "https://m.example/b.mp4"));
        assertEquals("https://m.example/v.mov", chosen(null, "https://m.example/v.mov"));
        // A lone entry without a URL is still returned, and the photo's p.mp4 is never picked: the
        // URL comes back null, not p.mp4.
        assertNull(chosen(new String[]{null}));
        // An article with no media at all yields no entry.
        assertNull(VideoFilter.getMostCompatibleVideoEntry(new Gson().fromJson("{\"guid\":\"a\"}", Article.class)));
    }

    @Test
    public void presentValuesAreEncodedIntoEveryPlaceholderAndAbsentOnesStay() {
        Location location = new Location("test");
        location.setLatitude(1.5);
        location.setLongitude(-2.0);
        // ipAddress is empty rather than unset, so its placeholder becomes an empty value (ip=)
        // instead of staying.
        VastTagKeyReplacements all = VastTagKeyReplacements.builder().userAgent("UA/1 (x)").appName("A & B")
                .appPackageId("p.k").ipAddress("").advertisingId("id").categoryName("News").subcategoryName("Local")
                .location(location).customParams(ImmutableMap.of("pos", "pre roll", "k", "v")).build();
        // Values are form-encoded (space to +, & to %26, / to %2F), and every occurrence of a
        // placeholder is replaced. The custom params are joined as key=value pairs with & in map
        // order, and the joined string is encoded as a whole: pos=pre roll&k=v gives
        // pos%3Dpre+roll%26k%3Dv.
        assertEquals("t?ua=UA%2F1+%28x%29&an=A+%26+B&again=A+%26+B&msid=p.k&ip=&rdid=id&cat=News&subcat=Local"
                        + "&lat=1.5&lon=-2.0&cp=pos%3Dpre+roll%26k%3Dv",
                VastAdTagUtils.replaceTags("t?ua=_USER_AGENT_&an=_APP_NAME_&again=_APP_NAME_&msid=_APP_PACKAGE_ID_&ip=_IP_ADDRESS_"
                        + "&rdid=_ADVERTISING_ID_&cat=_CATEGORY_NAME_&subcat=_SUBCATEGORY_NAME_&lat=_LATITUDE_&lon=_LONGITUDE_"
                        + "&cp=_CUSTOM_PARAMS_", all));

        String tag = "t?an=_APP_NAME_&lat=_LATITUDE_&cp=_CUSTOM_PARAMS_";
        // With nothing set, the name and latitude placeholders stay but _CUSTOM_PARAMS_ is
        // emptied, so the builder's custom params default to an empty set rather than to absent.
        assertEquals("t?an=_APP_NAME_&lat=_LATITUDE_&cp=", VastAdTagUtils.replaceTags(tag, VastTagKeyReplacements.builder().build()));
        // Setting customParams to null leaves that placeholder in place as well.
        assertEquals(tag, VastAdTagUtils.replaceTags(tag, VastTagKeyReplacements.builder().customParams(null).build()));
    }
}
