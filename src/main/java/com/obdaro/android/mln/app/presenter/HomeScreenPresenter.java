/*
 * Decides what the front page shows and pushes it into a View. attach filters and lays out the
 * categories and shows the box ad if there is one. It then subscribes to the weather widget and
 * push streams, holding both subscriptions in one composite that detach drops. The weather widget
 * follows the weather manager's current channel and combines conditions and forecast into one
 * WeatherWidgetData per channel.
 */
package com.obdaro.android.mln.app.presenter;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.data.v1.ForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * What the front page shows: the categories that have subcategories (tiles when FRONT_PAGE_STYLE
 * is "grid", else rows; the wide layout doubles the columns), the weather widget for the user's
 * current weather channel when enabled, the box native ad when one was loaded, and each push
 * message as it arrives.
 */
public class HomeScreenPresenter {
    public static final String STYLE_GRID = "grid";

    public interface View {
        void showCategories(List<Category> categories, int columns, boolean tiles);

        void showWeatherWidget(WeatherWidgetData data);

        void showBoxAd(NativeBoxAd ad);

        void showPushMessage(PushMessage message);
    }

    private final List<Category> categories;
    private final PushNotificationInteractor pushInteractor;
    private final Optional<NativeBoxAd> boxAd;
    private final boolean weatherWidgetEnabled;
    @Nullable
    private final String frontPageStyle;
    private final boolean useWideLayout;
    /**
     * Replaced on detach, not just cleared, because an unsubscribed CompositeSubscription at once
     * unsubscribes anything added to it later.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public HomeScreenPresenter(List<Category> categories, PushNotificationInteractor pushInteractor, Optional<NativeBoxAd> boxAd,
                               boolean weatherWidgetEnabled, @Nullable String frontPageStyle, boolean useWideLayout) {
        this.categories = categories;
        this.pushInteractor = pushInteractor;
        this.boxAd = boxAd;
        this.weatherWidgetEnabled = weatherWidgetEnabled;
        this.frontPageStyle = frontPageStyle;
        this.useWideLayout = useWideLayout;
    }

    /** Fills the view; the widget and push messages reach it on the main thread until detach(). */
    public void attach(final View view, WeatherModule weatherModule) {
        // Dropping earlier subscriptions first stops a repeated attach from sending updates to two
        // views.
        detach();
        List<Category> shown = new ArrayList<>();
        for (Category category : categories) {
            // Categories with no subcategories are left out; the rest keep their order.
            if (!category.getSubcategories().isEmpty()) {
                shown.add(category);
            }
        }
        // A null or any other style means rows, and equalsIgnoreCase also accepts "GRID".
        boolean tiles = STYLE_GRID.equalsIgnoreCase(frontPageStyle);
        // There are 2 columns for tiles and 1 for rows, doubled on the wide layout: tiles on wide
        // gives 2 × 2 = 4, rows on narrow gives 1.
        view.showCategories(shown, (tiles ? 2 : 1) * (useWideLayout ? 2 : 1), tiles);
        if (boxAd.isPresent()) {
            view.showBoxAd(boxAd.get());
        }
        if (weatherWidgetEnabled) {
            // With the widget disabled there is no weather subscription at all; a widget error
            // only logs and ends the widget stream, while push messages keep their own
            // subscription.
            subscriptions.add(weatherWidgetData(weatherModule)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(view::showWeatherWidget, e -> Timber.w(e, "No weather for the front page widget")));
        }
        // Push messages are subscribed whether or not the app supports push, and each arrives on
        // the main thread.
        subscriptions.add(pushInteractor.getPushMessages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showPushMessage, e -> Timber.w(e, "Push messages ended")));
    }

    public void detach() {
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();
    }

    private static Observable<WeatherWidgetData> weatherWidgetData(WeatherModule module) {
        final WeatherService service = module.getService();
        final WeatherService.Units units = module.getState().getTemperatureUnit();
        // switchMap abandons the requests for the previous channel when the current channel
        // changes, and zip emits once both conditions and forecast have arrived.
        return module.getManager().observeCurrentChannel()
                .switchMap(channel -> Observable.zip(service.getCurrentConditions(channel.getChannelId()), service.getForecast(channel.getChannelId()),
                        (conditions, forecast) -> toWidgetData(conditions, forecast, units)));
    }

    private static WeatherWidgetData toWidgetData(CurrentConditionData conditions, ForecastData forecast, WeatherService.Units units) {
        List<WeatherWidgetData.Forecast> days = new ArrayList<>();
        for (ForecastData.Day day : forecast.getDays()) {
            // A day whose date Joda can't parse throws here; the error reaches the handler in
            // attach and ends the widget stream.
            days.add(new WeatherWidgetData.Forecast(LocalDate.parse(day.getDate()).dayOfWeek().getAsShortText(Locale.getDefault()),
                    units.fromFahrenheit(day.getHigh()), day.getIconUrl()));
        }
        return new WeatherWidgetData(conditions.getLocationName(), units.fromFahrenheit(conditions.getTemperature()), conditions.getIconUrl(), days);
    }
}
