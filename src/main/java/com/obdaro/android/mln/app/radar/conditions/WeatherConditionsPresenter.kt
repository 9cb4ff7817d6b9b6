/*
 * Sends each map point to the interactor and turns the result into display strings. The latest
 * result is kept as conditions and pushed to the attached view. The view is attached after
 * construction; detaching also cancels the interactor's pending work. A result that arrives with
 * no view is still stored.
 */
package com.obdaro.android.mln.app.radar.conditions

import com.obdaro.android.mln.app.interactor.ConditionsInteractor
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData
import com.obdaro.mlndata.weather.service.WeatherService
import java.util.Locale

/**
 * Turns the conditions at a point into what the radar's conditions pill shows. Only the latest
 * point asked for reaches the view.
 */
class WeatherConditionsPresenter(private val interactor: ConditionsInteractor,
                                 private val units: WeatherService.Units,
                                 private val temperatureFormat: String) {

    data class CurrentConditions(val iconUrl: String?, val locationName: String, val temperature: String,
                                 val channelId: String?)

    interface ConditionsView {
        /** Null conditions: no channel or no report for the point. */
        fun showConditions(latitude: Double, longitude: Double, conditions: CurrentConditions?)
    }

    private var view: ConditionsView? = null

    var conditions: CurrentConditions? = null
        private set

    fun attachView(view: ConditionsView) {
        this.view = view
    }

    fun detachView() {
        view = null
        interactor.cancel()
    }

    fun onLocationChanged(latitude: Double, longitude: Double) {
        interactor.getConditionsForLocation(latitude, longitude, object : ConditionsInteractor.OnConditions {
            override fun onConditions(conditionsData: CurrentConditionData?) {
                // A null result clears conditions, so the click handler finds nothing for a point
                // without a report.
                conditions = conditionsData?.let {
                    // The reading is converted from Fahrenheit to the chosen unit, then formatted
                    // with temperatureFormat in the device locale.
                    CurrentConditions(it.iconUrl, it.locationName,
                            String.format(Locale.getDefault(), temperatureFormat, units.fromFahrenheit(it.temperature)),
                            it.channelId)
                }
                // Passes the point that was asked for, so the pin sits at the map centre that
                // started the call.
                view?.showConditions(latitude, longitude, conditions)
            }
        })
    }
}
