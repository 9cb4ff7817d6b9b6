/*
 * Stores one tint, a colour plus an inverted flag, in a private SharedPreferences file reached
 * through the current Application. It applies the tint through a themed inflater, an icon colour
 * filter and a full toolbar and status bar treatment. Every reader goes back to the preferences,
 * so a new setDefaultTint shows on the next call.
 */
package com.obdaro.android.tools.data;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;

import com.obdaro.android.mln.R;

/**
 * The app's tint: one colour and whether the bars are inverted (filled with the colour, white text
 * and icons) or plain (light bars, tinted text and icons). The tint set with {@link #setDefaultTint}
 * is kept in SharedPreferences, so it survives restarts.
 */
public final class AppColorUtils {
    private static final String PREFS = "app_color";
    private static final String KEY_COLOR = "tint_color";
    private static final String KEY_INVERTED = "tint_inverted";

    private AppColorUtils() {
    }

    /**
     * An immutable pair for setDefaultTint; only the constructor writes its fields.
     */
    public static class Tint {
        @ColorInt
        public final int color;
        public final boolean inverted;

        public Tint(@ColorInt int color, boolean inverted) {
            this.color = color;
            this.inverted = inverted;
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes the file in the background, so
     * the next read already sees the new tint.
     */
    public static void setDefaultTint(Tint tint) {
        prefs().edit()
                .putInt(KEY_COLOR, tint.color)
                .putBoolean(KEY_INVERTED, tint.inverted)
                .apply();
    }

    public static boolean isInverted() {
        // With no stored tint, the bars are plain.
        return prefs().getBoolean(KEY_INVERTED, false);
    }

    @ColorInt
    public static int tintColor() {
        SharedPreferences prefs = prefs();
        // contains is checked because 0 is a valid stored colour, so the getInt default alone
        // couldn't show that no colour is stored. With no stored colour, colorPrimary is used.
        return prefs.contains(KEY_COLOR)
                ? prefs.getInt(KEY_COLOR, 0)
                : ContextCompat.getColor(application(), R.color.colorPrimary);
    }

    /** An inflater whose theme fits the toolbar: dark (white text) on the tint, light otherwise. */
    public static LayoutInflater getInflater(Context context) {
        int theme = isInverted() ? R.style.ThemeOverlay_AppCompat_Dark_ActionBar : R.style.ThemeOverlay_AppCompat_Light;
        return LayoutInflater.from(context).cloneInContext(new ContextThemeWrapper(context, theme));
    }

    /** White when inverted (icons on the tint), the tint colour otherwise. */
    public static ColorFilter createInvertibleFilter() {
        // SRC_IN keeps each icon's shape and alpha and paints it in one colour.
        return new PorterDuffColorFilter(isInverted() ? Color.WHITE : tintColor(), PorterDuff.Mode.SRC_IN);
    }

    public static void tintActivity(Activity activity, Toolbar toolbar) {
        int color = tintColor();
        if (isInverted()) {
            toolbar.setBackgroundColor(color);
            toolbar.setTitleTextColor(Color.WHITE);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Darkens the status bar by scaling brightness: a V of 0.9 becomes 0.72.
            hsv[2] *= 0.8f;
            activity.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        } else {
            toolbar.setBackgroundColor(Color.WHITE);
            toolbar.setTitleTextColor(color);
        }
        // Only the icons present now are tinted; menu items added later need another call.
        ColorFilter filter = createInvertibleFilter();
        tint(toolbar.getNavigationIcon(), filter);
        tint(toolbar.getOverflowIcon(), filter);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            tint(menu.getItem(i).getIcon(), filter);
        }
    }

    private static void tint(Drawable drawable, ColorFilter filter) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the filter doesn't reach other
            // drawables loaded from the same resource.
            drawable.mutate().setColorFilter(filter);
        }
    }

    private static SharedPreferences prefs() {
        return application().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The callers pass no context, so the tint is read through the running application. */
    private static Application application() {
        try {
            // ActivityThread.currentApplication is reached by reflection. Any reflective failure
            // becomes an IllegalStateException that carries the cause.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to read the tint from", e);
        }
    }
}
