/*
 * Keeps the category viewer's target URI and resolves it against the content retriever's
 * categories on each attach, calling exactly one of the view's three methods. setNavigation or
 * updateTargetUri must run before attachView, since resolve reads the URI's category filter
 * directly.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;

import java.util.List;

/**
 * Resolves the category viewer's target URI against the loaded content and tells the attached
 * view which category and subcategory to show. A URI naming only a category opens its first
 * subcategory.
 */
public class ViewCategoryNavPresenter {

    public interface CategoryView {
        void configureForCategory(Category category, Subcategory subcategory);

        void onCategoryNotFound(MlnUri categoryUri);

        void onSubcategoryNotFound(MlnUri subcategoryUri);
    }

    private MlnUri targetUri;

    public void setNavigation(MlnUri uri) {
        targetUri = uri;
    }

    /**
     * The URI of what the view shows now; a later attach (after onStop/onStart) shows it again.
     */
    public void updateTargetUri(MlnUri uri) {
        targetUri = uri;
    }

    public void attachView(CategoryView categoryView) {
        resolve(categoryView, targetUri);
    }

    /** The view is told everything during attachView, so none is kept. */
    public void detachView() {
    }

    private static void resolve(CategoryView view, MlnUri uri) {
        // Categories are fetched on each resolve, so an attach after new content is loaded
        // resolves against it.
        List<Category> categories = MobileLocalNews.getContentRetriever().getCategories();
        // The first category matching the URI's category filter wins, and any later matches are
        // ignored.
        Optional<Category> category = FluentIterable.from(categories)
                .firstMatch(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
        if (!category.isPresent()) {
            view.onCategoryNotFound(uri);
        } else if (uri.hasSubcategory()) {
            // When the URI names a subcategory, resolveUri searches all categories and the view
            // gets the found subcategory with its own parent.
            Optional<Subcategory> subcategory = MlnUris.resolveUri(uri, categories);
            if (subcategory.isPresent()) {
                view.configureForCategory(subcategory.get().getParent(), subcategory.get());
            } else {
                view.onSubcategoryNotFound(uri);
            }
        } else if (category.get().getSubcategories().isEmpty()) {
            view.onSubcategoryNotFound(uri);
        } else {
            view.configureForCategory(category.get(), category.get().getSubcategories().get(0));
        }
    }
}
