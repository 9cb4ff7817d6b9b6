package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Robolectric: RxJava reads android.os.Build when android-all is on the class path.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MlnUrisTest {

    private static List<Category> categories() {
        Category[] parsed = RxDataUtils.gson().fromJson("[{id:'1',subcategories:[{id:'11',type:'31',supportedDevices:2}]},"
                + "{id:'2',subcategories:[{id:'21',type:'1',supportedDevices:2},{id:'22',type:'35',supportedDevices:2}]}]", Category[].class);
        for (Category category : parsed) {
            category.linkSubcategories(false);
        }
        return Arrays.asList(parsed);
    }

    @Test
    public void navUriRoundTripsAndResolves() {
        // The path after nav holds the category id, the subcategory id and the article guid, in
        // that order.
        MlnUri uri = MlnUris.parseUri("mln://local/nav/2/22/g7");
        assertEquals(new MlnNavUri("2", "22", "g7"), uri);
        // Finding the parsed URI in a HashSet shows that hashCode agrees with equals.
        assertTrue(new HashSet<>(Arrays.asList(new MlnNavUri("2", "22", "g7"))).contains(uri));
        assertEquals("mln://local/nav/2/22/g7", uri.asStringUrl());

        Subcategory resolved = MlnUris.resolveUri(uri, categories()).get();
        assertEquals("22", resolved.getId());
        assertEquals("2", resolved.getParent().getId());
        // getSubcategory is applied with compose to a stream of categories and emits the one
        // matching subcategory.
        assertEquals("22", Observable.from(categories()).compose(MlnUris.getSubcategory(uri)).toBlocking().single().getId());

        // Only a category named: no subcategory matches.
        assertFalse(MlnUris.resolveUri(new MlnNavUri("2"), categories()).isPresent());
    }

    @Test
    public void jumpUriFindsTheSubcategoryOfItsType() {
        MlnUri uri = MlnUris.parseUri(new MlnJumpUri(SubcategoryType.PUSH, "g1").asStringUrl());
        assertEquals(new MlnJumpUri(SubcategoryType.PUSH, "g1"), uri);
        assertTrue(new HashSet<>(Arrays.asList(new MlnJumpUri(SubcategoryType.PUSH, "g1"))).contains(uri));
        // PUSH is written as type id 35, so the URI resolves to 22, the only subcategory with type
        // 35.
        assertEquals("mln://local/jump/subcategoryType/35/article/g1", uri.asStringUrl());
        assertEquals("22", MlnUris.resolveUri(uri, categories()).get().getId());
        assertTrue(uri.hasArticle());

        // MlnWrappedUri overrides the target with category 1 and subcategory 11, and this wins
        // over the type lookup even though 11 has type 31.
        Optional<Subcategory> override = MlnUris.resolveUri(MlnWrappedUri.from(uri).withCategory("1").withSubcat("11").build(), categories());
        assertEquals("11", override.get().getId());
    }

    @Test
    public void badUris() {
        // Rejected inputs: another scheme, an empty path, an unknown action, an opaque URI, text
        // that is not a URI, a wrong key before the type, a label other than article, and a
        // missing guid.
        for (String bad : new String[]{"http://local/nav/1", "mln://local/", "mln://local/open/1", "mln:opaque", "not a uri",
                "mln://local/jump/type/35", "mln://local/jump/subcategoryType/35/story/g1", "mln://local/jump/subcategoryType/35/article"}) {
            assertFalse(bad, MlnUris.tryParseUri(bad).isPresent());
        }
        // Where tryParseUri gives absent, parseUri throws on the same input, and its message names
        // the target label.
        try {
            MlnUris.parseUri("mln://local/jump/subcategoryType/35/story/g1");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Target label"));
        }
    }
}
