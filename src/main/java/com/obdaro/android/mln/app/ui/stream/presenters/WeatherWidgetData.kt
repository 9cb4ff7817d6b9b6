package com.obdaro.android.mln.app.ui.stream.presenters

/**
 * What the weather widget shows: the current conditions of a place and its days ahead.
 */
class WeatherWidgetData(val locationName: String?, val temperature: Int, val iconUrl: String?, val forecasts: List<Forecast>) {
    /** One day of a forecast strip; temperature in the unit the user sees. */
    data class Forecast(val dayOfWeek: String, val temperature: Int, val iconUrl: String?)
}
