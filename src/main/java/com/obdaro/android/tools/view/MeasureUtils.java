/*
 * Helps custom views measure themselves. The margin getters read MarginLayoutParams when the view
 * has them and give 0 otherwise, and the width and height helpers add opposite margins.
 * clampToSpec turns a wanted size into one the parent's measure spec allows.
 */
package com.obdaro.android.tools.view;

import android.view.View;
import android.view.ViewGroup;

/** Margins of a view's layout params (0 when they carry none) and measure-spec helpers. */
public final class MeasureUtils {
    private MeasureUtils() {
    }

    /**
     * Null both when the view has no layout params and when its params carry no margins, since
     * instanceof is false for null.
     */
    private static ViewGroup.MarginLayoutParams margins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
    }

    public static int getMarginLeft(View view) {
        ViewGroup.MarginLayoutParams m = margins(view);
        return m == null ? 0 : m.leftMargin;
    }

    public static int getMarginTop(View view) {
        ViewGroup.MarginLayoutParams m = margins(view);
        return m == null ? 0 : m.topMargin;
    }

    public static int getMarginRight(View view) {
        ViewGroup.MarginLayoutParams m = margins(view);
        return m == null ? 0 : m.rightMargin;
    }

    public static int getMarginBottom(View view) {
        ViewGroup.MarginLayoutParams m = margins(view);
        return m == null ? 0 : m.bottomMargin;
    }

    /** Left plus right margin. */
    public static int getMarginWidth(View view) {
        return getMarginLeft(view) + getMarginRight(view);
    }

    /** Top plus bottom margin. */
    public static int getMarginHeight(View view) {
        return getMarginTop(view) + getMarginBottom(view);
    }

    /** The size a view should take for the spec: the spec's size when EXACTLY, at most it when AT_MOST, else the size. */
    public static int clampToSpec(int size, int measureSpec) {
        // Example: a wanted 300 gives 200 for EXACTLY 200, 200 for AT_MOST 200, and 300 for
        // UNSPECIFIED, which takes the default branch.
        int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.EXACTLY:
                return specSize;
            case View.MeasureSpec.AT_MOST:
                return Math.min(size, specSize);
            default:
                return size;
        }
    }
}
