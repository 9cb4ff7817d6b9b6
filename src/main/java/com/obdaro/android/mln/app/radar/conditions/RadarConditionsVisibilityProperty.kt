/*
 * Ties the holder's conditions view to a Boolean property: true shows the view, and false sets it
 * to GONE so it leaves the layout.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.view.View
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class RadarConditionsVisibilityProperty(initialValue: Boolean,
                                                 private val viewHolder: RadarConditionsViewHolder)
  : ObservableProperty<Boolean>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
    // Assigning the value the property already holds leaves the view untouched.
    if (oldValue != newValue) {
      viewHolder.conditionsView.visibility = if (newValue) View.VISIBLE else View.GONE
    }
  }
}
