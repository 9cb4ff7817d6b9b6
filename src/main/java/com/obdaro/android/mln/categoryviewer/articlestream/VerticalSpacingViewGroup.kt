/*
 * Stacks the included children from top to bottom, adding a pixel gap before the first child,
 * between each pair of neighbours and after the last. Each gap comes from a RuleSet keyed by the
 * ids of the two neighbours, with TOP and BOTTOM standing for the group's edges. When no rule
 * exists, the gap falls back to a top, middle or bottom default. onMeasure and onLayout walk the
 * same includedViews sequence and ask getSpacingBetween for the same pairs, so the positions in
 * layout match the height summed in measure. SpacingLayoutParams lets a child drop out of the
 * stack or fix its height as a ratio of its measured width.
 */
package com.obdaro.android.mln.categoryviewer.articlestream

import android.content.Context
import android.content.res.Resources
import android.support.annotation.DimenRes
import android.support.annotation.Dimension
import android.support.annotation.IdRes
import android.support.annotation.Px
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.allViews
import com.obdaro.android.tools.view.MeasureUtils

open class VerticalSpacingViewGroup @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    companion object {
        /**
         * TOP and BOTTOM are ids that act as the neighbour above the first child and below the
         * last, so rules and defaults can target the edges.
         */
        @JvmField val TOP = R.id.vertical_spacing_top
        @JvmField val BOTTOM = R.id.vertical_spacing_bottom
    }

    /**
     * Defaults are pixels. Null means no default, so a pair without a rule makes getSpacingBetween
     * throw.
     */
    @Dimension var defaultTopSpacing: Int? = 0
    @Dimension var defaultMidSpacing: Int? = 0
    @Dimension var defaultBottomSpacing: Int? = 0

    /**
     * Replacing or editing the rules requests no relayout here; the new gaps apply on the next
     * measure and layout pass.
     */
    var ruleSet = RuleSet()

    private fun createCoordinate(@IdRes above: Int, @IdRes below: Int)
            = above xor below

    /**
     * A matching rule wins over any default. The default is chosen by position, and above == TOP
     * is checked first, so with no included children the single TOP to BOTTOM gap uses
     * defaultTopSpacing rather than defaultBottomSpacing.
     */
    private fun getSpacingBetween(@IdRes above: Int, @IdRes below: Int): Int {
        val defaultSpace: Int? = when {
            above == TOP -> defaultTopSpacing
            below == BOTTOM -> defaultBottomSpacing
            else -> defaultMidSpacing
        }

        return ruleSet.getSpace(above, below)
                ?: defaultSpace
                ?: error("No space defined for ${resources.getResourceName(above)} -> ${resources.getResourceName(below)} and no default set")
    }

    /**
     * Children that are GONE or marked exclude take no space and get no gap; the next included
     * child is spaced against the one before the skipped child.
     */
    val includedViews: Sequence<View> get() =
        allViews().asSequence().filter { it.visibility != View.GONE && !SpacingLayoutParams.shouldExclude(it) }

    /**
     * Holds the three defaults as they were when debug mode was first enabled.
     */
    private var defaultsBeforeDebug: Triple<Int?, Int?, Int?>? = null

    /**
     * While debug mode is on, every gap must come from a rule, so measuring fails with an error
     * naming both neighbours of the first pair that lacks one. Enabling twice keeps the first
     * snapshot.
     */
    fun setDebugMode(enabled: Boolean) {
        if (enabled) {
            defaultsBeforeDebug = defaultsBeforeDebug ?: Triple(defaultTopSpacing, defaultMidSpacing, defaultBottomSpacing)
            defaultTopSpacing = null
            defaultMidSpacing = null
            defaultBottomSpacing = null
        } else {
            // Null defaults get back the values set while debug mode was off, or 0.
            defaultTopSpacing = defaultTopSpacing ?: defaultsBeforeDebug?.first ?: 0
            defaultMidSpacing = defaultMidSpacing ?: defaultsBeforeDebug?.second ?: 0
            defaultBottomSpacing = defaultBottomSpacing ?: defaultsBeforeDebug?.third ?: 0
            defaultsBeforeDebug = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var prevView = TOP
        // Height starts at the vertical padding and grows by each child's height, vertical margins
        // and the gap above it. Width is the widest child plus its horizontal margins, and never
        // less than the horizontal padding.
        var desiredHeight = paddingTop + paddingBottom
        var desiredWidth = paddingLeft + paddingRight
        for (child in includedViews) {
            val ratio = SpacingLayoutParams.ratio(child)

            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // With a ratio, the child is measured again at its own width, with height set to width
            // * ratio; for example, 300 px wide with ratio 0.5 gives exactly 150 px.
            if (ratio != SpacingLayoutParams.NO_RATIO)
                child.measure(View.MeasureSpec.makeMeasureSpec(child.measuredWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec((child.measuredWidth * ratio).toInt(), View.MeasureSpec.EXACTLY))

            desiredWidth = Math.max(desiredWidth, child.measuredWidth + MeasureUtils.getMarginWidth(child))
            desiredHeight += child.measuredHeight + MeasureUtils.getMarginHeight(child)
            desiredHeight += getSpacingBetween(prevView, child.id)
            prevView = child.id
        }

        // This is the gap below the last child, or the TOP to BOTTOM gap when nothing is included.
        desiredHeight += getSpacingBetween(prevView, BOTTOM)

        setMeasuredDimension(
                MeasureUtils.clampToSpec(desiredWidth, widthMeasureSpec),
                MeasureUtils.clampToSpec(desiredHeight, heightMeasureSpec)
        )
    }

    /**
     * Places children in the same order as onMeasure. Each top is the previous child's bottom plus
     * its bottom margin, then this child's top margin and the gap for the pair; the bottom gap
     * needs no placement because nothing sits below it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        var y = paddingTop
        var prevView = TOP

        for (child in includedViews) {
            val id = child.id
            val childLeft = x + MeasureUtils.getMarginLeft(child)
            val childTop = y + MeasureUtils.getMarginTop(child) + getSpacingBetween(prevView, id)
            val childRight = childLeft + child.measuredWidth
            val childBottom = childTop + child.measuredHeight
            child.layout(
                    childLeft, childTop, childRight, childBottom
            )
            y = childBottom + MeasureUtils.getMarginBottom(child)
            prevView = id
        }
    }

    /**
     * Only SpacingLayoutParams pass this check, so children added with other params are converted
     * through generateLayoutParams(p).
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is SpacingLayoutParams
    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return SpacingLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return SpacingLayoutParams(p)
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return SpacingLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    class SpacingLayoutParams : ViewGroup.MarginLayoutParams {

        var exclude: Boolean = false
        /**
         * NO_RATIO keeps the child's own measured height.
         */
        var ratio: Float = NO_RATIO

        companion object {
            fun shouldExclude(view: View): Boolean =
                    (view.layoutParams as? SpacingLayoutParams)?.exclude ?: false

            fun ratio(view: View): Float =
                    (view.layoutParams as? SpacingLayoutParams)?.ratio ?: NO_RATIO

            /**
             * Assigning layoutParams back makes the view request a new layout, even when the same
             * instance was changed in place.
             */
            fun setExcluded(view: View, excluded: Boolean) {
                generateLayoutParams(view).run {
                    exclude = excluded
                    view.layoutParams = this
                }
            }

            fun setRatio(view: View, ratio: Float) {
                generateLayoutParams(view).run {
                    this.ratio = ratio
                    view.layoutParams = this
                }
            }

            /**
             * Reuses the view's SpacingLayoutParams if it has one, otherwise copies its current
             * params, otherwise makes MATCH_PARENT by WRAP_CONTENT params.
             */
            private fun generateLayoutParams(view: View) =
                    view.run { layoutParams as? SpacingLayoutParams ?: layoutParams?.run {
                        SpacingLayoutParams(this)
                    }} ?: SpacingLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            @JvmField
            val NO_RATIO = -1f
        }

        constructor(@Px width: Int, @Px height: Int) : super(width, height)

        constructor(context: Context, attrs: AttributeSet ?) : super(context, attrs) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.VerticalSpacingViewGroup_Layout)
            exclude = array.getBoolean(R.styleable.VerticalSpacingViewGroup_Layout_layout_excludeFromSpacing, false)
            val paramRatio = array.getFloat(R.styleable.VerticalSpacingViewGroup_Layout_layout_aspectRatio, NO_RATIO)
            array.recycle()
            // check throws IllegalStateException for any value below NO_RATIO.
            check(paramRatio >= NO_RATIO) { "Invalid layout_aspectRatio ($paramRatio) : must be positive number or $NO_RATIO to disable" }
            ratio = paramRatio
        }

        /**
         * Keeps exclude and ratio when copying another SpacingLayoutParams; any other source
         * leaves them at false and NO_RATIO.
         */
        constructor(params: ViewGroup.LayoutParams?) : super(params) {
            if (params is SpacingLayoutParams) {
                exclude = params.exclude
                ratio = params.ratio
            }
        }
    }

    // Rules are keyed by the pair of ids of the view above and the view below, the smaller first
    class RuleSet(source: RuleSet? = null) {
        /**
         * A copy clones the source's rules, so later changes to either set do not affect the
         * other.
         */
        private val rules: LongSparseArray<Int> = source?.run { rules.clone() } ?: LongSparseArray()

        /**
         * Packs the smaller id into the high 32 bits and the larger into the low 32, masked so a
         * negative int does not fill the high bits. Ids 5 and 3, in either order, give (3 shl 32)
         * or 5.
         */
        private fun coordinate(above: Int, below: Int): Long =
                (Math.min(above, below).toLong() shl 32) or (Math.max(above, below).toLong() and 0xFFFFFFFFL)

        /**
         * getDimension returns a float in pixels, which is truncated, so 12.7 px is stored as 12.
         */
        fun addResRule(resources: Resources, @IdRes above: Int, @IdRes below: Int, @DimenRes marginRes: Int)
                = addPxRule(above, below, resources.getDimension(marginRes).toInt())
        /**
         * apply returns this RuleSet, so calls can be chained.
         */
        fun addPxRule(@IdRes above: Int, @IdRes below: Int, @Dimension margin: Int) = apply {
            // The key is symmetric: a rule for A above B also applies to B above A.
            rules.put(coordinate(above, below), margin)
        }

        fun clear() {
            rules.clear()
        }

        /**
         * Removing a pair that has no rule does nothing.
         */
        fun removeRule(@IdRes above: Int, @IdRes below: Int) {
            val coordinate = coordinate(above, below)
            rules.indexOfKey(coordinate).takeIf { it >= 0 }?.let { rules.removeAt(it) }
        }

        /**
         * Null means there is no rule for the pair in either order, which sends getSpacingBetween
         * to the defaults.
         */
        fun getSpace(above: Int, below: Int): Int? {
            val coordinate = coordinate(above, below)
            return rules.indexOfKey(coordinate).takeIf { it >= 0 }?.let { rules[coordinate] }
        }
    }
}
