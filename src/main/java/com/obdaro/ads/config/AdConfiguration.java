/*
 * Turns the JSON ad configuration into lookup maps. create fetches the document over HTTPS only
 * when subscribed, and parse decodes it with the shared Gson: each network object becomes its
 * typed config, and each slot's network ids become those configs. Networks are read in a first
 * pass, so a slot can name any network however the document orders them. Slots are nested maps,
 * keyed first by the context name and then by the slot name, which getSlotConfiguration matches
 * against the names of the ContextId and SlotId constants.
 */
package com.obdaro.ads.config;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;

import timber.log.Timber;

/**
 * An app's ad configuration, served by the ad configuration host as JSON:
 * {"networks": [{"id", "type", ...}], "slots": {CONTEXT: {SLOT: {"networkOrder": [network ids],
 * "targeting": {key: value}}}}}.
 */
public class AdConfiguration {
    /** No networks, and every slot empty. */
    public static final AdConfiguration EMPTY = new AdConfiguration(
            Collections.<String, AdNetworkConfig>emptyMap(), Collections.<String, Map<String, SlotConfiguration>>emptyMap());

    /**
     * Network id to config, in the order the document lists them. getAdNetworks hands out this map
     * itself, and it is never modifiable: parse wraps it, and EMPTY uses an empty map.
     */
    private final Map<String, AdNetworkConfig> adNetworks;
    /**
     * Context name, then slot name, to the slot's config; only getSlotConfiguration reads it.
     */
    private final Map<String, Map<String, SlotConfiguration>> slots;

    private AdConfiguration(Map<String, AdNetworkConfig> adNetworks, Map<String, Map<String, SlotConfiguration>> slots) {
        this.adNetworks = adNetworks;
        this.slots = slots;
    }

    /**
     * Fetches https://host/config/appId.json when subscribed; a failed request or a bad document is
     * an error.
     */
    public static Observable<AdConfiguration> create(final OkHttpClient client, final String host, final String appId) {
        // fromCallable defers the blocking request until subscription, so every subscription makes
        // a fresh request, and an exception thrown inside call reaches the subscriber as onError.
        return Observable.fromCallable(new Callable<AdConfiguration>() {
            @Override
            public AdConfiguration call() throws IOException {
                // addPathSegment percent-encodes its value, so the whole appId stays one segment;
                // appId "news", for example, gives the final segment "news.json".
                final HttpUrl url = new HttpUrl.Builder().scheme("https").host(host)
                        .addPathSegment("config").addPathSegment(appId + ".json").build();
                // try-with-resources closes the response on every path, including the throw for a
                // bad status.
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        // isSuccessful covers only 2xx codes, so a redirect left unfollowed or a
                        // 404 both end here.
                        throw new IOException("Ad configuration " + url + " answered " + response.code());
                    }
                    // A malformed document makes parse throw, and fromCallable delivers that throw
                    // as an error as well.
                    return parse(response.body().string());
                }
            }
        });
    }

    static AdConfiguration parse(String json) {
        final Gson gson = DataUtils.gson();
        final Document document = gson.fromJson(json, Document.class);
        final Map<String, AdNetworkConfig> networks = new LinkedHashMap<>();
        if (document.networks != null) {
            for (JsonObject network : document.networks) {
                // The type is read before the entry is decoded, because it picks the class to
                // decode into; a missing or unrecognised type yields null and falls through to the
                // base class.
                final NetworkType type = gson.fromJson(network.get("type"), NetworkType.class);
                // For example, an entry with type "MLN" becomes an MlnConfig that keeps its url,
                // while DFP and FACEBOOK entries keep only id and type.
                final AdNetworkConfig config = gson.fromJson(network, type == NetworkType.MLN ? AdNetworkConfig.MlnConfig.class
                        : type == NetworkType.NATIVO ? AdNetworkConfig.NativoConfig.class : AdNetworkConfig.class);
                // A repeated id replaces the earlier config, but LinkedHashMap keeps the position
                // where the id first appeared.
                networks.put(config.getId(), config);
            }
        }
        final Map<String, Map<String, SlotConfiguration>> slots = new HashMap<>();
        if (document.slots != null) {
            for (Map.Entry<String, Map<String, Slot>> context : document.slots.entrySet()) {
                final Map<String, SlotConfiguration> contextSlots = new HashMap<>();
                for (Map.Entry<String, Slot> slot : context.getValue().entrySet()) {
                    final List<AdNetworkConfig> order = new ArrayList<>();
                    final Slot value = slot.getValue();
                    // A slot without networkOrder gets an empty order; an id listed twice is asked
                    // twice.
                    for (String id : value.networkOrder == null ? Collections.<String>emptyList() : value.networkOrder) {
                        // Unknown ids are dropped, so ["mln1", "x", "dfp1"] with no network "x"
                        // becomes [mln1, dfp1].
                        if (networks.containsKey(id)) {
                            order.add(networks.get(id));
                        } else {
                            Timber.w("Ad slot %s/%s names unknown network %s", context.getKey(), slot.getKey(), id);
                        }
                    }
                    // A slot without targeting gets an immutable empty map; otherwise the map Gson
                    // built is stored as it is.
                    contextSlots.put(slot.getKey(), new SlotConfiguration(order,
                            value.targeting == null ? Collections.<String, String>emptyMap() : value.targeting));
                }
                slots.put(context.getKey(), contextSlots);
            }
        }
        // Only the network map is wrapped; the slot maps stay plain HashMaps, reachable only
        // through getSlotConfiguration.
        return new AdConfiguration(Collections.unmodifiableMap(networks), slots);
    }

    public Map<String, AdNetworkConfig> getAdNetworks() {
        return adNetworks;
    }

    /**
     * A slot the configuration leaves out has no networks and no targeting.
     */
    public SlotConfiguration getSlotConfiguration(ContextId contextId, SlotId slotId) {
        // The keys are matched with exact case, so the JSON must use keys such as "CATEGORY" and
        // "NATIVE".
        final Map<String, SlotConfiguration> contextSlots = slots.get(contextId.name());
        final SlotConfiguration slot = contextSlots == null ? null : contextSlots.get(slotId.name());
        return slot == null ? SlotConfiguration.EMPTY : slot;
    }

    /**
     * Gson's target for the top level; networks stay raw JsonObjects so that parse can decode each
     * one once its type is known.
     */
    private static class Document {
        List<JsonObject> networks;
        Map<String, Map<String, Slot>> slots;
    }

    private static class Slot {
        List<String> networkOrder;
        Map<String, String> targeting;
    }
}
