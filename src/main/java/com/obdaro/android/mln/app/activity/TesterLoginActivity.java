/*
 * Stores and reads the tester's user name and password in the given SharedPreferences under two
 * fixed keys. Each value reads as absent until cacheLogin has run.
 */
package com.obdaro.android.mln.app.activity;

import android.content.SharedPreferences;

import com.google.common.base.Optional;

/**
 * The tester's cached login, offered again when a tester picks another app.
 */
public final class TesterLoginActivity {
    private static final String KEY_USER = "tester_user";
    private static final String KEY_PASSWORD = "tester_password";

    private TesterLoginActivity() {
    }

    /**
     * Absent when nothing was ever cached.
     */
    public static Optional<String> getCachedUser(SharedPreferences sp) {
        return Optional.fromNullable(sp.getString(KEY_USER, null));
    }

    public static Optional<String> getCachedPassword(SharedPreferences sp) {
        return Optional.fromNullable(sp.getString(KEY_PASSWORD, null));
    }

    /** Kept after a successful login, so the next app selection logs in at once. */
    public static void cacheLogin(SharedPreferences sp, String user, String password) {
        // Both keys go in one edit, so they are saved together. apply() writes to disk
        // asynchronously, while the in-memory values update at once.
        sp.edit().putString(KEY_USER, user).putString(KEY_PASSWORD, password).apply();
    }
}
