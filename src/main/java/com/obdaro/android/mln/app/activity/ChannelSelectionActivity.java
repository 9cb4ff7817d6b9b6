/*
 * Lets the user search for or pick a weather channel and reports the choice to the calling screen
 * as an activity result. onCreate inflates the toolbar from a stub and creates a
 * WeatherSelectorPresenter, which fragments reach through getPresenter. On a fresh start it also
 * places a WeatherSearchFragment. A channel found by search is passed to the presenter and the
 * activity stays open, while a channel chosen from the list ends the activity.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewStub;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment;
import com.obdaro.android.mln.app.fragment.WeatherSelectorFragment;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import rx.android.schedulers.AndroidSchedulers;

public class ChannelSelectionActivity extends MLNBaseActivity implements WeatherSelectorFragment.ChannelListContainer, WeatherSearchFragment.OnChannelFoundListener{
    public static final int RESULT_LOCATION_SELECTED = R.id.channel_selection_activity_channel_selected;

    private WeatherSelectorPresenter presenter;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChannelSelectionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped if the base class has already begun finishing the activity; presenter
        // then stays null.
        if (!isFinishing()) {
            setContentView(R.layout.activity_channel_selection);

            ViewStub toolbarStub = findViewById(R.id.toolbar_stub);
            // The inflater must be set before inflate() so the toolbar is built with the inflater
            // from AppColorUtils rather than the default one.
            toolbarStub.setLayoutInflater(AppColorUtils.getInflater(this));
            toolbarStub.inflate();

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            presenter = new WeatherSelectorPresenter(MobileLocalNews.getWeatherModule(), MobileLocalNews.getPushModule(), AndroidSchedulers.mainThread());

            // The search fragment is added only on a fresh start, because after recreation the
            // fragment manager restores it and adding it again would create a duplicate.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().replace(R.id.search_fragment, WeatherSearchFragment.newInstance(false)).commit();
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            AppColorUtils.tintActivity(this, toolbar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow just closes this screen and returns to whatever launched it.
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public WeatherSelectorPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onChannelSelected(WeatherContentChannel channel) {
        setResult(RESULT_LOCATION_SELECTED);
        finish();
    }

    @Override
    public void onChannelSearchComplete() {
        // do nothing
    }

    @Override
    public void onManageAlertsClicked() {
        Intent intent = SettingsActivity.getLaunchIntent(this, true);
        startActivity(intent);
    }

    @Override
    public void onChannelFound(WeatherContentChannel channel) {
        // The result is set without finishing, so the screen stays open for more choices and the
        // caller still learns that a channel was chosen when the user leaves.
        setResult(RESULT_LOCATION_SELECTED);
        presenter.addChannel(channel);
    }
}
