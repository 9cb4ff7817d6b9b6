/*
 * Takes each conditions result from the presenter, binds it into the pill, sets or clears the pin
 * at the reported point, and then shows the pill.
 */
package com.obdaro.android.mln.app.radar.conditions

import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng

/**
 * The radar's conditions pill and the pin marking the point it reports on. The pill stays hidden
 * until the first report arrives.
 */
class RadarConditionsViewHolder(val conditionsView: RadarConditionsView, mapView: MapView)
    : WeatherConditionsPresenter.ConditionsView {

    private val markerManager = GoogleMapMarkerManager(mapView)

    /**
     * Delegated property; it starts false and is set true on every result, including a null one.
     */
    var isVisible: Boolean by RadarConditionsVisibilityProperty(false, this)

    override fun showConditions(latitude: Double, longitude: Double, conditions: WeatherConditionsPresenter.CurrentConditions?) {
        conditionsView.bindConditions(conditions)
        if (conditions != null) {
            markerManager.setMarker(LatLng(latitude, longitude), true)
        } else {
            markerManager.clearMarker(true)
        }
        isVisible = true
    }
}
