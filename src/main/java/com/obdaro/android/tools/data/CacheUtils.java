/*
 * Gives named subfolders of the app's internal cache and creates them on demand. It throws
 * IllegalStateException when a folder can't be made, for example when a plain file already has
 * that name.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import java.io.File;

public final class CacheUtils {
    private CacheUtils() {
    }

    /** A named folder in the app's internal cache, created when missing. */
    public static File getInternalCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create cache dir " + dir);
        }
        return dir;
    }
}
