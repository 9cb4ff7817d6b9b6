// Stand-in for Google Play services ads (not available here): an ad size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width, height;

    public AdSize(int width, int height) { this.width = width; this.height = height; }

    public int getWidthInPixels(Context c) { return Math.round(width * c.getResources().getDisplayMetrics().density); }
    public int getHeightInPixels(Context c) { return Math.round(height * c.getResources().getDisplayMetrics().density); }

    @Override public String toString() { return width + "x" + height; }
}
