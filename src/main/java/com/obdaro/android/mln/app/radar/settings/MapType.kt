/*
 * The base map styles the settings sheet offers; RadarFragment maps each to a Google Maps type.
 */
package com.obdaro.android.mln.app.radar.settings

/**
 * The base maps a radar can be drawn on.
 */
enum class MapType {
    STANDARD,
    SATELLITE,
    HYBRID
}
