/*
 * Sizes and positions a CoordinatorLayout child to cover a sibling picked by id, set in layout XML
 * or in code. layoutDependsOn matches the sibling by id and records its position and measured size
 * in bounds. onMeasureChild and onLayoutChild then apply that snapshot, and onDependentViewChanged
 * refreshes it and shifts the child vertically when the sibling moves.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.support.annotation.IdRes
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View
import com.obdaro.android.mln.R

/**
 * This Behavior lays the child out over the dependency view whose id is [overlayViewId], matching its bounds.
 */
class OverlayBehavior
@JvmOverloads constructor(context: Context? = null, attrSet: AttributeSet? = null): CoordinatorLayout.Behavior<View>(context, attrSet) {

	companion object {
		/**
		 * Returns null when the view is null, when its layout params are not CoordinatorLayout
		 * ones, or when its behavior is another type.
		 */
		@JvmStatic fun getBehavior(view: View?): OverlayBehavior? {
			return (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? OverlayBehavior
		}
	}

	// When this is null, as it is when the attribute is absent, no view's id equals it, so the
	// behavior never gains a dependency.
	@IdRes var overlayViewId: Int? = null

	private var bounds: Bounds? = null

	init {
		if (context != null) {
			context.obtainStyledAttributes(attrSet, R.styleable.OverlayBehavior)?.apply {
				overlayViewId = if (hasValue(R.styleable.OverlayBehavior_overlay_view_id)) getResourceId(R.styleable.OverlayBehavior_overlay_view_id, R.id.none) else null
				recycle()
			}
		}
	}

	// Captures the sibling's bounds as soon as it is matched, so measuring can size the child
	// before any change callback runs.
	override fun layoutDependsOn(parent: CoordinatorLayout?, child: View?, dependency: View?): Boolean {
		return (dependency != null && dependency.id == overlayViewId)
				.also { if (it) bounds = Bounds.from(dependency!!) }
	}

	override fun onDependentViewChanged(parent: CoordinatorLayout?, child: View?, dependency: View?): Boolean {
		if (child == null || dependency == null) {
			throw IllegalArgumentException("Child / Dependency view should not be null in onDependentViewChanged")
		}
		val newBounds = Bounds.from(dependency)
		// Bounds is a data class, so this compares all four fields, and the result tells
		// CoordinatorLayout whether the child's position or size changed.
		val isDirty = newBounds != bounds
		bounds = newBounds
		child.offsetTopAndBottom(dependency.top - child.top)
		return isDirty
	}

	override fun onMeasureChild(parent: CoordinatorLayout?, child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int): Boolean {
		if (child == null) throw IllegalArgumentException("Child can not be null in onMeasureChild")
		var measured = false
		bounds?.let {
			val wSpec = View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY)
			val hSpec = View.MeasureSpec.makeMeasureSpec(it.height, View.MeasureSpec.EXACTLY)
			child.measure(wSpec, hSpec)
			measured = true
		}
		return measured
	}

	override fun onLayoutChild(parent: CoordinatorLayout?, child: View?, layoutDirection: Int): Boolean {
		if (child == null) throw IllegalArgumentException("Child can not be null in onLayoutChild")
		bounds?.let { child.layout(it.left, it.top, it.left + it.width, it.top + it.height) }
		return true
	}

	private fun getName(view: View?): String {
		return view?.let {
			it.resources.getResourceEntryName(it.id)
		} ?: "null"
	}

	private data class Bounds internal constructor(val left: Int, val top: Int, val width: Int, val height: Int) {
		companion object {
			fun from(view: View): Bounds {
				return Bounds(view.x.toInt(), view.y.toInt(), view.measuredWidth, view.measuredHeight)
			}
		}
	}
}
