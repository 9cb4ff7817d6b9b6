/*
 * Bundles the weather channel discovery, channel manager, weather service, current weather state
 * and two flags for other code to read. create waits for GenericChannelManager.createManager to
 * emit a manager built from the discovery and the user channel store. It wraps each emitted
 * manager with the other arguments in a new module. The radar provider starts null and is set only
 * through RadarProviderApplier, a LoadingResult.Applier that writes it when its applyLoadingResult
 * runs.
 */
package com.obdaro.android.mln.app.injection;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.LoadingResult;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.GenericChannelManager;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;

import rx.Observable;
import rx.functions.Func1;

public class WeatherModule  {
    private WeatherChannelDiscovery discovery;
    private ChannelManager<WeatherContentChannel> manager;
    private WeatherService service;
    /**
     * Taken from the weatherPushEnabled argument of create.
     */
    private boolean weatherAlertsEnabled;
    private boolean isWeatherContentPresent;

    @Nullable
    private RadarProvider radarProvider = null;
    private CurrentWeatherState state;

    protected WeatherModule(
            final WeatherChannelDiscovery discovery,
            final ChannelManager<WeatherContentChannel> manager,
            final WeatherService service,
            CurrentWeatherState state,
            final boolean weatherAlertsEnabled,
            final boolean isWeatherContentPresent) {

        this.discovery = discovery;
        this.manager = manager;
        this.service = service;
        this.state = state;
        this.weatherAlertsEnabled = weatherAlertsEnabled;
        this.isWeatherContentPresent = isWeatherContentPresent;
    }

    public static Observable<WeatherModule> create (final WeatherChannelDiscovery discovery,
                                                    final WeatherService service,
                                                    final UserChannelStore store,
                                                    final CurrentWeatherState state,
                                                    final boolean weatherPushEnabled,
                                                    final boolean isWeatherContentPresent) {
        // The module is built inside map, so nothing is created until the manager observable
        // emits, and one module is built for each emitted manager.
        return GenericChannelManager.createManager(discovery, store).map(new Func1<GenericChannelManager<WeatherContentChannel>, WeatherModule>() {
            @Override
            public WeatherModule call(final GenericChannelManager<WeatherContentChannel> manager) {
                return new WeatherModule(discovery,
                        manager,
                        service,
                        state,
                        weatherPushEnabled,
                        isWeatherContentPresent);
            }
        });

    }

    public WeatherChannelDiscovery getDiscovery() {
        return discovery;
    }

    public ChannelManager<WeatherContentChannel> getManager() {
        return manager;
    }

    public WeatherService getService() {
        return service;
    }

    public CurrentWeatherState getState() {
        return state;
    }

    public boolean isWeatherAlertsEnabled() {
        return weatherAlertsEnabled;
    }

    public boolean isWeatherContentPresent() {
        return isWeatherContentPresent;
    }

    /**
     * Private, so outside this class the provider can only be set through RadarProviderApplier.
     */
    private void setRadarProvider(@Nullable final RadarProvider provider) {
        radarProvider = provider;
    }

    @Nullable
    public RadarProvider getRadarProvider() {
        return radarProvider;
    }

    /**
     * Holds a module and a provider until loading results are applied; the loading activity
     * argument is ignored, and the provider is simply written into the module.
     */
    public static class RadarProviderApplier implements LoadingResult.Applier {
        private final WeatherModule module;
        private final RadarProvider provider;

        public RadarProviderApplier(final WeatherModule module, final RadarProvider provider) {
            this.module = module;
            this.provider = provider;
        }

        @Override
        public void applyLoadingResult(final AppLoadingActivity loadingActivity) {
            module.setRadarProvider(provider);
        }
    }
}
