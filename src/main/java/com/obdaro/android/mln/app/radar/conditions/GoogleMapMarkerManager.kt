package com.obdaro.android.mln.app.radar.conditions

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.BounceInterpolator
import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.onStop
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import timber.log.Timber

/**
 * Keeps at most one marker on the map; a position set before the map is ready is held and added in
 * onMapReady.
 */
internal class GoogleMapMarkerManager(mapView: MapView) : OnMapReadyCallback {
  private val dropHeightPx: Int

  private var pendingMarker: MarkerOptions? = null
  private lateinit var googleMap: GoogleMap
  private var marker: Marker? = null
  private var isReady: Boolean = false

  init {
    dropHeightPx = mapView.context.resources.getDimension(R.dimen.google_map_marker_drop_height)
        .toInt()

    mapView.getMapAsync(this)
  }

  /**
   * A null map is fatal. Any marker already present is removed first, so only the latest pending
   * position appears.
   */
  override fun onMapReady(googleMap: GoogleMap?) {
    this.googleMap = googleMap ?: throw IllegalStateException("onMapReady called with a " +
        "null google map object")

    isReady = true
    marker?.remove()
    marker = pendingMarker?.let { markerOptions ->
      googleMap.addMarker(markerOptions)
    }
  }

  fun setMarker(position: LatLng, animate: Boolean) {
    val newMarker = MarkerOptions()
        .position(position)
        .draggable(false)
        .flat(false)
        .zIndex(Float.MAX_VALUE)

    if (!isReady) {
      // If the map isn't ready yet, we will store this as the pending marker,
      // to be displayed when we are ready
      pendingMarker = newMarker
      // Nothing is on the map yet, so there is no marker to remove later.
      marker = null
    } else {
      pendingMarker = null

      if (animate) {
        // If we are animating, we will fade out the existing marker (if we have one)
        // and then animate
        marker?.let { fadeRemove(it) }
        // The old marker fades for 100 ms while the new one drops, so both can show briefly.
        marker = dropPin(googleMap, newMarker)
      } else {
        // Otherwise we just remove the existing marker, if we have one, and create the new marker
        marker?.remove()
        marker = googleMap.addMarker(newMarker)
      }
    }
  }

  fun clearMarker(animate: Boolean) {
    if (isReady) {
      if (animate) {
        marker?.let { fadeRemove(it) }
      } else {
        marker?.remove()
      }
    }
    pendingMarker = null
    marker = null
  }

  private fun fadeRemove(marker: Marker) {
    var removed = false
    // The flag makes the removal run once even if the stop callback fires more than once.
    ObjectAnimator.ofFloat(marker, "alpha", 1.0f, 0.0f)
        .apply { duration = 100 }
        .onStop {
          if (!removed) {
            removed = true
            marker.remove()
          }
        }.start()
  }

  /**
   * Starts the marker dropHeightPx screen pixels above its target and bounces it down. With a
   * north-up map the start lies north of the end, so deltaLat is negative.
   */
  private fun dropPin(map: GoogleMap, options: MarkerOptions): Marker {
    // The end position is current option position
    val endLatLng = options.position

    // Calculate target in screen points
    val targetPoint = map.projection.toScreenLocation(endLatLng)

    // Offset the target by the a height, and then convert it back to a lat lang.
    // the lat lng value of this point will be where the pin starts the animation
    targetPoint.offset(0, -dropHeightPx)

    // The conversion uses the current camera, so the same pixel height spans fewer degrees when
    // zoomed in.
    val startLatLng = map.projection.fromScreenLocation(targetPoint)

    // delta lat from start point to end point
    val deltaLat =
      endLatLng.latitude - startLatLng.latitude

    Timber.i("drop pin at " + endLatLng + ", start at " + startLatLng + " for dropHeight of " + dropHeightPx)

    // start the pin at the lat lng calculated above
    options.position(startLatLng)

    // add the pin to the map
    val marker = map.addMarker(options)

    // animate between 0 and 1
    val bounceAnimator = ValueAnimator()
        .apply {
          duration = 330
          interpolator = BounceInterpolator()
          setFloatValues(0f, 1f)
          // Only latitude is animated; the listener keeps longitude at the target.
          addUpdateListener(DropPinUpdateListener(marker, startLatLng, deltaLat, endLatLng))
        }

    // as the pin animates downward fade it in
    val fadeInAnimator = ObjectAnimator.ofFloat(marker, "alpha", 0f, 1f)
        .apply {
          // The fade-in ends after 100 ms, well before the 330 ms bounce.
          duration = 100
        }

    AnimatorSet().apply {
      playTogether(bounceAnimator, fadeInAnimator)
    }.apply {
      start()
    }

    // This marker is still at its start point; it reaches the target only as the animation runs.
    return marker
  }
}
