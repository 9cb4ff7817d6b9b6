/*
 * Hands out one of three fixed placeholder drawables, chosen at random from the shared Random on
 * each getStub call, so consecutive calls may return different drawables.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import com.obdaro.android.mln.R
import java.util.Random

object PlaceholderDrawable {
	@DrawableRes val stubs: List<Int> = listOf(R.drawable.green, R.drawable.brown, R.drawable.blue)
	fun getStub(context: Context): Drawable {
		return ContextCompat.getDrawable(context, stubs[random.nextInt(stubs.size)])
	}

	val random: Random = Random()
}
