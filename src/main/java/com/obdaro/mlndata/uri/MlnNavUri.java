/*
 * Represents navigation to a category, optionally to a subcategory within it and to an article
 * within that, and converts it to and from the mln URI path. Each id is a positional path segment,
 * so a later id means something only when the earlier ones are set. parseUri reads the ids by
 * position, and asStringUrl writes them only in unbroken order. The filters match categories and
 * subcategories by id and articles by GUID, and each rejects everything when its id is null or
 * empty.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

/**
 * Defines a navigation action, this can navigate to the category, subcategory, or even an article.
 * Scheme: mln://local/nav/CATEGORY_ID(/SUBCATEGORY_ID(/ARTICLE_ID))
 */
@SuppressWarnings("ConstantConditions")
public class MlnNavUri implements MlnUri {

    final public static String TAG = MlnNavUri.class.getSimpleName();

    public static final String ACTION = "nav";
    private static final int NO_INDEX = -1;

    /**
     * Any id may be null; the has methods and filters treat an empty string as absent too.
     */
    @Nullable
    private final String categoryId;
    @Nullable
    private final String subcategoryId;
    @Nullable
    private final String articleId;

    public MlnNavUri() {
        this(null, null, null);
    }

    public MlnNavUri(@Nullable String categoryId) {
        this(categoryId, null, null);
    }

    public MlnNavUri(@Nullable String categoryId, @Nullable String subcategoryId) {
        this(categoryId, subcategoryId, null);
    }

    public MlnNavUri(@Nullable String categoryId, @Nullable String subcategoryId, @Nullable String articleId) {
        super();

        this.categoryId = categoryId;
        this.subcategoryId = subcategoryId;
        this.articleId = articleId;
    }

    public static MlnNavUri parseUri(String uriString) {
        final URI uri = URI.create(uriString);
        final ImmutableList<String> path = MlnUris.getPathElements(uri);

        final String action = Iterables.get(path, 0, null);
        Preconditions.checkArgument(action != null && ACTION.equals(action));

        final String category = Iterables.get(path, 1, null);
        final String subcategory = Iterables.get(path, 2, null);
        final String article = Iterables.get(path, 3, null);

        return new MlnNavUri(category, subcategory, article);
    }

    public String asStringUrl() {
        final StringBuilder urlBuilder = new StringBuilder(MlnUris.getUriPrefix()).append(ACTION).append("/");
        if (categoryId != null) {
            urlBuilder.append(categoryId);
            if (subcategoryId != null) {
                urlBuilder.append("/").append(subcategoryId);
                if (articleId != null) {
                    urlBuilder.append("/").append(articleId);
                }
            }
        }

        return urlBuilder.toString();
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("categoryId", categoryId)
                .add("subcategoryId", subcategoryId)
                .add("articleId", articleId)
                .toString();
    }

    public boolean hasCategory() {
        // Null and empty both count as unset, matching how an empty path segment parses.
        return !Strings.isNullOrEmpty(categoryId);
    }

    public boolean hasSubcategory() {
        return !Strings.isNullOrEmpty(subcategoryId);
    }

    public boolean hasArticle() {
        return !Strings.isNullOrEmpty(articleId);
    }

    public Func1<Category, Boolean> getCategoryFilter() {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // hasCategory guards the equals call, so a null categoryId rejects every category
                // instead of throwing.
                return hasCategory()
                        && categoryId.equals(category.getId());
            }
        };
    }

    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return hasSubcategory()
                        && subcategoryId.equals(subcategory.getId());
            }
        };
    }

    public Func1<Article, Boolean> getArticleFilter() {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                return hasArticle()
                        && articleId.equals(article.getGuid());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        boolean toReturn = false;
        // All three ids take part in equality, consistent with hashCode.
        if (o != null && o instanceof MlnNavUri) {
            final MlnNavUri that = (MlnNavUri) o;
            toReturn = Objects.equal(this.categoryId, that.categoryId)
                    && Objects.equal(this.subcategoryId, that.subcategoryId)
                    && Objects.equal(this.articleId, that.articleId);
        }

        return toReturn;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(categoryId, subcategoryId, articleId);
    }
}
