/*
 * Static read and write helpers over a SharedPreferences the caller passes in. Per-type and
 * per-subcategory values use a key prefix followed by the push type's name or the subcategory id.
 * Writes use apply, so they reach disk asynchronously.
 */
package com.obdaro.android.mln.application;

import android.content.SharedPreferences;

import com.obdaro.android.mln.content.data.PushType;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app's stored values. The keys of the user's choices are also the keys of the settings
 * screens' preferences (res/xml/settings_*.xml).
 */
public final class Persistence {
    public static final String KEY_USE_DEVICE_LOCATION = "use_device_location";
    public static final String KEY_POSTAL_CODE = "override_postal_code";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_UNREAD_PUSH_TITLES = "unread_push_titles_";
    private static final String KEY_PUSH_ENABLED = "push_enabled_";
    private static final String KEY_CONTENT_LAST_ACCESSED = "content_last_accessed_";

    private Persistence() {
    }

    public static String getUserId(SharedPreferences sp) {
        return sp.getString(KEY_USER_ID, null);
    }

    public static void setUserId(SharedPreferences sp, String userId) {
        sp.edit().putString(KEY_USER_ID, userId).apply();
    }

    public static void setContentLastAccessed(SharedPreferences sp, String subcategoryId, long timestamp) {
        // The key is the prefix plus the id: subcategory 42 is stored under
        // content_last_accessed_42.
        sp.edit().putLong(KEY_CONTENT_LAST_ACCESSED + subcategoryId, timestamp).apply();
    }

    /**
     * The user's choice, and only when a device location was detected (during loading, or once the
     * permission was granted): web pages then get its coordinates.
     */
    public static boolean shouldUseDeviceLocation(SharedPreferences sp) {
        return sp.getBoolean(KEY_USE_DEVICE_LOCATION, false) && MobileLocalNews.getDetectedLocation() != null;
    }

    public static Optional<String> getOverridePostalCode(SharedPreferences sp) {
        // A stored empty string counts as no override.
        return Optional.fromNullable(Strings.emptyToNull(sp.getString(KEY_POSTAL_CODE, null)));
    }

    public static boolean isPushEnabled(SharedPreferences sp, PushType type) {
        // Defaults to true, so a type stays enabled until the user turns it off.
        return sp.getBoolean(KEY_PUSH_ENABLED + type.name(), true);
    }

    /** Titles of the pushes of one type not read yet. */
    public static Set<String> getUnreadPushTitles(SharedPreferences sp, PushType type) {
        // The set SharedPreferences returns must not be modified, so it is copied. Callers get a
        // read-only view of the copy, and an absent key gives an empty set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(sp.getStringSet(KEY_UNREAD_PUSH_TITLES + type.name(), Collections.<String>emptySet())));
    }

    public static void addUnreadPushTitle(SharedPreferences sp, PushType type, String title) {
        // Adding a title already stored leaves the set unchanged. A fresh set is written rather
        // than the one read.
        Set<String> titles = new LinkedHashSet<>(getUnreadPushTitles(sp, type));
        titles.add(title);
        sp.edit().putStringSet(KEY_UNREAD_PUSH_TITLES + type.name(), titles).apply();
    }

    public static void clearUnreadPushTitles(SharedPreferences sp, PushType type) {
        // Removing the key makes the next read return the empty default.
        sp.edit().remove(KEY_UNREAD_PUSH_TITLES + type.name()).apply();
    }
}
