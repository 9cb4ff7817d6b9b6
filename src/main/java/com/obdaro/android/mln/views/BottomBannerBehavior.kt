/*
 * A CoordinatorLayout behavior for a bottom banner that links the banner to a nested-scrolling
 * sibling. When that sibling scrolls or flings past the end of its content, the sibling's
 * translationY is pushed negative by up to the banner's height, and scrolling back first removes
 * that shift. Nested-scroll callbacks record the child, target and context in weak references, and
 * a Scroller drives fling shifts through a posted loop and a scroll-change listener. Separately,
 * if a view carrying the dodge tag is visible on screen, the banner is hidden by sliding down its
 * own height. onStartNestedScroll must run before the fling paths, which read childRef and
 * targetRef.
 */
package com.obdaro.android.mln.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ScrollingView
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Scroller
import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.mln.kotlin.postLoop
import com.obdaro.android.mln.kotlin.resName
import kotlin.properties.Delegates
import timber.log.Timber

class BottomBannerBehavior @JvmOverloads constructor(context: Context? = null, attrSet: AttributeSet? = null) :
        CoordinatorLayout.Behavior<View>(context, attrSet),
        ViewTreeObserver.OnScrollChangedListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        @JvmField
        val DODGE_TAG = "${BottomBannerBehavior::class.java.name}_dodge_me"

        /**
         * It is a var, so the tag looked up under a flung target can be replaced at runtime.
         */
        @JvmField
        var SCROLLING_TAG = "${BottomBannerBehavior::class.java.name}_scrolling_view"


        @JvmStatic
        fun getBehavior(view: View?): BottomBannerBehavior? {
            // Returns null when the view's layout params aren't CoordinatorLayout's or carry a
            // different behavior.
            return (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomBannerBehavior
        }
    }

    private var contextRef: Context? by WeakRef(context)

    /**
     * It is built on first use, which fails unless a context is held by then, set from the
     * constructor, watchForDodgeView or onStartNestedScroll.
     */
    private val scroller by lazy {
        contextRef?.let {
            Scroller(it)
        } ?: error("Unable to construct scroller without a valid context")
    }
    private val dodgeTag by lazy {
        contextRef?.getString(R.string.bottom_banner_behavior_dodge_me)
        ?: error("Unable to get the dodge tag without a valid context")
    }
    private var hideAnimator: ObjectAnimator? = null
    private var layoutRef: View? by WeakRef()
    private var targetRef: View? by WeakRef()
    private var flungTargetRef: ScrollingView? by WeakRef()
    private var childRef: View? by WeakRef()
    private var scrollRunnerRef: Runnable? by WeakRef()
    private var hideRunnerRef: Runnable? by WeakRef()
    /**
     * A scratch rect that checkForDodgeView and animateEndFling both reuse.
     */
    private var visRect = Rect()

    /**
     * Setting it animates only on an actual change, and only once onStartNestedScroll has recorded
     * a child.
     */
    var isBannerVisible by Delegates.observable(initialValue = true) { _, old, new ->
        if (old xor new) {
            childRef?.let { animateBannerVisibility(it, new) }
        }
    }

    fun checkForDodgeView(parent: View) {
        val dodgeView = parent.findViewWithTag<View>(dodgeTag)
        // getGlobalVisibleRect returns false when no part of the dodge view is on screen, so the
        // banner shows then and hides while any part of it is visible.
        isBannerVisible = when (dodgeView) {
            null -> true
            else -> !dodgeView.getGlobalVisibleRect(visRect)
        }
    }

    fun watchForDodgeView(parent: View?) {
        // Moves the global-layout listener off the previously watched parent, so at most one is
        // registered; a null parent only detaches.
        layoutRef?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        parent?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        // A behavior built without a context takes the parent's, which the dodge tag lookup needs.
        parent?.let { contextRef = it.context }
        layoutRef = parent
    }

    override fun onMeasureChild(parent: CoordinatorLayout?, child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int): Boolean {
        child ?: error("Android called onMeasureChild with a null child")
        parent ?: error("Android called onMeasureChild with a null parent")

        // Keeps the hidden fraction across remeasures: a banner hidden with translationY 50 at
        // height 100 has fraction 0.5 and gets translationY 60 if it now measures 120. A visible
        // banner is reset to 0, and a hidden one with zero height counts as fully hidden.
        val fractionDown = when {
            isBannerVisible -> 0f
            child.measuredHeight == 0 -> 1f
            else -> child.translationY / child.measuredHeight.toFloat()
        }

        parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        child.translationY = fractionDown * child.measuredHeight.toFloat()
        return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }


    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout?, child: View?, directTargetChild: View?, target: View?, nestedScrollAxes: Int): Boolean {
        super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes)
        // Layout-driven dodge checks stop for the gesture, and the pre-scroll and scroll-change
        // callbacks do the checking instead. Listeners and runnables from the previous gesture are
        // removed before the new child and target replace them.
        watchForDodgeView(null)
        targetRef?.let {
            it.viewTreeObserver.removeOnScrollChangedListener(this)
            scrollRunnerRef?.apply { it.removeCallbacks(this) }
        }
        childRef?.apply {
            hideRunnerRef?.let { removeCallbacks(it) }
        }
        contextRef = child!!.context
        // Stops any fling still running from the previous gesture.
        scroller.forceFinished(true)
        childRef = child
        targetRef = target
        flungTargetRef = null
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, dx: Int, dy: Int, consumed: IntArray?) {
        checkForDodgeView(target!!)
        // A downward scroll (dy < 0) first pulls a shifted target back. With translationY -30 and
        // dy -50, 30 px are consumed, translationY becomes 0 and -20 is left for the target; with
        // dy -10 the translation becomes -20.
        if (isBannerVisible && target.translationY < 0 && dy < 0) {
            val consumedY = Math.max(target.translationY.toInt(), dy)
            target.translationY -= consumedY
            consumed!![1] += consumedY
        }
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
        if (child == null || target == null) {
            return
        }
        // Overscroll past the end pushes the target up, capped at the banner height. From 0 with
        // dyUnconsumed 40 it becomes -40; another 80 gives 120, clamped to -100 for a banner 100
        // tall.
        if (isBannerVisible && dyUnconsumed > 0) {
            target.translationY = -1f * Math.min(child.measuredHeight.toFloat(), Math.abs(target.translationY - dyUnconsumed))
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, velocityX: Float, velocityY: Float): Boolean {
        // The fling is taken over only while the target is shifted; otherwise it falls through to
        // onNestedFling.
        if (!(isBannerVisible && target!!.translationY != 0f)) {
            return false
        }
        startFling(target!!, velocityY)
        animateEndFling(target!!)
        return true
    }

    override fun onNestedFling(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        if (target == null || target != targetRef) {
            error("onNestedFling found but passed target (${target.resName()} didn't match tracked target (${targetRef.resName()}")
        }
        scroller.forceFinished(true)
        // The fling starts at scrollY plus the current shift, so scroller positions include the
        // offset already applied.
        scroller.fling(target.scrollX, (target.scrollY + Math.abs(target.translationY)).toInt(), 0, velocityY.toInt(), 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE)
        // If the tagged descendant is missing or isn't a ScrollingView, this stays null and
        // onScrollChanged never reports the end.
        flungTargetRef = when (target) {
            is ScrollingView -> target
            else -> target.findViewWithTag<View>(SCROLLING_TAG)
        } as? ScrollingView
        // This listener stays registered until the next onStartNestedScroll removes it.
        target.viewTreeObserver.addOnScrollChangedListener(this)
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed)
    }

    // checks for the end of a fling at the end of the contents:
    // the flung ScrollingView (the target itself or its child tagged with
    // SCROLLING_TAG) can't scroll any further
    override fun onScrollChanged() {
        // Advances the scroller so that currY is current when animateEndFling runs.
        scroller.computeScrollOffset()
        targetRef?.let {
            val atEnd = flungTargetRef?.let {
                // The content is at its end when offset plus visible extent covers the whole
                // range, for example range 2000, extent 800 and offset 1200.
                it.computeVerticalScrollRange() == it.computeVerticalScrollExtent() + it.computeVerticalScrollOffset()
            } ?: run {
                Timber.w("Fling end won't be accurate: unable to find ScrollingView in the flung target ${targetRef.resName()}")
                false
            }
            checkForDodgeView(it)
            if (atEnd && isBannerVisible) {
                animateEndFling(it)
            }
        }
    }

    override fun onGlobalLayout() {
        layoutRef?.let { checkForDodgeView(it) }
    }

    private fun startFling(target: View, velocityY: Float) {
        scroller.forceFinished(true)
        // The fling is vertical only: x velocity and x bounds are zero, and y is unbounded.
        scroller.fling(target.scrollX, (target.scrollY + Math.abs(target.translationY)).toInt(), 0, velocityY.toInt(), 0, 0, Int.MIN_VALUE, Int.MAX_VALUE)
    }

    private fun animateEndFling(target: View) {
        scrollRunnerRef?.let { target.removeCallbacks(it) }
        // Any earlier loop runnable is removed from the target first, so only one loop drives the
        // translation.
        scrollRunnerRef = target.postLoop(0L) {
            scroller.computeScrollOffset()
            val finalY = scroller.currY
            // This is how far the fling has run past the content's scroll position, clamped to the
            // banner's visible height. With currY 1250, scrollY 1200 and visible height 80,
            // translationY becomes -50; at currY 1300 it clamps to -80.
            val yOffset = finalY - target.scrollY
            val child = childRef!!
            child.getGlobalVisibleRect(visRect)
            val maxOffset = visRect.height()
            val translationOffset = Math.max(0, Math.min(maxOffset, yOffset))
            target.translationY = -1f * translationOffset
            // The result is true only while the scroller still runs and the shift hasn't reached
            // the banner's visible height.
            !(scroller.isFinished || translationOffset == maxOffset)
        }
    }

    private fun animateBannerVisibility(child: View, visible: Boolean) {
        // Showing slides the banner from its height back to 0; hiding does the reverse.
        val start = if (visible) child.measuredHeight.toFloat() else 0f
        val end = when (visible) {
            false -> child.measuredHeight.toFloat()
            true -> 0f
        }
        // A running animation is reversed; otherwise a new one is kept for the next toggle.
        val ani = hideAnimator?.takeIf { it.isRunning } ?: ObjectAnimator.ofFloat(child, "translationY", start, end)
                .setDuration(250).also { hideAnimator = it }

        if (ani.isRunning) ani.reverse() else ani.start()
    }
}
