/*
 * Shows the user's weather channels in a vertical list with the current one checked, plus a
 * manage-alerts control. The fragment is the presenter's view between onStart and onStop: the
 * presenter pushes showChannels and showManageAlerts into it, while a tapped row goes back through
 * the presenter and then to the container activity. The host activity must implement
 * ChannelListContainer, which supplies the presenter and hears selections and alert clicks.
 */
package com.obdaro.android.mln.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the user's weather channels; picking one makes it current and tells the container.
 * The container's presenter is taken on start, since the container makes it after inflating this.
 */
public class WeatherSelectorFragment extends Fragment implements WeatherSelectorPresenter.SelectorView {

    public interface ChannelListContainer {
        WeatherSelectorPresenter getPresenter();

        void onChannelSelected(WeatherContentChannel channel);

        void onManageAlertsClicked();
    }

    /**
     * Created with the fragment, so it lives across view re-creation; showChannels replaces its
     * data.
     */
    private final ChannelAdapter adapter = new ChannelAdapter();
    private View manageAlerts;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather_selector, container, false);
        RecyclerView list = view.findViewById(R.id.weather_channel_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        manageAlerts = view.findViewById(R.id.weather_manage_alerts);
        manageAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContainer().onManageAlertsClicked();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        WeatherSelectorPresenter presenter = getContainer().getPresenter();
        // A container with no presenter yet returns null, and the list then stays empty until a
        // later start finds one.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onStop() {
        WeatherSelectorPresenter presenter = getContainer().getPresenter();
        if (presenter != null) {
            presenter.detachView();
        }
        super.onStop();
    }

    private ChannelListContainer getContainer() {
        // Throws ClassCastException if the host doesn't implement ChannelListContainer, and
        // returns null while the fragment isn't attached.
        return (ChannelListContainer) getActivity();
    }

    @Override
    public void showChannels(List<WeatherContentChannel> channels, @Nullable WeatherContentChannel current) {
        // Copies the list, so later changes to the caller's list don't alter the adapter between
        // redraws.
        adapter.channels = new ArrayList<>(channels);
        adapter.current = current;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showManageAlerts(boolean visible) {
        manageAlerts.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onChannelClicked(WeatherContentChannel channel) {
        // Goes to the presenter first, so the manager's current channel is already set when the
        // container hears of the selection.
        getContainer().getPresenter().selectChannel(channel);
        getContainer().onChannelSelected(channel);
    }

    private class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<WeatherContentChannel> channels = new ArrayList<>();
        WeatherContentChannel current;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated row; the layout's root must be a CheckedTextView for the cast in
            // onBindViewHolder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.weather_channel_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final WeatherContentChannel channel = channels.get(position);
            CheckedTextView name = (CheckedTextView) holder.itemView;
            name.setText(channel.getName());
            // Only the row equal to current is checked; a null current checks none.
            name.setChecked(channel.equals(current));
            // The listener is set on every bind because a recycled holder may now show a different
            // channel.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChannelClicked(channel);
                }
            });
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }
}
