/*
 * Represents a jump to a page chosen by subcategory type, optionally narrowed to one article, and
 * converts it to and from the mln URI string form. parseUri splits the path into positional
 * segments, checks the fixed labels and turns the type segment into a SubcategoryType, and
 * asStringUrl writes the same segments back. The three filters let callers pick matching
 * categories, subcategories and articles from content data. A category passes when any of its
 * subcategories passes the subcategory filter, and each filter rejects everything when its part is
 * unset.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.Observable;
import rx.functions.Func1;

/**
 * An internal action to jump to the given page.
 * Scheme mln://local/jump/subcategoryType/$TYPE(/article/$ARTICLE_ID)
 */
@SuppressWarnings("ConstantConditions")
public class MlnJumpUri implements MlnUri {

    final public static String TAG = MlnJumpUri.class.getSimpleName();

    public static final String JUMP_LABEL_SUBCATEGORY_TYPE = "subcategoryType";
    public static final String TARGET_LABEL_ARTICLE_GUID = "article";
    /**
     * Null when no type was given; hasCategory and hasSubcategory both read only this field.
     */
    final SubcategoryType type;
    /**
     * Null means no article; an empty string still counts as present for hasArticle, unlike in
     * MlnNavUri.
     */
    final String articleId;

    public final static String ACTION = "jump";

    public MlnJumpUri(SubcategoryType type) {
        this(type, null);
    }

    public MlnJumpUri(SubcategoryType type, String articleId) {
        super();

        this.type = type;
        this.articleId = articleId;
    }

    public static MlnJumpUri parseUri(String uriString) {
        final URI uri = URI.create(uriString);
        final ImmutableList<String> pathElements = MlnUris.getPathElements(uri);

        // De-parametrize the arguments from the uri
        final String action = Iterables.get(pathElements, 0, null);
        final String jumpLabel = Iterables.get(pathElements, 1, null);
        final String jumpType = Iterables.get(pathElements, 2, null);
        final String targetLabel = Iterables.get(pathElements, 3, null);
        final String target = Iterables.get(pathElements, 4, null);

        // Verify that the URI represents what we expect
        String parseError = null;
        // The checks run in this order and only the first failure is reported; the article label
        // and target are optional, but a label without a target is rejected.
        if (action == null || !ACTION.equals(action)) {
            parseError = "Action must but " + ACTION;
        } else if (jumpLabel == null || !JUMP_LABEL_SUBCATEGORY_TYPE.equals(jumpLabel)) {
            parseError = "Jump label must be " + JUMP_LABEL_SUBCATEGORY_TYPE;
        } else if (targetLabel != null && !TARGET_LABEL_ARTICLE_GUID.equals(targetLabel)) {
            parseError = "Target label must but " + TARGET_LABEL_ARTICLE_GUID;
        } else if (Strings.isNullOrEmpty(jumpType)) {
            parseError = "Must specify " + jumpLabel;
        } else if (targetLabel != null && Strings.isNullOrEmpty(target)) {
            parseError = "Must specify a target when using " + TARGET_LABEL_ARTICLE_GUID;
        }

        if (parseError != null) {
            // Every validation failure surfaces as IllegalArgumentException carrying the original
            // string.
            throw new IllegalArgumentException(parseError + ", uri was " + uriString);
        }

        // target is null when the optional article part is absent, which gives a type-only jump.
        return new MlnJumpUri(SubcategoryType.getType(jumpType), target);
    }

    public String asStringUrl() {
        final StringBuilder urlBuilder = new StringBuilder(MlnUris.getUriPrefix()).append(ACTION).append("/");
        if (hasCategory()) {
            urlBuilder.append(JUMP_LABEL_SUBCATEGORY_TYPE).append("/").append(SubcategoryType.getTypeId(type));
            if (hasArticle()) {
                urlBuilder.append("/").append(TARGET_LABEL_ARTICLE_GUID).append("/").append(articleId);
            }
        }

        return urlBuilder.toString();
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("SubcategoryType", type)
                .add("articleId", articleId)
                .toString();
    }

    public boolean hasCategory() {
        return type != null;
    }

    public boolean hasSubcategory() {
        return type != null;
    }

    public boolean hasArticle() {
        return articleId != null;
    }

    public Func1<Category, Boolean> getCategoryFilter() {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // exists stops at the first matching subcategory and emits one Boolean, which
                // toBlocking().single() reads synchronously; a category with no subcategories
                // yields false.
                return hasCategory()
                        && Observable.from(category.getSubcategories()).exists(getSubcategoryFilter()).toBlocking().single();
            }
        };
    }

    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                // Compares by type only, so every subcategory sharing the type matches.
                return hasSubcategory()
                        && type.equals(subcategory.getSubcategoryType());
            }
        };
    }

    public Func1<Article, Boolean> getArticleFilter() {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // Matches on the article GUID; with no articleId every article is rejected.
                return hasArticle()
                        && articleId.equals(article.getGuid());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        boolean toReturn = false;
        // Equality and hashCode use the same two fields, so equal instances hash alike and work as
        // map keys.
        if (o != null && o instanceof MlnJumpUri) {
            final MlnJumpUri that = (MlnJumpUri) o;
            toReturn = Objects.equal(this.type, that.type)
                    && Objects.equal(this.articleId, that.articleId);
        }

        return toReturn;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, articleId);
    }
}
