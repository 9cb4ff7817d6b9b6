/*
 * Looked up by name(), so a renamed constant finds no slot and gets SlotConfiguration.EMPTY.
 */
package com.obdaro.ads.config.constants;

/**
 * The kinds of ad space a context offers; the names are the keys of a context's slots in the ad
 * configuration.
 */
public enum SlotId {
    BANNER, NATIVE, VIDEOPLAY
}
