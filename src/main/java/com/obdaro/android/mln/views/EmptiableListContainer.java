/*
 * A FrameLayout with two children: a message TextView that the constructor builds to fill the
 * frame, and at most one content view added later. onEmpty switches which of the two is visible.
 * Scroll checks go to the content view only while it is shown.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds a list and a message: the list while it has rows, the message while it is empty.
 */
public class EmptiableListContainer extends FrameLayout {
    private final TextView messageView;
    private View contentView;

    public EmptiableListContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        // 16dp converted to pixels and truncated; at density 2.0 that is 32 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        messageView.setPadding(padding, padding, padding, padding);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContentView(View view) {
        // Any earlier content view is dropped. The new one is added after the message, so it is
        // drawn over it.
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view);
    }

    public void onEmpty(boolean empty) {
        // Until the first onEmpty call, the message and the content are both visible.
        messageView.setVisibility(empty ? VISIBLE : GONE);
        if (contentView != null) {
            contentView.setVisibility(empty ? GONE : VISIBLE);
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /** Pull to refresh asks its child whether it can scroll up: the list answers. */
    @Override
    public boolean canScrollVertically(int direction) {
        // A missing or hidden list answers false, so the message view never blocks a pull.
        return contentView != null && contentView.getVisibility() == VISIBLE && contentView.canScrollVertically(direction);
    }
}
