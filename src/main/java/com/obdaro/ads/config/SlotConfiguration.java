/*
 * Pairs a slot's resolved network order with its key-values. Only AdConfiguration.parse and EMPTY
 * create one, since the constructor is package-private. Both getters return the stored collections
 * without copying, so a change made through them would show in every later lookup of the slot.
 */
package com.obdaro.ads.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The ad space of one context and slot: the networks to ask, in order, and the key-values sent
 * with every request for it.
 */
public class SlotConfiguration {
    /**
     * Returned for any context and slot the configuration leaves out; its collections are
     * immutable.
     */
    static final SlotConfiguration EMPTY = new SlotConfiguration(Collections.<AdNetworkConfig>emptyList(), Collections.<String, String>emptyMap());

    /**
     * Listed in JSON order, minus ids that name no network.
     */
    private final List<AdNetworkConfig> networkOrder;
    private final Map<String, String> targeting;

    SlotConfiguration(List<AdNetworkConfig> networkOrder, Map<String, String> targeting) {
        this.networkOrder = networkOrder;
        this.targeting = targeting;
    }

    public List<AdNetworkConfig> getNetworkOrder() {
        return networkOrder;
    }

    public Map<String, String> getTargeting() {
        return targeting;
    }

    @Override
    public String toString() {
        return "SlotConfiguration{" + networkOrder + ", " + targeting + "}";
    }
}
