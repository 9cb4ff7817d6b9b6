/*
 * Hosts one view built elsewhere per recycled row, reparenting it into this holder's container
 * each time bind runs.
 */
package com.obdaro.android.mln.app.ui.article

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * A row that shows a view made elsewhere: bind moves the view out of any earlier parent into this
 * row's container.
 */
class ContainerHolder(private val container: ViewGroup) : RecyclerView.ViewHolder(container) {

    fun bind(view: View) {
        // Already in this row: skipping keeps it from being removed and added again.
        if (view.parent === container) return
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(view)
    }
}
