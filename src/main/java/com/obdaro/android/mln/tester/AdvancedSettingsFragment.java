/*
 * Builds the developer preference screen from settings_developer and fills in summaries once, when
 * the screen is created: the app id, the session id and one row per recent event. The static
 * get/set pair lets other code read and change the hidden-content flag without this fragment.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.format.DateFormat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;

/**
 * The tester's developer settings: showing subcategories not meant for Android and the ad fill
 * option (both taking effect at the next load), the app id, and this session's latest events.
 */
public class AdvancedSettingsFragment extends PreferenceFragmentCompat {
    private static final String KEY_SHOW_HIDDEN_CONTENT = "show_hidden_content";

    public static boolean shouldShowHiddenContent(SharedPreferences sp) {
        // A key that was never written reads as false.
        return sp.getBoolean(KEY_SHOW_HIDDEN_CONTENT, false);
    }

    public static void setShowHiddenContent(SharedPreferences sp, boolean show) {
        // apply writes to disk in the background, but the in-memory value changes at once.
        sp.edit().putBoolean(KEY_SHOW_HIDDEN_CONTENT, show).apply();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_developer, rootKey);
        Context context = getPreferenceManager().getContext();
        // findPreference returns null for a key missing from the XML, and this line would then
        // throw.
        findPreference("app_id").setSummary(MobileLocalNews.getAppId());
        MLNSession session = MLNSession.getExistingInstance(context);
        findPreference("session_id").setSummary(session.getSessionId());
        PreferenceCategory events = (PreferenceCategory) findPreference("session_events");
        // Events arrive newest first and are copied once. Events recorded while the screen is open
        // appear only after it is rebuilt.
        for (Event event : session.getRecentEvents()) {
            Preference item = new Preference(context);
            // Shows the time of day only, on a 24-hour clock, for example "14:05:09
            // front_page_view".
            item.setTitle(DateFormat.format("HH:mm:ss", event.getTimestamp()) + " " + event.getName());
            // Uses the map's toString, for example "{category=News, subcategory=Local}".
            item.setSummary(event.getAttributes().toString());
            events.addPreference(item);
        }
    }
}
