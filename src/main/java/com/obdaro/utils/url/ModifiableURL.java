/*
 * Splits a URL once into a base, an ordered list of name/value query pairs and a fragment. Values
 * are kept exactly as written, still encoded, so that replacing one value and calling toString
 * changes nothing else.
 */
package com.obdaro.utils.url;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A URL whose query values can be replaced one at a time, keeping the order of the parameters and
 * everything else as written.
 */
public class ModifiableURL {

    private final String base;
    private final List<String[]> params = new ArrayList<>();
    private final String fragment;

    private ModifiableURL(String url) {
        final int hash = url.indexOf('#');
        fragment = hash < 0 ? null : url.substring(hash + 1);
        final String rest = hash < 0 ? url : url.substring(0, hash);
        final int question = rest.indexOf('?');
        base = question < 0 ? rest : rest.substring(0, question);
        if (question >= 0) {
            // Empty pieces from "&&" or a trailing '&' are skipped, so "?&x=1" is written back as
            // "?x=1", and a bare "?" with no pairs is dropped altogether.
            for (String pair : rest.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                final int eq = pair.indexOf('=');
                // Only the first '=' splits the pair, so "a=b=c" has the value "b=c". A pair
                // without '=' gets a null value, which toString writes back with no '='.
                params.add(eq < 0 ? new String[]{pair, null} : new String[]{pair.substring(0, eq), pair.substring(eq + 1)});
            }
        }
    }

    /**
     * Absent when the text is not an absolute URL of a known protocol.
     */
    public static Optional<ModifiableURL> tryParse(String url) {
        try {
            // Used only for validation: the URL constructor throws on relative text and on unknown
            // protocols, and any exception counts as a parse failure.
            new URL(url);
            return Optional.of(new ModifiableURL(url));
        } catch (Exception e) {
            return Optional.absent();
        }
    }

    /**
     * Sets the first query parameter whose value is exactly the token to the value (URL-encoded).
     * Does nothing when no value matches.
     */
    public void replaceFirstMatchingValue(String token, String value) {
        for (String[] param : params) {
            // The token is compared with the raw value as written, so a token that needs URL
            // encoding must be given in its encoded form. A parameter without a value never
            // matches.
            if (token.equals(param[1])) {
                try {
                    // URLEncoder encodes a space as '+', so "a b" is stored as "a+b". UTF-8 is
                    // always supported, so the catch cannot be reached.
                    param[1] = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new AssertionError(e);
                }
                return;
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(base);
        for (int i = 0; i < params.size(); i++) {
            final String[] param = params.get(i);
            // The first pair gets '?' and the rest get '&', rebuilding the query in its original
            // order.
            builder.append(i == 0 ? '?' : '&').append(param[0]);
            if (param[1] != null) {
                builder.append('=').append(param[1]);
            }
        }
        if (fragment != null) {
            builder.append('#').append(fragment);
        }
        return builder.toString();
    }
}
