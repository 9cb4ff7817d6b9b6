package com.obdaro.android.mln.app.ui.stream.presenters

/**
 * What the weather widget shows.
 */
class WeatherWidgetData {
    /** One day of a forecast strip; temperature in the unit the user sees. */
    data class Forecast(val dayOfWeek: String, val temperature: Int, val iconUrl: String?)
}
