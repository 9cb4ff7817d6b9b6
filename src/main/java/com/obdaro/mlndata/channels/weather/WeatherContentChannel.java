/*
 * Holds a weather place's id, name, postal code and coordinates behind getters, with equality and
 * hashing by channel id alone.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.ContentChannel;

/**
 * A place the weather service reports on. Two channels with the same id are equal.
 */
public class WeatherContentChannel implements ContentChannel {
    private String channelId;
    private String name;
    private String postalCode;
    private double latitude;
    private double longitude;

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        // A channel with a null id equals nothing, not even itself.
        return o instanceof WeatherContentChannel && channelId != null && channelId.equals(((WeatherContentChannel) o).channelId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
        return channelId == null ? 0 : channelId.hashCode();
    }

    @Override
    public String toString() {
        // Prints the name followed by the id in parentheses.
        return name + " (" + channelId + ")";
    }
}
