/*
 * Applies fonts from the assets to TextViews. Each typeface is loaded on first use into a static
 * map, and the map is shared by every view for the life of the process.
 */
package com.obdaro.android.tools.data;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

public final class FontUtils {
    /** Fonts shipped in the app's assets. */
    public enum InternalFont {
        ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf");

        final String assetPath;

        InternalFont(String assetPath) {
            this.assetPath = assetPath;
        }
    }

    /**
     * Filled only inside the synchronized getTypeface, because EnumMap itself isn't thread-safe.
     */
    private static final Map<InternalFont, Typeface> CACHE = new EnumMap<>(InternalFont.class);

    private FontUtils() {
    }

    public static void setTypeface(TextView view, InternalFont font) {
        view.setTypeface(getTypeface(view.getContext().getAssets(), font));
    }

    /** Each font is read from the assets once. */
    private static synchronized Typeface getTypeface(AssetManager assets, InternalFont font) {
        Typeface typeface = CACHE.get(font);
        if (typeface == null) {
            // The AssetManager of the first caller to ask for a font is the one that loads it.
            typeface = Typeface.createFromAsset(assets, font.assetPath);
            CACHE.put(font, typeface);
        }
        return typeface;
    }
}
