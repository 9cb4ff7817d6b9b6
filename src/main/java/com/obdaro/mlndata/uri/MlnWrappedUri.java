/*
 * Layers optional category, subcategory and article ids over another MlnUri and is built through
 * Builder. Each has method reports true when either the override id is non-empty or the base URI
 * has that part. Each filter uses the override id when set and otherwise delegates to the base
 * URI's filter, while the string form comes from the base URI alone.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Strings;

import rx.functions.Func1;

/**
 * This wraps and overrides an MlnUri
 */
public class MlnWrappedUri implements MlnUri {

    /**
     * Used for every part without an override and for asStringUrl.
     */
    private final MlnUri baseUri;
    private final String categoryId;
    private final String subcategoryId;
    private final String articleId;

    /**
     * Ids left unset stay null, which means the base URI decides that part.
     */
    public static class Builder {
        private String catId = null;
        private String subcatId = null;
        private String articleId = null;
        private final MlnUri baseUri;

        public Builder(MlnUri baseUri) {this.baseUri = baseUri;}

        public Builder withCategory(String categoryId) {
            this.catId = categoryId;
            return this;
        }

        public Builder withSubcat(String subcatId) {
            this.subcatId = subcatId;
            return this;
        }

        public Builder withArticle(String articleId) {
            this.articleId = articleId;
            return this;
        }

        public MlnWrappedUri build() {
            return new MlnWrappedUri(this);
        }
    }


    public static Builder from(MlnUri uri) {
        return new Builder(uri);
    }

    /**
     * Copies the builder's values, so later builder calls do not change an instance that is
     * already built.
     */
    private MlnWrappedUri(Builder builder) {
        this.baseUri = builder.baseUri;
        this.categoryId = builder.catId;
        this.subcategoryId = builder.subcatId;
        this.articleId = builder.articleId;
    }

    @Override public String asStringUrl() {
        // Override ids never appear in the string, so parsing it gives back only the base URI's
        // parts.
        return baseUri.asStringUrl();
    }

    @Override public boolean hasCategory() {
        // An empty override string falls back to the base URI just like null.
        return !Strings.isNullOrEmpty(categoryId) || baseUri.hasCategory();
    }

    @Override public boolean hasSubcategory() {
        return !Strings.isNullOrEmpty(subcategoryId) || baseUri.hasSubcategory();
    }

    @Override public boolean hasArticle() {
        return !Strings.isNullOrEmpty(articleId) || baseUri.hasArticle();
    }

    @Override public Func1<Category, Boolean> getCategoryFilter() {
        final Func1<Category, Boolean> filter;
        // An override replaces the base filter rather than combining with it: with categoryId c1,
        // a category with id c1 passes even if the base filter would reject it.
        if (Strings.isNullOrEmpty(categoryId)) {
            filter = baseUri.getCategoryFilter();
        } else {
            filter = new Func1<Category, Boolean>() {
                @Override public Boolean call(Category category) {
                    return categoryId.equals(category.getId());
                }
            };
        }
        return filter;
    }

    @Override public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        final Func1<Subcategory, Boolean> filter;
        if (Strings.isNullOrEmpty(subcategoryId)) {
            filter = baseUri.getSubcategoryFilter();
        } else {
            // No has check is needed here, since this branch runs only for a non-empty
            // subcategoryId.
            filter = new Func1<Subcategory, Boolean>() {
                @Override public Boolean call(Subcategory subcategory) {
                    return subcategoryId.equals(subcategory.getId());
                }
            };
        }
        return filter;
    }

    @Override public Func1<Article, Boolean> getArticleFilter() {
        final Func1<Article, Boolean> filter;
        // Matches on GUID, the same field the nav and jump article filters compare.
        if (Strings.isNullOrEmpty(articleId)) {
            filter = baseUri.getArticleFilter();
        } else {
            filter = new Func1<Article, Boolean>() {
                @Override public Boolean call(Article article) {
                    return articleId.equals(article.getGuid());
                }
            };
        }
        return filter;
    }
}
