/*
 * Shows a horizontal row of forecast cells, one per item passed to setForecasts, reusing existing
 * child views and inflating or removing cells to match the count. onMeasure measures the children
 * left to right until the next one would overflow the width. It stores in layoutPadding the
 * leftover width shared among the cells that fit. onLayout then places the cells with that extra
 * gap and hides any whose left edge reaches past the inner width.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData
import com.obdaro.android.mln.kotlin.allViews
import com.obdaro.android.tools.view.MeasureUtils
import com.squareup.picasso.Picasso

class WeatherForecastView
@JvmOverloads constructor(context: Context, attrSet: AttributeSet? = null, defStyle: Int = 0): ViewGroup(context, attrSet, defStyle) {

	// Caches a cell's three subviews in the cell's tag, and construction fails fast if any of them
	// is missing or has another type.
	private class ForecastHolder(rootView: View) {
		val dayView: TextView = (rootView.findViewById(R.id.day_of_week) as? TextView) ?:
				throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.day_of_week)}" +
						" and type ${TextView::class.java.simpleName}")
		val iconView: ImageView = (rootView.findViewById(R.id.forecast_icon) as? ImageView) ?:
				throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.forecast_icon)}" +
						" and type ${ImageView::class.java.simpleName}")
		val tempView: TextView = (rootView.findViewById(R.id.forecast_temp) as? TextView) ?:
				throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.forecast_temp)}" +
						" and type ${TextView::class.java.simpleName}")
	}

	private var layoutPadding: Int = 0

	fun setForecasts(data: List<WeatherWidgetData.Forecast>) {

		// Clean up unused
		if (data.size <= childCount - 1) {
			((childCount - 1) downTo data.size).forEach {
				getChildAt(it)?.tag = null
				removeViewAt(it)
			}
		}
		// Inflate more if needed
		val inflater = LayoutInflater.from(context)
		if (childCount <= data.size - 1) {
			(childCount..(data.size -1)).forEach {
				// Passing this as the parent with attach set to false lets the root's layout
				// params come from this group before addView adds it.
				val newView = inflater.inflate(R.layout.weather_widget_forecast, this, false).apply {
					tag = ForecastHolder(this)
				}
				addView(newView)
			}
		}
		val resources = context.resources
		this.allViews().withIndex().forEach { (idx, view) ->
			// Update visible views
			(view.tag as ForecastHolder).apply {
				data[idx].apply {
					dayView.text = dayOfWeek
					tempView.text = resources.getString(R.string.temperature_format, temperature)
					// Load the forecast icon
					Picasso.with(context).load(iconUrl).fit().centerInside().into(iconView)
				}
			}
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val widthFromSpec = when (View.MeasureSpec.getMode(widthMeasureSpec)) {
			// An unspecified width becomes 0, which turns off the overflow check below.
			View.MeasureSpec.UNSPECIFIED -> 0
			else -> View.MeasureSpec.getSize(widthMeasureSpec)
		}
		var totalWidth = paddingLeft + paddingRight
		var totalHeight = paddingTop + paddingBottom
		var stackedViews = 0
		var maxViewWidth = 0
		for (view in this.allViews()) {
			measureChild(view, widthMeasureSpec, heightMeasureSpec)
			val childWidth = view.measuredWidth + MeasureUtils.getMarginWidth(view)
			// Stops at the first cell that would not fit; later cells are left unmeasured and
			// uncounted in this pass.
			if (widthFromSpec > 0 && totalWidth + childWidth > widthFromSpec) {
				break
			}
			maxViewWidth = Math.max(childWidth, maxViewWidth)
			totalWidth += MeasureUtils.getMarginWidth(view) + view.measuredWidth
			totalHeight = Math.max(totalHeight, paddingTop + paddingBottom + view.measuredHeight + MeasureUtils.getMarginHeight(view))
			stackedViews++
		}
		val clampedWidth = MeasureUtils.clampToSpec(totalWidth, widthMeasureSpec)
		val clampedHeight = MeasureUtils.clampToSpec(totalHeight, heightMeasureSpec)
		// Spread the leftover width evenly between the views that fit
		var unclaimedSpace = clampedWidth - totalWidth
		// Example: a clamped width of 500, a total of 300 and a widest cell of 90 leave 200, which
		// is reduced to 200 % 90 = 20; three fitted cells then give a layoutPadding of 6.
		if (maxViewWidth != 0 && unclaimedSpace > maxViewWidth) {
			unclaimedSpace %= maxViewWidth
		}
		layoutPadding = if (stackedViews > 0) unclaimedSpace / stackedViews else 0
		setMeasuredDimension(clampedWidth, clampedHeight)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		val containerWidth = measuredWidth - paddingLeft - paddingRight
		var xOffset = paddingLeft
		this.allViews().forEach { view ->
			xOffset += MeasureUtils.getMarginLeft(view)
			if (xOffset >= containerWidth) {
				view.visibility = View.GONE
				return@forEach
			} else {
				if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
				val top = paddingTop + MeasureUtils.getMarginTop(view)
				val right = xOffset + view.measuredWidth
				val bottom = top + view.measuredHeight
				view.layout(xOffset, top, right, bottom)
				// layoutPadding is added after every placed cell, including the last.
				xOffset += view.measuredWidth + MeasureUtils.getMarginRight(view) + layoutPadding
			}
		}
	}
}
