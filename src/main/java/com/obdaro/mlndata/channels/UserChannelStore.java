/*
 * Persists a user's channel list in SharedPreferences as one comma-joined string plus a separate
 * current-id string, under keys prefixed by the store's name.
 */
package com.obdaro.mlndata.channels;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ids of the user's channels, in order, and the id of the current one.
 */
public class UserChannelStore {
    private final SharedPreferences prefs;
    private final String channelsKey;
    private final String currentKey;

    /** name keeps the stores of different channel kinds apart, e.g. "weather". */
    public UserChannelStore(SharedPreferences prefs, String name) {
        this.prefs = prefs;
        // Example: name weather gives the keys weather_channels and weather_current_channel.
        this.channelsKey = name + "_channels";
        this.currentKey = name + "_current_channel";
    }

    public List<String> getChannelIds() {
        // An unset key reads as empty text, which omitEmptyStrings turns into an empty list; the
        // caller gets a changeable copy.
        return new ArrayList<>(Splitter.on(',').omitEmptyStrings().splitToList(prefs.getString(channelsKey, "")));
    }

    @Nullable
    public String getCurrentChannelId() {
        return prefs.getString(currentKey, null);
    }

    public void save(List<String> channelIds, @Nullable String currentId) {
        // apply writes both keys in one edit without waiting for the disk.
        prefs.edit().putString(channelsKey, Joiner.on(',').join(channelIds)).putString(currentKey, currentId).apply();
    }
}
