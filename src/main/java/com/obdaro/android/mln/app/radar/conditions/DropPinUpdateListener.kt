/*
 * Moves a marker along a vertical path on each animation frame. Latitude runs from the start by
 * the animated fraction of the delta, and longitude stays pinned to the end point's.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

internal class DropPinUpdateListener(private val marker: Marker,
                                     private val startLatLng: LatLng,
                                     private val latitudeDelta: Double,
                                     private val endLatLng: LatLng)
  : ValueAnimator.AnimatorUpdateListener {

  override fun onAnimationUpdate(anim: ValueAnimator) {
    // For example, a start latitude of 10.0, a delta of -0.5 and a fraction of 0.4 put the marker
    // at latitude 9.8.
    marker.position = LatLng(
        startLatLng.latitude + (latitudeDelta * anim.animatedFraction),
        endLatLng.longitude
    )
  }
}
