/*
 * A BottomSheetDialog whose collapsed height fits its content and whose window width comes from a
 * dimension resource. After the sheet's first layout, its measured height becomes the peek height,
 * so the sheet opens showing all its content.
 */
package com.obdaro.android.mln.views.bottomsheet

import android.content.Context
import android.os.Bundle
import android.support.annotation.StyleRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT

import com.obdaro.android.mln.R

class SizeableBottomSheetDialog(
        context: Context,
        @StyleRes theme: Int
): BottomSheetDialog(context, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = this.findViewById<View>(R.id.design_bottom_sheet) ?:
                throw IllegalStateException("Unable to find bottom sheet behavior view for dialog")
        // This is a one-shot listener, because measuredHeight is only known after layout.
        rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Removing the listener first means later layout changes never reset the peek
                // height.
                rootView.removeOnLayoutChangeListener(this)
                BottomSheetBehavior.from(rootView).peekHeight = rootView.measuredHeight
            }
        })
        // Width comes from the dimension resource; a non-positive value means full width
        val width = context.resources.getDimensionPixelSize(R.dimen.map_preference_bottom_width)
                .let { if(it > 0) it else MATCH_PARENT }
        // The window height fills the screen, and the sheet behavior places the sheet within it.
        window.setLayout(width, MATCH_PARENT)
    }
}
