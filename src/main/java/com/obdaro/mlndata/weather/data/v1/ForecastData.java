/*
 * Holds a channel's forecast as read by Gson from the weather service's JSON. The forecast holds
 * one Day entry per date, each with its high, low, description and icon.
 */
package com.obdaro.mlndata.weather.data.v1;

import java.util.Collections;
import java.util.List;

/**
 * The days ahead at a channel; temperatures in degrees Fahrenheit.
 */
public class ForecastData {
    private String channelId;
    private List<Day> days;

    public String getChannelId() {
        return channelId;
    }

    public List<Day> getDays() {
        // A body without a days field leaves the field null; returning an empty list lets callers
        // loop without checking.
        return days == null ? Collections.<Day>emptyList() : days;
    }

    public static class Day {
        /** ISO date, e.g. 2026-12-16. */
        private String date;
        /**
         * Like low, left at 0.0 when the JSON omits it, which cannot be told apart from a real
         * reading of zero.
         */
        private double high;
        private double low;
        private String description;
        private String iconUrl;

        public String getDate() {
            return date;
        }

        public double getHigh() {
            return high;
        }

        public double getLow() {
            return low;
        }

        public String getDescription() {
            return description;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
