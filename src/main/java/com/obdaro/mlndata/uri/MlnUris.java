/*
 * Parses mln URI strings into the matching MlnUri type and resolves an MlnUri against content
 * data. parseUri checks the scheme, reads the first path segment as the action and hands the whole
 * string to MlnNavUri or MlnJumpUri, and tryParseUri turns any failure into an absent Optional.
 * getSubcategory and resolveUri apply a URI's category filter and then its subcategory filter to
 * find the first matching subcategory, one over an Observable and one over an Iterable.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.Observable;

/**
 * This will parse the MlnUri URL Strings and return the MlnUri object.
 */
public enum MlnUris {;//do not allow instantiation

    public static final String URI_SCHEME = "mln";

    public static String getUriPrefix(){
        return URI_SCHEME + "://local/";
    }

    public static MlnUri parseUri(String uriString) {
        final URI uri = URI.create(uriString);

        // The action is read before the scheme is checked, so input with an empty path can fail in
        // getPathElements before the scheme check runs.
        final String action = Iterables.get(getPathElements(uri), 0, null);

        final MlnUri result;

        if (!URI_SCHEME.equals(uri.getScheme()))
            throw new IllegalArgumentException("Uri must use " + URI_SCHEME + ":// scheme " + uriString);
        else if (action == null)
            throw new IllegalArgumentException("Uri must specify an action (" + getUriPrefix() + "ACTION) " + uriString);
        else if (MlnNavUri.ACTION.equals(action))
            result = MlnNavUri.parseUri(uriString);
        else if (MlnJumpUri.ACTION.equals(action))
            result = MlnJumpUri.parseUri(uriString);
        else
            throw new IllegalArgumentException(String.format("%s is not a valid action (uri is %s)", action, uriString));

        return result;
    }

    public static Optional<MlnUri> tryParseUri(String uriString){
        Optional<MlnUri> result = Optional.absent(); // If we can't parse the Uri, return an absent Optional
        try {
            // Catching Throwable also absorbs errors from URI.create and getPathElements, so any
            // malformed input yields absent.
            result = Optional.of(parseUri(uriString));
        } catch (Throwable ignore) {
        }
        return result;
    }

    public static ImmutableList<String> getPathElements(URI uri) {
        // substring(1) drops the leading slash, so /nav/c1/s2 becomes [nav, c1, s2]; split drops
        // trailing empty segments, and an empty path makes substring throw.
        return ImmutableList.copyOf(uri.getPath().substring(1).split("/"));
    }

    public static Observable.Transformer<Category, Subcategory> getSubcategory(final MlnUri uri) {
        return new Observable.Transformer<Category, Subcategory>() {
            @Override
            public Observable<Subcategory> call(Observable<Category> categoryObservable) {
                return categoryObservable.filter(uri.getCategoryFilter())
                                         .flatMap(Categories.TO_SUBCATEGORIES)
                                         .filter(uri.getSubcategoryFilter())
                                         .take(1);
            }
        };
    }

    public static Optional<Subcategory> resolveUri(MlnUri uri, Iterable<Category> categories) {
        // Same chain as getSubcategory, run over an Iterable with the filters wrapped by
        // RxDataUtils.filterAsPredicate; first() gives absent when nothing matches.
        return FluentIterable.from(categories)
                             .filter(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()))
                             .transformAndConcat(Categories.TO_SUBCATS)
                             .filter(RxDataUtils.filterAsPredicate(uri.getSubcategoryFilter()))
                             .first();
    }
}
