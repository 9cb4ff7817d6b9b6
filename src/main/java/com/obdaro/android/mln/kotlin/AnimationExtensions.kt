/*
 * Extension helpers that attach listener callbacks to an ObjectAnimator and return the same
 * animator, so calls can be chained.
 */
package com.obdaro.android.mln.kotlin

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

/**
 * The callback runs on start and again on every repeat, so a repeating animation calls it once per
 * cycle.
 */
fun ObjectAnimator.onStart(onStart :(Animator?)->Unit) :ObjectAnimator  {
    this.addListener(object :AnimatorListenerAdapter() {
        override fun onAnimationRepeat(animation: Animator?) = onStart(animation)
        override fun onAnimationStart(animation: Animator?) = onStart(animation)
    })
    return this
}
/**
 * Cancelling reports cancel and then end, so one cancel can call the callback twice.
 */
fun ObjectAnimator.onStop(onStop :(Animator?)->Unit) :ObjectAnimator  {
    this.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) = onStop(animation)
        override fun onAnimationCancel(animation: Animator?) = onStop(animation)
    })
    return this
}
