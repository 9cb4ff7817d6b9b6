/*
 * Shared conversions for setting values and other text. The Func1 constants turn strings into
 * booleans and integers without throwing. One Gson instance serves every JSON read. A bridge lets
 * an Rx filter be used where Guava expects a Predicate.
 */
package com.obdaro.mlndata.utils;

import com.google.common.base.Predicate;
import com.google.gson.Gson;

import rx.functions.Func1;

public enum RxDataUtils {;//do not allow instantiation

    /**
     * Gson instances are thread-safe, so this single one can be shared across the io threads that
     * parse responses.
     */
    private static final Gson GSON = new Gson();

    /**
     * "true", "yes" (any case) and "1" are true; anything else is false.
     */
    public static final Func1<String, Boolean> STRING_AS_BOOLEAN = new Func1<String, Boolean>() {
        @Override
        public Boolean call(String s) {
            // Null becomes empty text and surrounding spaces are trimmed, so " YES " is true while
            // null, "" and "2" are false.
            final String t = s == null ? "" : s.trim();
            return "true".equalsIgnoreCase(t) || "yes".equalsIgnoreCase(t) || "1".equals(t);
        }
    };

    /**
     * Null when the text is not a decimal integer.
     */
    public static final Func1<String, Integer> STRING_AS_INTEGER = new Func1<String, Integer>() {
        @Override
        public Integer call(String s) {
            try {
                // " 42 " gives 42. Both "4.2" and "3000000000", which overflows an int, throw
                // NumberFormatException, and null input throws NullPointerException; all of these
                // become null.
                return Integer.valueOf(s.trim());
            } catch (NumberFormatException | NullPointerException e) {
                return null;
            }
        }
    };

    public static Gson gson() {
        return GSON;
    }

    /**
     * A null result from the filter counts as false.
     */
    public static <T> Predicate<T> filterAsPredicate(final Func1<? super T, Boolean> filter) {
        return new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                // Comparing with Boolean.TRUE avoids unboxing, so a filter that returns null
                // yields false instead of a NullPointerException.
                return Boolean.TRUE.equals(filter.call(input));
            }
        };
    }
}
