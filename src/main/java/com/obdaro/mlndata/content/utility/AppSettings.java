/*
 * Holds the setting keys as string constants, in an enum with no values so that it can never be
 * instantiated. The Key annotation gathers every constant, so Android lint can flag a String
 * annotated with it whenever it is given anything other than one of these keys.
 */
package com.obdaro.mlndata.content.utility;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The setting keys an app's settings feed may carry.
 */
public enum AppSettings {;//do not allow instantiation

    public static final String HIDE_WEATHER_WIDGET = "HIDE_WEATHER_WIDGET";
    public static final String FRONT_PAGE_STYLE = "FRONT_PAGE_STYLE";
    public static final String TABLET_LOGO = "TABLET_LOGO";
    public static final String AD_CONFIG_HOST = "AD_CONFIG_HOST";
    public static final String ENABLE_FOOTER_BACKFILL = "ENABLE_FOOTER_BACKFILL";
    public static final String DFP_AD_UNIT_ID = "DFP_AD_UNIT_ID";
    public static final String DFP_CUSTOM_TEMPLATE_CONFIG = "DFP_CUSTOM_TEMPLATE_CONFIG";
    public static final String A9_CONFIG = "A9_CONFIG";
    public static final String ARTICLE_STREAM_ADAGOGO_LIMIT = "ARTICLE_STREAM_ADAGOGO_LIMIT";
    public static final String ARTICLE_STREAM_BACKFILL_LIMIT = "ARTICLE_STREAM_BACKFILL_LIMIT";
    public static final String FACEBOOK_PLACEMENT_ID = "FACEBOOK_PLACEMENT_ID";
    public static final String DFP_PREROLL_TAG = "DFP_PREROLL_TAG";
    public static final String WEATHER_PROVIDER_CONFIG = "WEATHER_PROVIDER_CONFIG";

    /**
     * With SOURCE retention the annotation exists only for lint and the compiler and is dropped
     * from class files. A new key must be added both as a constant and to this list, or lint
     * rejects it wherever a Key is expected.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({HIDE_WEATHER_WIDGET, FRONT_PAGE_STYLE, TABLET_LOGO, AD_CONFIG_HOST, ENABLE_FOOTER_BACKFILL,
            DFP_AD_UNIT_ID, DFP_CUSTOM_TEMPLATE_CONFIG, A9_CONFIG, ARTICLE_STREAM_ADAGOGO_LIMIT,
            ARTICLE_STREAM_BACKFILL_LIMIT, FACEBOOK_PLACEMENT_ID, DFP_PREROLL_TAG, WEATHER_PROVIDER_CONFIG})
    public @interface Key {}
}
