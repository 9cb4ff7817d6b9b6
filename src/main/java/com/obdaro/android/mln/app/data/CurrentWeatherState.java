/*
 * Picks the temperature unit once, from the country of the given locale: imperial for a fixed list
 * of country codes, metric for every other country.
 */
package com.obdaro.android.mln.app.data;

import com.obdaro.mlndata.weather.service.WeatherService;

import java.util.Locale;

/**
 * What the weather screens share: the unit temperatures are shown in, Fahrenheit where the
 * locale's country uses it.
 */
public class CurrentWeatherState {
    private final WeatherService.Units temperatureUnit;

    public CurrentWeatherState(Locale locale) {
        // getCountry returns the upper-case region code, so Locale.US gives "US" and IMPERIAL,
        // while Locale.UK gives "GB" and METRIC.
        switch (locale.getCountry()) {
            case "US": case "LR": case "MM": case "BS": case "BZ": case "KY": case "PW":
                temperatureUnit = WeatherService.Units.IMPERIAL;
                break;
            default:
                temperatureUnit = WeatherService.Units.METRIC;
        }
    }

    public WeatherService.Units getTemperatureUnit() {
        return temperatureUnit;
    }
}
