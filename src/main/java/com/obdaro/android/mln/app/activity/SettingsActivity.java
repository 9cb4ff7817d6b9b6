/*
 * Activity that shows one of three preference screens, picked by a SettingType enum in the intent
 * extra. The enum supplies the title, and newFragment maps it to a fragment. getLaunchIntent and
 * settingsIntent build the launching intents. The general screen asks for location permission when
 * device location is turned on. It also links to the notification screen, which is visible only
 * when the push module supports push. The notification screen disables all of its switches when
 * the app has no push.
 */
package com.obdaro.android.mln.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;

/**
 * The settings screens: general (location), notification alerts, and the tester's developer
 * settings. The preferences are the values Persistence reads.
 */
public class SettingsActivity extends MLNBaseActivity {
    private static final String EXTRA_TYPE = "SettingsActivity.EXTRA_TYPE";

    /**
     * Each type carries the string resource used as the activity title.
     */
    public enum SettingType {
        GENERAL(R.string.settings_general_title),
        NOTIFICATIONS(R.string.settings_notifications_title),
        TEST_APP(R.string.settings_developer_title);

        final int title;

        SettingType(int title) {
            this.title = title;
        }
    }

    /**
     * @param notifications true for the notification alert settings, false for the general ones
     */
    public static Intent getLaunchIntent(Context context, boolean notifications) {
        return settingsIntent(context, notifications ? SettingType.NOTIFICATIONS : SettingType.GENERAL);
    }

    public static Intent settingsIntent(Context context, SettingType type) {
        // The enum travels as a Serializable extra and is read back with a cast in onCreate.
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_TYPE, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isExpiring() returns true, no layout, title or fragment is set up.
        if (!isExpiring()) {
            setContentView(R.layout.activity_settings);
            setSupportActionBar(findViewById(R.id.toolbar));
            SettingType type = (SettingType) getIntent().getSerializableExtra(EXTRA_TYPE);
            // Intents without the extra fall back to the general settings.
            if (type == null) {
                type = SettingType.GENERAL;
            }
            setTitle(type.title);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // On recreation the fragment manager restores the existing fragment, so adding one
            // again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, newFragment(type))
                        .commit();
            }
        }
    }

    /**
     * GENERAL, and any type added later without its own case, falls through to the general
     * fragment.
     */
    private static Fragment newFragment(SettingType type) {
        switch (type) {
            case NOTIFICATIONS:
                return new NotificationSettingsFragment();
            case TEST_APP:
                return new AdvancedSettingsFragment();
            default:
                return new GeneralSettingsFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen rather than navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class GeneralSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_general, rootKey);
            // Turned on without the permission: asked for as the front page's question does.
            findPreference(Persistence.KEY_USE_DEVICE_LOCATION).setOnPreferenceChangeListener((preference, use) -> {
                // Boolean.TRUE.equals also treats a null new value as "off". The listener returns
                // true in every case, so the switch is saved as on even before, or without, the
                // permission being granted. Request code 0 is not handled in this class.
                if (Boolean.TRUE.equals(use) && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
                return true;
            });
            // The entry opens a second SettingsActivity of type NOTIFICATIONS, and is hidden
            // entirely when the push module reports no push support.
            Preference notifications = findPreference("notifications");
            notifications.setIntent(getLaunchIntent(getContext(), true));
            notifications.setVisible(MobileLocalNews.getPushModule().doesAppSupportPush());
        }
    }

    /** One switch per push type; all off and disabled when the app sends no pushes. */
    public static class NotificationSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_notifications, rootKey);
            PushModule pushModule = MobileLocalNews.getPushModule();
            if (!pushModule.doesAppSupportPush()) {
                // getPreference walks only the screen's direct children, so preferences nested
                // inside a category would stay enabled.
                for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                    Preference preference = getPreferenceScreen().getPreference(i);
                    preference.setEnabled(false);
                    preference.setSummary(R.string.settings_no_push);
                }
            }
        }
    }
}
