/*
 * Shows current conditions and a per-day forecast, either for a fixed channel id from the
 * arguments or for whatever channel the weather manager marks current. onCreateView binds the
 * views and offers the location picker only when following the current channel. onStart
 * subscribes, fetching conditions and forecast together for each channel id, and show fills the
 * views on the main thread. onStop ends the subscription, so nothing updates while stopped and
 * each start fetches again.
 */
package com.obdaro.android.mln.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.views.WeatherForecastView;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.data.v1.ForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.squareup.picasso.Picasso;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

/**
 * The current conditions and the days ahead for one channel, or for the user's current channel
 * (following it when the user picks another, which this page offers).
 */
public class WeatherForecastFragment extends Fragment {
    /**
     * Holds the fixed channel id; the null stored when newInstance gets an absent Optional selects
     * following mode.
     */
    private static final String ARG_CHANNEL_ID = "ARG_CHANNEL_ID";

    private TextView location;
    private ImageView icon;
    private TextView temperature;
    private TextView description;
    private WeatherForecastView days;
    private TextView message;
    /**
     * Set in onStart and cleared in onStop, so it is null while stopped.
     */
    @Nullable
    private Subscription subscription;

    /** An absent channel id shows the user's current channel. */
    public static WeatherForecastFragment newInstance(Optional<String> channelId) {
        WeatherForecastFragment fragment = new WeatherForecastFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_ID, channelId.orNull());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather_forecast, container, false);
        location = view.findViewById(R.id.forecast_location);
        icon = view.findViewById(R.id.forecast_current_icon);
        temperature = view.findViewById(R.id.forecast_current_temperature);
        description = view.findViewById(R.id.forecast_current_description);
        days = view.findViewById(R.id.forecast_days);
        message = view.findViewById(R.id.forecast_message);
        View changeLocation = view.findViewById(R.id.forecast_change_location);
        // The change-location control opens channel selection only when following the current
        // channel, and the new choice then flows into the running subscription; for a fixed
        // channel it is hidden, since picking another would not change what is shown.
        if (getChannelId() == null) {
            changeLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(ChannelSelectionActivity.newIntent(v.getContext()));
                }
            });
        } else {
            changeLocation.setVisibility(View.GONE);
        }
        return view;
    }

    @Nullable
    private String getChannelId() {
        // Null both when there are no arguments and when the stored id is null.
        return getArguments() == null ? null : getArguments().getString(ARG_CHANNEL_ID);
    }

    @Override
    public void onStart() {
        super.onStart();
        WeatherModule module = MobileLocalNews.getWeatherModule();
        final WeatherService service = module.getService();
        // The unit is read once per start, so a changed unit setting shows only after the next
        // onStart.
        final WeatherService.Units units = module.getState().getTemperatureUnit();
        String channelId = getChannelId();
        // A fixed id gives a one-item stream; otherwise every current-channel change emits that
        // channel's id.
        Observable<String> channelIds = channelId != null ? Observable.just(channelId)
                : module.getManager().observeCurrentChannel().map(WeatherContentChannel::getChannelId);
        message.setText(R.string.weather_loading);
        message.setVisibility(View.VISIBLE);
        // switchMap drops the pending requests for an earlier channel once a newer id arrives, and
        // zip waits for both conditions and forecast before show runs; an error from either
        // request logs and replaces the loading text with the unavailable text.
        subscription = channelIds
                .switchMap(id -> Observable.zip(service.getCurrentConditions(id), service.getForecast(id), Pair::create))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(weather -> show(weather.first, weather.second, units), e -> {
                    Timber.e(e, "Unable to load the weather");
                    message.setText(R.string.weather_unavailable);
                });
    }

    @Override
    public void onStop() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        super.onStop();
    }

    private void show(CurrentConditionData conditions, ForecastData forecast, WeatherService.Units units) {
        // Hides the loading message once data arrives; each temperature passes through
        // units.fromFahrenheit before it is displayed.
        message.setVisibility(View.GONE);
        location.setText(conditions.getLocationName());
        temperature.setText(getString(R.string.temperature_format, units.fromFahrenheit(conditions.getTemperature())));
        description.setText(conditions.getDescription());
        Picasso.with(getContext()).load(conditions.getIconUrl()).into(icon);
        List<WeatherWidgetData.Forecast> forecasts = new ArrayList<>();
        // Each forecast day becomes one entry in the days view, in the order getDays returns them.
        for (ForecastData.Day day : forecast.getDays()) {
            forecasts.add(new WeatherWidgetData.Forecast(dayOfWeek(day.getDate()), units.fromFahrenheit(day.getHigh()), day.getIconUrl()));
        }
        days.setForecasts(forecasts);
    }

    /**
     * Turns an ISO date string into the short weekday name in the default locale; a string Joda
     * cannot parse is shown as it stands, and null shows as "null" through String.valueOf.
     */
    private static String dayOfWeek(String date) {
        try {
            return LocalDate.parse(date).dayOfWeek().getAsShortText(Locale.getDefault());
        } catch (IllegalArgumentException | NullPointerException e) {
            return String.valueOf(date);
        }
    }
}
