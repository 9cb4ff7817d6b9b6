/*
 * Gives every row but the last a bottom gap heightPx tall and paints the divider drawable into
 * that gap. The space reserved in getItemOffsets and the area painted in onDraw use the same rule,
 * so they line up.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider, heightPx tall, below every row but the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int heightPx;
    private final Drawable divider;

    public DividerDecoration(int heightPx, Drawable divider) {
        this.heightPx = heightPx;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A row without an adapter position, such as one being removed, also gets no gap. With 3
        // items, positions 0 and 1 get heightPx below them and position 2 gets 0.
        boolean last = position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : heightPx);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
                // Adding the translation keeps the divider under its row while the row animates;
                // adding the margin places it below the row's own spacing.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(left, top, right, top + heightPx);
                divider.draw(canvas);
            }
        }
    }
}
