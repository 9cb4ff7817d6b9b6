/*
 * Chooses the weather radar provider from a JSON setting and wraps it in a LoadingResult whose
 * applier passes it to the WeatherModule. Only a parsed config naming BARON with both keys builds
 * a Barons provider, after loading its product config over the network; every other outcome falls
 * back to WSI.
 */
package com.obdaro.android.mln.application.loading

import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.mlndata.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.utils.RxDataUtils

import rx.Observable
import rx.Single

import timber.log.Timber

object RadarProviderLoader {

    enum class ProviderName {
        BARON,
        WSI
    }

    @JvmStatic
    fun loadProvider(network: OkNetwork, settings: SettingRetriever, module: WeatherModule): Observable<LoadingResult> {
        val startTime = AppLoadingActivity.getElapsedMs()
        // read the radar provider config, then map it into a Single radar provider
        val configStr: String? = settings.getSetting("WEATHER_PROVIDER_CONFIG")
        // Malformed JSON is swallowed and treated like a missing setting, which leads to WSI.
        val config: RadarProvider.ConfigData? = if (configStr != null) {
            try {
                RxDataUtils.gson().fromJson(configStr, RadarProvider.ConfigData::class.java)
            } catch (e: Throwable) {
                null
            }
        } else null
        // valueOf is case-sensitive, so "baron" yields null and also leads to WSI.
        val name = if (config != null) {
            config.provider?.let { provider ->
                try {
                    ProviderName.valueOf(provider)
                } catch (ex: IllegalArgumentException) {
                    null
                }
            }
        } else null
        val radarProviderSingle: Single<out RadarProvider> = if (name === ProviderName.BARON) {
            Timber.d("Will create Barons RadarProvider")
            // Runs when loadProvider is called, so a BARON config missing a key throws to the
            // caller rather than inside the returned Observable.
            if (config == null || config.providerData == null || config.providerData.accessKey == null || config.providerData.secretKey == null) {
                throw IllegalStateException("Unable to create Barons radar with invalid config $configStr")
            }
            BaronsProductConfig.getConfig(network, config.providerData.accessKey).map { baronsConfig -> RadarProvider.Barons(baronsConfig, config.providerData.accessKey, config.providerData.secretKey) }
        } else {
            Timber.d("Will create WSI RadarProvider")
            Single.just<RadarProvider>(RadarProvider.Wsi(network))
        }

        // The Single gives one result or an error, so the Observable emits at most one
        // LoadingResult.
        return radarProviderSingle
                .map { provider -> LoadingResult("RadarProviderLoader", startTime, WeatherModule.RadarProviderApplier(module, provider)) }
                .toObservable()
    }
}
