/*
 * Finds the weather channel for a coordinate, fetches its current conditions and hands the result
 * to a listener on the Android main thread. Impl keeps a single subscription, so a new request
 * replaces the previous one and cancel stops whichever is in flight. Any failure reaches the
 * listener as null rather than as an error.
 */
package com.obdaro.android.mln.app.interactor

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData
import com.obdaro.mlndata.weather.service.WeatherService

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

interface ConditionsInteractor {

    fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions)

    fun cancel()

    interface OnConditions {
        fun onConditions(conditionsData: CurrentConditionData?)
    }

    class Impl(val lookupService: ChannelGeoLookup<WeatherContentChannel>,
               val weatherService: WeatherService) : ConditionsInteractor {

        private var subscription: Subscription? = null

        override fun getConditionsForLocation(latitude: Double, longitude: Double,
                                              listener: ConditionsInteractor.OnConditions) {
            // Unsubscribing the earlier request first means only the latest call's listener is
            // notified.
            subscription?.unsubscribe()
            // Only the first channel from the lookup is used; when the lookup emits nothing, the
            // chain errors and the listener gets null.
            subscription = lookupService.lookupChannelByGeo(latitude, longitude)
                    .first()
                    .flatMap { weatherService.getCurrentConditions(it.channelId) }
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ listener.onConditions(it) },
                            { error ->
                                Timber.e(error, "Unable to get conditions for %f, %f", latitude, longitude)
                                listener.onConditions(null)
                            })
        }

        override fun cancel() {
            subscription?.unsubscribe()
        }

    }

}
