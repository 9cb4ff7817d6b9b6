/*
 * Stands for the configured radar source, holding what that source needs, and builds its radar
 * fragment through RadarFragment.withChannel. ConfigData and ProviderData mirror the setting's
 * JSON, with every field nullable and defaulting to null.
 */
package com.obdaro.android.mln.app.radar

import android.support.v4.app.Fragment
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.app.radar.barons.BaronsRadarFragment
import com.obdaro.android.mln.app.radar.wsi.WsiRadarFragment
import com.obdaro.mlndata.network.OkNetwork

/**
 * The radar service the app's WEATHER_PROVIDER_CONFIG setting names, and the radar page for it.
 */
sealed class RadarProvider {
    /** A null channel id centres the radar on the user's current channel. */
    abstract fun newRadarFragment(channelId: String?): Fragment

    /** WEATHER_PROVIDER_CONFIG as JSON: {"provider":"BARON","providerData":{"accessKey","secretKey"}}. */
    class ConfigData(val provider: String? = null, val providerData: ProviderData? = null) {
        class ProviderData(val accessKey: String? = null, val secretKey: String? = null)
    }

    /**
     * The Baron fragment reads productConfig back through the module's radarProvider rather than
     * receiving it directly.
     */
    class Barons(val productConfig: BaronsProductConfig, val accessKey: String, val secretKey: String) : RadarProvider() {
        override fun newRadarFragment(channelId: String?): Fragment = RadarFragment.withChannel(BaronsRadarFragment(), channelId)
    }

    /**
     * The WSI fragment takes this network when the module's provider is Wsi, and the app's network
     * service otherwise.
     */
    class Wsi(val network: OkNetwork) : RadarProvider() {
        override fun newRadarFragment(channelId: String?): Fragment = RadarFragment.withChannel(WsiRadarFragment(), channelId)
    }
}
