/*
 * Tests AdManager's native waterfall and the fill option rules without a server. configuration()
 * parses CONFIG from a client whose interceptor returns it for every request. manager() pairs that
 * configuration with factories for MLN and DFP only; the MLN factory's networks record which
 * network was asked and with what targeting, and only "full" returns an ad. The fill option test
 * drives getFillOption with a map-backed settings retriever and real preferences.
 */
package com.obdaro.android.mln.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.AdNetworkConfig;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.ads.networks.AdManager;
import com.obdaro.android.mln.ads.networks.AdNetwork;
import com.obdaro.android.mln.ads.networks.AdRequest;
import com.obdaro.android.mln.ads.networks.AdTargeting;
import com.obdaro.android.mln.app.data.ads.NativeAd;
import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.functions.Func1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** The rules the ad code rests on: AdManager's native waterfall and the fill option. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    // "wide" is no native network, "mute" supports nothing, "fb" has no factory below.
    private static final String CONFIG = "{networks: [{id: 'mute', type: 'MLN'}, {id: 'empty', type: 'MLN'},"
            + " {id: 'full', type: 'MLN'}, {id: 'fb', type: 'FACEBOOK'}, {id: 'wide', type: 'DFP'}],"
            + " slots: {FRONT_PAGE: {NATIVE: {networkOrder: ['fb', 'mute', 'empty', 'full'], targeting: {pos: 'box'}}},"
            + " APP_OPEN: {NATIVE: {networkOrder: ['empty']}}, ARTICLE: {NATIVE: {networkOrder: ['wide']}}}}";

    /**
     * The fields are rebuilt for every test, so asked and targetings start empty each time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The ids of the networks that received a request, in request order.
     */
    private final List<String> asked = new ArrayList<>();
    private final List<AdTargeting> targetings = new ArrayList<>();
    private final NativeAd boxAd = new NativeBoxAd("1", Uri.parse("https://ads.test/box.png"), null);

    /**
     * Used for every MLN network; the id of the configuration decides how each one behaves.
     */
    private final AdManager.NetworkFactory factory = new AdManager.NetworkFactory() {
        @Override
        public AdNetwork createNetwork(final AdNetworkConfig config) {
            return new AdNetwork.Native() {
                @Override
                public boolean supports(ContextId contextId, SlotId slotId) {
                    // "mute" turns down every context and slot, so the waterfall must skip it
                    // without asking it.
                    return !config.getId().equals("mute");
                }

                @Override
                public AdRequest.Native createNativeRequest(ContextId contextId) {
                    return (context, targeting) -> {
                        asked.add(config.getId());
                        targetings.add(targeting);
                        // "empty" and every other MLN network answer null, meaning no fill, which
                        // sends the waterfall on to the next network.
                        return config.getId().equals("full") ? boxAd : null;
                    };
                }
            };
        }
    };

    private static AdConfiguration configuration() {
        // Answers every request with 200 and CONFIG without touching the network, whatever the
        // URL.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), CONFIG)).build()).build();
        // Blocks until the configuration is parsed; single() throws unless exactly one
        // configuration is emitted.
        return AdConfiguration.create(client, "ads.test", "1").toBlocking().single();
    }

    private AdManager manager(boolean throwOnError) {
        Map<NetworkType, AdManager.NetworkFactory> factories = new HashMap<>();
        factories.put(NetworkType.MLN, factory);
        // A lambda network that supports everything but is not an AdNetwork.Native, which is what
        // the ARTICLE case below needs. FACEBOOK gets no factory.
        factories.put(NetworkType.DFP, (AdManager.NetworkFactory) config -> (contextId, slotId) -> true);
        // With throwOnError false, a configured network without a factory is left out; with true,
        // creation throws.
        return AdManager.create(configuration(), new AdManager.Config(factories, throwOnError));
    }

    private static AdTargeting targeting() {
        return new AdTargeting("Front Page", "Front Page", null, ImmutableMap.of("k", "v"));
    }

    @Test
    public void nativeWaterfallFollowsSlotOrderSkippingUnsupportedAndMissingNetworks() {
        // FRONT_PAGE's order is fb, mute, empty, full. fb has no network and mute supports
        // nothing, so empty is asked and answers null, then full answers the box ad.
        NativeAd ad = manager(false).createNativeRequester(ContextId.FRONT_PAGE, targeting()).request(context);
        assertSame(boxAd, ad);
        // Neither fb nor mute was asked, and the waterfall stopped at full.
        assertEquals(Arrays.asList("empty", "full"), asked);
        // The request's targeting carries the caller's k=v merged with the slot's pos=box.
        assertEquals(ImmutableMap.of("k", "v", "pos", "box"), targetings.get(0).getKeyValues());
    }

    @Test
    public void nativeWaterfallErrors() {
        try {
            // APP_OPEN lists only "empty", which answers null, so the requester throws when it
            // runs out of networks.
            manager(false).createNativeRequester(ContextId.APP_OPEN, targeting()).request(context);
            fail("no network filled");
        } catch (NoSuchElementException expected) {
        }
        try {
            // ARTICLE lists the DFP lambda, which is not native, so the failure comes when the
            // requester is created, before any request.
            manager(false).createNativeRequester(ContextId.ARTICLE, targeting());
            fail("a network of the wrong kind always throws");
        } catch (IllegalStateException expected) {
        }
        try {
            // fb is configured with no factory, so construction itself throws.
            manager(true);
            fail("a network without a factory throws with throwOnError");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void fillOptionRules() {
        SharedPreferences prefs = context.getSharedPreferences("ads", Context.MODE_PRIVATE);
        // Empty at first, so the first check sees neither a setting nor a preference.
        final Map<String, String> settings = new HashMap<>();
        SettingRetriever retriever = new SettingRetriever() {
            @Override
            public Optional<String> getSettingForKey(String key) {
                return Optional.fromNullable(settings.get(key));
            }

            @Override
            public <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper) {
                return getSettingForKey(key).transform(mapper::call);
            }
        };
        // With no setting and no preference, the default is ADAGOGO_AND_BFILL.
        assertEquals(AdNetworkFillOption.ADAGOGO_AND_BFILL, AdNetworkFillOption.getFillOption(prefs, retriever));
        // A lower-case setting still selects ADAGOGO, so the setting is matched without regard to
        // case.
        settings.put("AD_NETWORK_FILL_OPTION", "adagogo");
        assertEquals(AdNetworkFillOption.ADAGOGO, AdNetworkFillOption.getFillOption(prefs, retriever));
        // A stored preference overrides the setting.
        prefs.edit().putString(AdNetworkFillOption.PREF_FILL_OPTION, "NONE").commit();
        assertEquals(AdNetworkFillOption.NONE, AdNetworkFillOption.getFillOption(prefs, retriever));
        assertFalse(AdNetworkFillOption.NONE.enableArticleListAds());
        prefs.edit().putString(AdNetworkFillOption.PREF_FILL_OPTION, "bogus").commit();
        // A preference naming no option is ignored, and the option comes from the setting again.
        assertEquals(AdNetworkFillOption.ADAGOGO, AdNetworkFillOption.getFillOption(prefs, retriever));
    }
}
