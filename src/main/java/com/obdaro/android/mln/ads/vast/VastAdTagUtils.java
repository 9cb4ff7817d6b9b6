/*
 * Replaces each placeholder of a VAST ad tag URL with its value from a VastTagKeyReplacements, one
 * placeholder at a time, through a single helper. The helper URL-encodes the value and leaves the
 * tag unchanged when the value is absent. The latitude and longitude are filled only when a
 * location is present. The custom params are filled only when the map is not null.
 */
package com.obdaro.android.mln.ads.vast;

import android.location.Location;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Fills the placeholders of a VAST ad tag (the DFP_PREROLL_TAG setting): _USER_AGENT_, _APP_NAME_,
 * _APP_PACKAGE_ID_, _IP_ADDRESS_, _ADVERTISING_ID_, _CATEGORY_NAME_, _SUBCATEGORY_NAME_, _LATITUDE_,
 * _LONGITUDE_ and _CUSTOM_PARAMS_ (the custom params as "key=value&key=value"). Every occurrence of
 * a placeholder gets its value URL-encoded; a placeholder whose value is absent stays as written.
 */
public final class VastAdTagUtils {
    private VastAdTagUtils() {
    }

    /**
     * Each step feeds the previous result into the next, so the order of the calls only matters if
     * one value contains another placeholder's text.
     */
    public static String replaceTags(String tag, VastTagKeyReplacements replacements) {
        String result = tag;
        result = replace(result, "_USER_AGENT_", replacements.getUserAgent());
        result = replace(result, "_APP_NAME_", replacements.getAppName());
        result = replace(result, "_APP_PACKAGE_ID_", replacements.getAppPackageId());
        result = replace(result, "_IP_ADDRESS_", replacements.getIpAddress());
        result = replace(result, "_ADVERTISING_ID_", replacements.getAdvertisingId());
        result = replace(result, "_CATEGORY_NAME_", replacements.getCategoryName());
        result = replace(result, "_SUBCATEGORY_NAME_", replacements.getSubcategoryName());
        // Without a location, _LATITUDE_ and _LONGITUDE_ stay in the tag as written.
        if (replacements.getLocation().isPresent()) {
            Location location = replacements.getLocation().get();
            result = replace(result, "_LATITUDE_", Optional.of(Double.toString(location.getLatitude())));
            result = replace(result, "_LONGITUDE_", Optional.of(Double.toString(location.getLongitude())));
        }
        Map<String, String> customParams = replacements.getCustomParams();
        // An empty map joins to an empty string, so the placeholder is removed rather than kept.
        // For example, {a=1, b=2} joins to "a=1&b=2" and is inserted as "a%3D1%26b%3D2".
        if (customParams != null) {
            result = replace(result, "_CUSTOM_PARAMS_",
                    Optional.of(Joiner.on('&').withKeyValueSeparator("=").join(customParams)));
        }
        return result;
    }

    private static String replace(String tag, String placeholder, Optional<String> value) {
        if (!value.isPresent()) {
            return tag;
        }
        try {
            // String.replace swaps every literal occurrence, not just the first. URLEncoder turns
            // spaces into '+'.
            return tag.replace(placeholder, URLEncoder.encode(value.get(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }
}
