/*
 * Lets the user search weather channels by a typed query and lists the matches as tappable rows.
 * Both the keyboard search action and the search button call search with the trimmed text; search
 * replaces any running request, and showResults builds one row per channel. The host activity must
 * implement OnChannelFoundListener. It hears onChannelSearchComplete after every search that ends,
 * with or without results, and onChannelFound when a row is tapped.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

/**
 * Searches the weather channels by place name or postal code; tapping a result hands the channel
 * to the host activity (OnChannelFoundListener).
 */
public class WeatherSearchFragment extends Fragment {
    private static final String ARG_REQUEST_FOCUS = "ARG_REQUEST_FOCUS";

    public interface OnChannelFoundListener {
        void onChannelFound(WeatherContentChannel channel);

        void onChannelSearchComplete();
    }

    private EditText query;
    private LinearLayout results;
    private TextView message;
    private OnChannelFoundListener listener;
    private Subscription subscription;

    /** requestFocus: the query field takes the focus when shown. */
    public static WeatherSearchFragment newInstance(boolean requestFocus) {
        WeatherSearchFragment fragment = new WeatherSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REQUEST_FOCUS, requestFocus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnChannelFoundListener; any other context makes this cast throw
        // ClassCastException.
        listener = (OnChannelFoundListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather_search, container, false);
        query = view.findViewById(R.id.weather_search_query);
        results = view.findViewById(R.id.weather_search_results);
        message = view.findViewById(R.id.weather_search_message);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false leaves other actions to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.weather_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(query.getText().toString().trim());
            }
        });
        // Missing arguments count as no focus request.
        if (getArguments() != null && getArguments().getBoolean(ARG_REQUEST_FOCUS)) {
            query.requestFocus();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops a running search so its results aren't delivered to views that are being
        // destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    private void search(String text) {
        // A query that is blank after trimming starts nothing and doesn't call the listener.
        if (text.isEmpty()) {
            return;
        }
        // Unsubscribing the previous search first means a slow earlier reply can't overwrite the
        // rows of a newer query.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        results.removeAllViews();
        message.setText(R.string.weather_search_searching);
        // toList waits for the whole search stream to finish and hands showResults all channels as
        // one list, so the rows appear together; a failure logs, shows the failed message and
        // still reports completion.
        subscription = MobileLocalNews.getWeatherModule().getDiscovery().search(text).toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResults, e -> {
                    Timber.e(e, "Weather channel search failed for %s", text);
                    message.setText(R.string.weather_search_failed);
                    listener.onChannelSearchComplete();
                });
    }

    private void showResults(List<WeatherContentChannel> channels) {
        // With no matches the none message shows; otherwise the message text is cleared.
        message.setText(channels.isEmpty() ? getString(R.string.weather_search_none) : null);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final WeatherContentChannel channel : channels) {
            TextView row = (TextView) inflater.inflate(R.layout.weather_search_result, results, false);
            row.setText(channel.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping clears the rows and the query before handing the channel on, which
                    // leaves the field ready for another search.
                    results.removeAllViews();
                    query.setText(null);
                    listener.onChannelFound(channel);
                }
            });
            results.addView(row);
        }
        listener.onChannelSearchComplete();
    }
}
