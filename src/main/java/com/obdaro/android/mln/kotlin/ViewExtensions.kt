/*
 * View helpers for walking children, typed lookups by id, scheduling work on a view's queue,
 * reacting to layout passes, naming views by resource, toggling visibility while binding, and
 * placing measured views one after another. The posting and listener helpers return their Runnable
 * or listener so callers can cancel or remove them.
 */
package com.obdaro.android.mln.kotlin

import android.content.res.Resources
import android.graphics.Point
import android.support.annotation.IdRes
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.obdaro.android.tools.view.MeasureUtils

/**
 * Yields direct children by index 0 until childCount; childCount is reread on each hasNext, so
 * adding or removing children mid-walk shifts the results.
 */
fun <T :ViewGroup> T.allViews() = object :Iterator<View> {
    var i :Int = -1
    override fun hasNext() = i+1 < childCount
    override fun next() :View {
        ++i
        return getChildAt(i)
    }
}

/**
 * A missing id throws IllegalStateException; a view of another type fails the cast with
 * ClassCastException instead.
 */
private inline fun<T:View, reified RESULT:View> T.findView(@IdRes id :Int) = findViewById<View>(id)
        ?.let { it as RESULT }
        ?: throw IllegalStateException("Unable to find view with id ${
                resources.getResourceEntryName(id)
                } and type ${RESULT::class.java.simpleName}")

private inline fun<T:View, reified RESULT:View> T.findView(@IdRes id :Int, body :(RESULT)->Unit) = findViewById<View>(id)
        ?.let     { it as RESULT }
        ?.also    { body(it) }
        ?: throw IllegalStateException("Unable to find view with id ${
                resources.getResourceEntryName(id)
                } and type ${RESULT::class.java.simpleName}")

/**
 * The first run comes after start, or after delayMillis if start is null. It reschedules itself
 * every delayMillis while action returns true, and the returned Runnable can be passed to
 * removeCallbacks to stop it.
 */
fun<T:View> T.postLoop(delayMillis : Long, start :Long?=null, action :(T)->Boolean) :Runnable {
    val runnable :Runnable = object :Runnable {
        override fun run() {
            when {
                action(this@postLoop) -> postDelayed(this, delayMillis)
            }
        }
    }
    postDelayed(runnable,
                start ?: delayMillis)
    return runnable
}
fun <T:View> T.postClosure(delayMillis:Long=0, action :T.()->Unit) :Runnable {
    val runnable :Runnable = object :Runnable {
        override fun run() = action(this@postClosure)
    }
    when {
        // A zero or negative delay posts without delay.
        delayMillis > 0 -> postDelayed(runnable, delayMillis)
        else            -> post(runnable)
    }
    return runnable
}

fun<VIEW :View> VIEW.onNextLayout(body :VIEW.()->Unit) :View.OnLayoutChangeListener {
    val listener :View.OnLayoutChangeListener = object :View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Removing itself first makes body run for a single layout change only.
            removeOnLayoutChangeListener(this)
            this@onNextLayout.body()
        }
    }
    addOnLayoutChangeListener(listener)
    return listener
}
/**
 * Stays registered until the returned listener is removed from the view tree observer.
 */
fun<VIEW :View> VIEW.addGlobalLayoutListener(listener :VIEW.()->Unit) :ViewTreeObserver.OnGlobalLayoutListener {
    val treeListener :ViewTreeObserver.OnGlobalLayoutListener = object :ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() = listener()
    }
    viewTreeObserver.addOnGlobalLayoutListener(treeListener)
    return treeListener
}
fun<V:View> V?.resName() :String {
    when(this) {
        null -> {}
        else -> {
            // Gives the full resource name, or "null" for a null view or an id with no resource.
            val fullName = try { resources.getResourceName(id) } catch (e: Resources.NotFoundException) {  null }
            when {
                fullName != null -> return fullName
                else -> {}
            }
        }
    }
    return "null"
}

/**
 * A null value hides the view (GONE, or INVISIBLE when invisible is true). Otherwise it shows the
 * view and runs binder; either way the value is returned.
 */
fun <V :View, P> V.bindOrHide(value :P?, invisible :Boolean=false, binder :(V.(P)->Unit)?=null) :P? {
    when (value) {
        null -> visibility = when {
            invisible -> View.INVISIBLE
            else      -> View.GONE
        }
        else -> {
            visibility = View.VISIBLE
            binder?.invoke(this, value)
        }
    }
    return value
}

/** Set the view's layout bounds */
fun <V :View> V.placeView(topLeft :Point) :Point {
    // Lays the view out at topLeft plus its left and top margins, using its measured size. It then
    // shifts the same Point by that size plus the margin width and height, so successive calls
    // place views diagonally.
    val left = topLeft.x + MeasureUtils.getMarginLeft(this)
    val top = topLeft.y  + MeasureUtils.getMarginTop(this)
    this.layout(left, top, this.measuredWidth + left, this.measuredHeight + top)
    topLeft.offset(
            this.measuredWidth  + MeasureUtils.getMarginWidth(this),
            this.measuredHeight + MeasureUtils.getMarginHeight(this))
    return topLeft
}
