/*
 * Checks which radar provider RadarProviderLoader puts on the weather module for a given
 * WEATHER_PROVIDER_CONFIG setting. load blocks for the loader's single result, applies it, then
 * reads the provider back from the module. setting() fakes a settings source that answers only
 * that key. Cases: the sample app's real settings give BARONS with keys and product layers; a WSI
 * name, a wrong-case name, malformed text or no setting give WSI; BARONS without both keys, or
 * with a key the server does not know, fails and leaves no provider.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.impl.OkContentSource;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.functions.Func1;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The radar provider that WEATHER_PROVIDER_CONFIG names, as loading applies it to the weather module. */
@RunWith(RobolectricTestRunner.class)
public class RadarProviderLoaderTest {
    private StubServer server;
    private OkNetwork network;
    private WeatherModule module;

    @Before
    public void setUp() {
        server = SampleApp.startServer();
        network = SampleApp.network();
        module = SampleApp.weatherModule(network);
    }

    @After
    public void tearDown() {
        SampleApp.stopServer(server);
    }

    @Test
    public void sampleAppGetsBaronsWithItsProductLayers() {
        // The sample app's settings come from a ContentWarden built for app "100" over the stub
        // server.
        ContentWarden warden = ContentWarden.createForApp(new OkContentSource(network, false), "100").toBlocking().single();
        RadarProvider.Barons barons = (RadarProvider.Barons) load(warden);
        assertEquals("sample-key", barons.getAccessKey());
        assertEquals("sample-secret", barons.getSecretKey());
        // The second primary product layer must carry the label "Precipitation forecast", and
        // there are three secondary layers.
        assertEquals("Precipitation forecast", barons.getProductConfig().getPrimary().get(1).label);
        assertEquals(3, barons.getProductConfig().getSecondary().size());
    }

    @Test
    public void wsiWhenNamedMissingOrMalformed() {
        assertTrue(load(setting("{\"provider\":\"WSI\"}")) instanceof RadarProvider.Wsi);
        // The provider name is matched by case, so lowercase "baron" falls back to WSI.
        assertTrue(load(setting("{\"provider\":\"baron\"}")) instanceof RadarProvider.Wsi);
        // Text that does not parse as JSON also falls back to WSI rather than failing.
        assertTrue(load(setting("{provider: BARON")) instanceof RadarProvider.Wsi);
        assertTrue(load(setting(null)) instanceof RadarProvider.Wsi);
    }

    @Test
    public void baronsWithoutKeysFailsAndUnknownKeyErrors() {
        try {
            // A BARON config without a secret key fails with IllegalStateException.
            load(setting("{\"provider\":\"BARON\",\"providerData\":{\"accessKey\":\"k\"}}"));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // An access key the server does not accept fails with some RuntimeException.
            load(setting("{\"provider\":\"BARON\",\"providerData\":{\"accessKey\":\"nobody\",\"secretKey\":\"s\"}}"));
            fail();
        } catch (RuntimeException expected) {
        }
        // Neither failure may leave a provider behind on the module.
        assertEquals(null, module.getRadarProvider());
    }

    private RadarProvider load(SettingRetriever settings) {
        // toBlocking().single() rethrows the loader's error, which the test above catches; on
        // success the emitted result is applied with a null argument.
        RadarProviderLoader.loadProvider(network, settings, module).toBlocking().single().apply(null);
        return module.getRadarProvider();
    }

    private static SettingRetriever setting(final String config) {
        return new SettingRetriever() {
            @Override
            public Optional<String> getSettingForKey(String key) {
                // Other keys and a null config both give an absent Optional, as does a setting
                // that is missing.
                return Optional.fromNullable("WEATHER_PROVIDER_CONFIG".equals(key) ? config : null);
            }

            @Override
            public <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper) {
                // The mapper runs only when the setting is present.
                return getSettingForKey(key).transform(mapper::call);
            }
        };
    }
}
