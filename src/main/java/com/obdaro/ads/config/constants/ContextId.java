/*
 * Matched by name() with exact case, so renaming a constant leaves its slots unfound.
 */
package com.obdaro.ads.config.constants;

/**
 * The places of the app that ads are configured for; the names are the keys of the ad
 * configuration's "slots".
 */
public enum ContextId {
    FRONT_PAGE, APP_OPEN, CATEGORY, ARTICLE, MEDIA
}
