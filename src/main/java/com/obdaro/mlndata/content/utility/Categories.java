/*
 * Two equivalent functions that map a category to its subcategories. One has the RxJava signature
 * and returns an Observable, for flatMap-style use; the other has the Guava signature and returns
 * the category's Iterable as is.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;

import rx.Observable;
import rx.functions.Func1;

public enum Categories {;//do not allow instantiation

    /**
     * Emits each subcategory in the order the category's list holds them, then completes.
     */
    public static final Func1<Category, Observable<Subcategory>> TO_SUBCATEGORIES = new Func1<Category, Observable<Subcategory>>() {
        @Override
        public Observable<Subcategory> call(Category category) {
            return Observable.from(category.getSubcategories());
        }
    };

    /**
     * Returns the category's own collection rather than a copy, so changes to it show through.
     */
    public static final Function<Category, Iterable<Subcategory>> TO_SUBCATS = new Function<Category, Iterable<Subcategory>>() {
        @Override
        public Iterable<Subcategory> apply(Category category) {
            return category.getSubcategories();
        }
    };
}
