/*
 * Holds the current conditions read from the weather service's JSON; Gson fills the private fields
 * by reflection, there are no setters, and a missing temperature reads as 0.0.
 */
package com.obdaro.mlndata.weather.data.v1;

/**
 * The weather observed now at a channel; temperatures in degrees Fahrenheit.
 */
public class CurrentConditionData {
    private String channelId;
    private String locationName;
    private double temperature;
    private String description;
    private String iconUrl;

    public String getChannelId() {
        return channelId;
    }

    public String getLocationName() {
        return locationName;
    }

    public double getTemperature() {
        return temperature;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
