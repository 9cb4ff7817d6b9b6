package com.obdaro.android.tools.data;

import android.support.annotation.NonNull;

import java.util.regex.Pattern;

public final class StringUtils {
    private static final Pattern WHITESPACE = Pattern.compile("[\\s\\u00A0]+");

    private StringUtils() {
    }

    /** Each run of whitespace becomes one space, and the ends are trimmed. */
    @NonNull
    public static String compressWhitespace(@NonNull String text) {
        return WHITESPACE.matcher(text).replaceAll(" ").trim();
    }
}
