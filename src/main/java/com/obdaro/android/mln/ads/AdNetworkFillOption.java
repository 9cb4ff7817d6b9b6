/*
 * Chooses how much advertising to show. A tester's preference wins over the remote setting, which
 * wins over the default. Names match ignoring case and surrounding spaces. enableArticleListAds
 * gates stream ads, which only NONE turns off.
 */
package com.obdaro.android.mln.ads;

import android.content.SharedPreferences;

import com.obdaro.mlndata.SettingRetriever;

/**
 * Which ads the app shows: none, the publisher's own (Adagogo) ads only, or its own ads first and
 * the backfill networks after them.
 */
public enum AdNetworkFillOption {
    NONE, ADAGOGO, ADAGOGO_AND_BFILL;

    /** Preference holding an option's name that overrides the app's setting (for testers). */
    public static final String PREF_FILL_OPTION = "ad_network_fill_option";

    /**
     * The preference's option if it names one, else the AD_NETWORK_FILL_OPTION setting's, else
     * ADAGOGO_AND_BFILL.
     */
    public static AdNetworkFillOption getFillOption(SharedPreferences preferences, SettingRetriever settings) {
        AdNetworkFillOption option = parse(preferences.getString(PREF_FILL_OPTION, null));
        if (option == null) {
            // A missing setting gives null here, so the default applies.
            option = parse(settings.getSettingForKey("AD_NETWORK_FILL_OPTION").orNull());
        }
        return option == null ? ADAGOGO_AND_BFILL : option;
    }

    /**
     * For example, " adagogo " matches ADAGOGO. A null name is compared as "", and an unmatched
     * name returns null, so the caller tries its next source.
     */
    private static AdNetworkFillOption parse(String name) {
        for (AdNetworkFillOption option : values()) {
            if (option.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return option;
            }
        }
        return null;
    }

    public boolean enableArticleListAds() {
        return this != NONE;
    }
}
