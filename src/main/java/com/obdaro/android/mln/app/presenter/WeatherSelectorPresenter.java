/*
 * Drives a SelectorView from the weather channel manager. attachView first shows whether alerts
 * can be managed. It then re-sends the full channel list with the current channel on every
 * current-channel emission, observed on the given scheduler. selectChannel and addChannel change
 * the manager, and detachView stops the updates.
 */
package com.obdaro.android.mln.app.presenter;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.List;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;

/**
 * The user's weather channels with the current one marked; choosing or adding one makes it
 * current. Weather alerts can be managed when the app has push and weather alerts.
 */
public class WeatherSelectorPresenter {

    public interface SelectorView {
        void showChannels(List<WeatherContentChannel> channels, @Nullable WeatherContentChannel current);

        void showManageAlerts(boolean visible);
    }

    private final ChannelManager<WeatherContentChannel> manager;
    private final boolean alertsManageable;
    private final Scheduler scheduler;
    @Nullable
    private Subscription subscription;

    public WeatherSelectorPresenter(WeatherModule module, @Nullable PushModule pushModule, Scheduler scheduler) {
        this.manager = module.getManager();
        // Computed once: alerts are manageable only with a push module present, push support in
        // the app and weather alerts enabled.
        this.alertsManageable = pushModule != null && pushModule.doesAppSupportPush() && module.isWeatherAlertsEnabled();
        this.scheduler = scheduler;
    }

    public void attachView(final SelectorView view) {
        // Detaching first keeps at most one subscription, so a re-attach replaces the previous
        // view.
        detachView();
        view.showManageAlerts(alertsManageable);
        subscription = manager.observeCurrentChannel().observeOn(scheduler).subscribe(new Action1<WeatherContentChannel>() {
            @Override
            public void call(WeatherContentChannel current) {
                view.showChannels(manager.getChannels(), current);
            }
        });
    }

    public void detachView() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    public void selectChannel(WeatherContentChannel channel) {
        manager.setCurrentChannel(channel);
    }

    public void addChannel(WeatherContentChannel channel) {
        // The channel is added before it is made current, so the list read on the next
        // current-channel emission already contains it.
        manager.addChannel(channel);
        manager.setCurrentChannel(channel);
    }
}
