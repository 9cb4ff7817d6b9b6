package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import java.io.Serializable;

import rx.functions.Func1;

/**
 * Implemented by navigation and jump URIs and by wrappers that override their ids. Instances are
 * Serializable, so implementing classes need serializable fields. In MlnNavUri and MlnJumpUri, a
 * filter for an unspecified part rejects every element rather than accepting it.
 */
public interface MlnUri extends Serializable {

    /**
     * Builds the URI into a String that can be parsed into an object.
     * @return an MlnUri String.
     */
    public String asStringUrl();

    /**
     * @return True if this MlnUri specifies a category
     */
    public boolean hasCategory();

    /**
     * @return True if this MlnUri specifies a subcategory
     */
    public boolean hasSubcategory();

    /**
     * @return True if this MlnUri specifies an article
     */
    public boolean hasArticle();

    /**
     * Represents the category filter specified by this MlnUri.
     * This should ONLY filter on the category information specified by the MlnUri.
     * This allows the MlnUri to safely say if they need only certain parts of the data source.
     * @return The category filter specified by this MlnUri.
     */
    public Func1<Category, Boolean> getCategoryFilter();

    /**
     * Represents the subcategory filter specified by this MlnUri.
     * This should ONLY filter on the subcategory information specified by the MlnUri.
     * This allows the MlnUri to safely say if they need only certain parts of the data source.
     * @return The subcategory filter specified by this MlnUri.
     */
    public Func1<Subcategory, Boolean> getSubcategoryFilter();

    /**
     * Represents the article filter specified by this MlnUri.
     * This should ONLY filter on the article information specified by the MlnUri.
     * This allows the MlnUri to safely say if they need only certain parts of the data source.
     * @return The article filter specified by this MlnUri.
     */
    public Func1<Article, Boolean> getArticleFilter();
}
