/*
 * Holds the ANineConfig setting's enabled flag, platform UUID and the map from ad type id to slot
 * UUID.
 */
package com.obdaro.android.mln.app.data.ads;

import java.util.Collections;
import java.util.Map;

/**
 * The A9_CONFIG setting: {"enabled": true, "platformUuid": "...", "slots": {ad type id: slot uuid}}.
 */
public class ANineConfig {
    /** Used when the setting is absent: disabled, no slots. */
    public static final ANineConfig NULL_CONFIG = new ANineConfig();

    private boolean enabled;
    private String platformUuid;
    private Map<String, String> slots;

    public boolean isEnabled() {
        return enabled;
    }

    public String getPlatformUuid() {
        return platformUuid;
    }

    /**
     * Never returns null, so callers can look up slots without a null check.
     */
    public Map<String, String> getSlots() {
        return slots == null ? Collections.<String, String>emptyMap() : slots;
    }
}
