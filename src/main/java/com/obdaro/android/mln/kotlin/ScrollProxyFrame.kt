package com.obdaro.android.mln.kotlin

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class ScrollProxyFrame @JvmOverloads constructor(
        context: Context,
        attrSet :AttributeSet? = null,
        defStyle :Int = 0
)
    : FrameLayout(context, attrSet, defStyle) {

    private val postRect = Rect()
    private val rectOffset = Point()

    init {
        // Children never take focus.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    private fun syncOffset() {
        val targetView = getChildAt(0)
        // Only re-pins while some part of this frame is visible on screen.
        if (targetView != null && getGlobalVisibleRect(postRect, rectOffset)) {
            // Clamps -top into [0, height - child height]. With top -300, height 2000 and child
            // 800, this gives 300. With top -1500 it stops at 1200.
            val targetTop = Math.min(Math.max(0, -top), height - targetView.height)
            // Compute the pre-offset top based on targetTop and where we actually are (top)
            val offset = targetTop - targetView.top
            targetView.offsetTopAndBottom(offset)
            // After the offset the child's top equals targetTop, so its content scrolls by the
            // same amount.
            targetView.scrollTo(0, targetView.top)
        }
    }

    /**
     * Each shift of this frame re-pins the child.
     */
    override fun offsetTopAndBottom(offset: Int) {
        super.offsetTopAndBottom(offset)
        syncOffset()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val targetView = getChildAt(0)
        if (targetView != null) {
            // Disregard height completely, and only measure against width.
            targetView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED)
            // The frame keeps the child's full natural height. Only the child is capped below.
            setMeasuredDimension(targetView.measuredWidth, targetView.measuredHeight)
            // Limit the target down to the height of our parent if possible.
            val myParent = parent as? ViewGroup
            val finalMeasure = when {
                myParent != null -> {
                    View.MeasureSpec.makeMeasureSpec(myParent.measuredHeight, View.MeasureSpec.EXACTLY)
                }
                else -> heightMeasureSpec
            }
            // The child gets min(natural height, parent height). Natural 3000 in a 1200 parent
            // gives exactly 1200. Natural 500 gives exactly 500.
            targetView.measure(widthMeasureSpec, when {
                // Reduce the size of the target's height spec, only if current measure is available and smaller
                View.MeasureSpec.getSize(finalMeasure) > targetView.measuredHeight ->
                    View.MeasureSpec.makeMeasureSpec(targetView.measuredHeight, View.MeasureSpec.EXACTLY)
                else -> finalMeasure
            })
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Layout resets the child's position, so it is re-pinned afterwards.
        syncOffset()
    }
}
