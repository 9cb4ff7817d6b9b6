/*
 * Front-page fragment that the host's HomeScreenPresenter drives. The presenter is attached in
 * onStart and detached in onStop, and through the View interface it pushes the categories, the
 * weather widget, the box ad and the latest push message. Each show method makes its view visible,
 * fills it and sets the tap target. Taps on in-app content go through MlnUriIntents, while the box
 * ad's click URI goes to ACTION_VIEW.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.views.WeatherForecastView;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The front page: the presenter's categories (a tap opens the category), the weather widget (a
 * tap opens the weather subcategory), the box native ad (a tap opens its link) and the latest push
 * message (a tap opens what it points to).
 */
public class HomeScreenFragment extends Fragment implements HomeScreenPresenter.View {

    /**
     * Implemented by the activity; both onStart and onStop cast to it.
     */
    public interface HomeScreenHost {
        HomeScreenPresenter getPresenter();
    }

    private TextView pushMessageView;
    private View weatherWidget;
    private ImageView weatherIcon;
    private TextView weatherTemperature;
    private TextView weatherLocation;
    private WeatherForecastView weatherForecast;
    private ImageView boxAdView;
    private RecyclerView categoryList;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homescreen, container, false);
        pushMessageView = view.findViewById(R.id.home_push_message);
        weatherWidget = view.findViewById(R.id.home_weather_widget);
        weatherIcon = view.findViewById(R.id.home_weather_icon);
        weatherTemperature = view.findViewById(R.id.home_weather_temperature);
        weatherLocation = view.findViewById(R.id.home_weather_location);
        weatherForecast = view.findViewById(R.id.home_weather_forecast);
        boxAdView = view.findViewById(R.id.home_box_ad);
        categoryList = view.findViewById(R.id.home_categories);
        // A tap on the widget opens the weather subcategory by type, not by a specific id.
        weatherWidget.setOnClickListener(v -> open(new MlnJumpUri(SubcategoryType.WEATHER)));
        return view;
    }

    /**
     * Attaching on every start and detaching on every stop means the presenter only updates this
     * view while it is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((HomeScreenHost) getActivity()).getPresenter().attach(this, MobileLocalNews.getWeatherModule());
    }

    @Override
    public void onStop() {
        ((HomeScreenHost) getActivity()).getPresenter().detach();
        super.onStop();
    }

    private void open(MlnUri uri) {
        startActivity(MlnUriIntents.forUri(getContext(), uri));
    }

    /**
     * A new layout manager and adapter are set on each call, so a later call replaces the whole
     * grid.
     */
    @Override
    public void showCategories(List<Category> categories, int columns, boolean tiles) {
        categoryList.setLayoutManager(new GridLayoutManager(getContext(), columns));
        categoryList.setAdapter(new CategoryAdapter(categories, tiles));
    }

    @Override
    public void showWeatherWidget(WeatherWidgetData data) {
        weatherWidget.setVisibility(View.VISIBLE);
        weatherLocation.setText(data.getLocationName());
        weatherTemperature.setText(getString(R.string.temperature_format, data.getTemperature()));
        Picasso.with(getContext()).load(data.getIconUrl()).into(weatherIcon);
        weatherForecast.setForecasts(data.getForecasts());
    }

    @Override
    public void showBoxAd(final NativeBoxAd ad) {
        boxAdView.setVisibility(View.VISIBLE);
        boxAdView.setContentDescription(ad.getId());
        Picasso.with(getContext()).load(ad.getImageUri()).into(boxAdView);
        // ACTION_VIEW hands the click URI to whatever app handles it, outside the in-app
        // navigation.
        boxAdView.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, ad.getClickUri())));
    }

    @Override
    public void showPushMessage(final PushMessage message) {
        pushMessageView.setVisibility(View.VISIBLE);
        // With an empty body, only the title is shown; otherwise, the title and the body appear on
        // two lines.
        pushMessageView.setText(message.getMessage().isEmpty() ? message.getTitle() : message.getTitle() + "\n" + message.getMessage());
        // The message is hidden before its target opens, so it does not show again on return until
        // the presenter shows it again.
        pushMessageView.setOnClickListener(v -> {
            pushMessageView.setVisibility(View.GONE);
            open(message.getUri());
        });
    }

    /**
     * Copies the list, so later changes to the caller's list do not alter the rows already shown.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Category> categories;
        private final boolean tiles;

        CategoryAdapter(List<Category> categories, boolean tiles) {
            this.categories = new ArrayList<>(categories);
            this.tiles = tiles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Tiles stack the image over a centred name, and rows place them side by side, centred
            // vertically.
            LinearLayout item = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.home_category_item, parent, false);
            item.setOrientation(tiles ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            item.setGravity(tiles ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used. Its
            // child views are looked up again on each bind.
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Category category = categories.get(position);
            ((TextView) holder.itemView.findViewById(R.id.home_category_name)).setText(category.getName());
            Picasso.with(holder.itemView.getContext()).load(category.getImageUrl())
                    .into((ImageView) holder.itemView.findViewById(R.id.home_category_image));
            // A tap opens the category through an MlnNavUri built from its id.
            holder.itemView.setOnClickListener(v -> open(new MlnNavUri(category.getId())));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }
}
