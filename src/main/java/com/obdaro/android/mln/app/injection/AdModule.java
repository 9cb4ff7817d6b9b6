/*
 * Builds the app's advertising setup from remote settings and an ad configuration, then holds it
 * along with native ads that other code supplies later. The static create method picks an
 * AdConfiguration source, which is fetched over HTTP when an ad config host setting exists. For
 * each configuration it reads the fill option, footer backfill, DFP unit and template mapping, and
 * A9 settings, registers ad network factories and builds an AdManager. Those values are fixed once
 * constructed; only the app-open, front-page box and article-swipe native ads change, and each is
 * read back as an Optional that is absent until set.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.networks.AdManager;
import com.obdaro.android.mln.ads.networks.DfpAdNetwork;
import com.obdaro.android.mln.ads.networks.FacebookAdNetwork;
import com.obdaro.android.mln.ads.networks.MlnAdNetwork;
import com.obdaro.android.mln.ads.networks.nativo.NativoAdNetwork;
import com.obdaro.android.mln.app.data.ads.ANineConfig;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.OkHttpClient;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class AdModule {
    private final ANineConfig aNineConfig;
    /**
     * Set after construction through setAppOpenNativeAd and null until then, so the getter wraps
     * it in an Optional.
     */
    private AppOpenNativeAd appOpenNativeAd;

    private final AdNetworkFillOption adNetworkFillOption;
    /**
     * True only when the fill option is ADAGOGO_AND_BFILL and the ENABLE_FOOTER_BACKFILL setting
     * reads as true.
     */
    private final Boolean enableFooterBackFill;
    private final Optional<String> dfpAdUnitId;
    /**
     * Keyed by MlnAdType id; never null, because the constructor replaces null with an empty map.
     */
    private final Map<String, String> dfpCustomTemplateMap;

    /**
     * Like the swipe ad below, this is null until its setter runs, and its getter returns an
     * absent Optional in that case.
     */
    private NativeBoxAd frontPageBoxNativeAd;
    private ArticleSwipeNativeAd swipeNativeAd;

    private final String adTargettedUuidHash;
    private final AdConfiguration adConfiguration;
    private final AdManager adManager;
    private final AppAdvisor appAdvisor;

    /**
     * Emits one AdModule for each AdConfiguration the config source emits. Without an
     * AD_CONFIG_HOST setting the AdModule is built over an empty configuration (no networks).
     */
    public static Observable<AdModule> create(final String adTargettedUuidHash, final SharedPreferences preferences, final SettingRetriever settings, final Context context) {
        final Optional<String> adConfigHost = settings.getSettingForKey("AD_CONFIG_HOST");
        final Observable<AdConfiguration> adConfigurationObservable;
        if (adConfigHost.isPresent()) {
            // A client is built from the application's builder only when a host is configured, and
            // is passed to AdConfiguration.create together with the host and the app id.
            final OkHttpClient network = MobileLocalNews
                    .getInstance(context)
                    .buildHttpClient()
                    .build();
            adConfigurationObservable = AdConfiguration.create(network, adConfigHost.get(), MobileLocalNews.getAppId());
        } else {
            adConfigurationObservable = Observable.just(AdConfiguration.EMPTY);
        }
        // Settings are read inside map, so each emitted configuration gets freshly read settings,
        // a new AppAdvisor and a new AdManager.
        return adConfigurationObservable
                .map(new Func1<AdConfiguration, AdModule>() {
                    @Override
                    public AdModule call(final AdConfiguration adConfiguration) {
                        final AdNetworkFillOption fillOption = AdNetworkFillOption.getFillOption(preferences, settings);
                        // Example: with fill option ADAGOGO_AND_BFILL and no
                        // ENABLE_FOOTER_BACKFILL setting, or(false) gives false; any other fill
                        // option gives false without reading the setting at all.
                        final Boolean enableFooterBackFill = fillOption == AdNetworkFillOption.ADAGOGO_AND_BFILL
                                && settings.getSettingForKey("ENABLE_FOOTER_BACKFILL", RxDataUtils.STRING_AS_BOOLEAN)
                                .or(false);
                        // orNull turns an absent setting into null, and the constructor wraps it
                        // back into an Optional.
                        final String dfpAdUnitId = settings.getSettingForKey("DFP_AD_UNIT_ID").orNull();

                        final Gson gson = DataUtils.gson();
                        // Starts as an empty immutable map, so a missing
                        // DFP_CUSTOM_TEMPLATE_CONFIG setting leaves no template ids.
                        Map<String, String> dfpTemplateIds = ImmutableMap.of();
                        Optional<String> dfpCustomTemplateMapping = settings.getSettingForKey("DFP_CUSTOM_TEMPLATE_CONFIG");
                        if (dfpCustomTemplateMapping.isPresent()) {

                            // The anonymous TypeToken subclass keeps the generic Map<String,
                            // String> type so Gson can parse a JSON object into string pairs.
                            // Malformed JSON makes Gson throw, and the stream then ends with an
                            // error instead of an AdModule.
                            Type type = new TypeToken<Map<String, String>>() {
                            }.getType();
                            dfpTemplateIds = gson.fromJson(dfpCustomTemplateMapping.get(), type);
                        }

                        //configure a9
                        ANineConfig aNineConfig = ANineConfig.NULL_CONFIG;
                        // NULL_CONFIG stays in place when A9_CONFIG is absent, so
                        // isAmazonA9Enabled and getA9SlotUuid read from it then.
                        Optional<String> a9ConfigJsonString = settings.getSettingForKey("A9_CONFIG");
                        if (a9ConfigJsonString.isPresent()) {
                            aNineConfig = gson.fromJson(a9ConfigJsonString.get(), ANineConfig.class);
                            // AdRegistration is started only when the parsed config is enabled,
                            // has a non-empty platform id and has at least one slot. The parsed
                            // config is kept in every case, and isAmazonA9Enabled reads only its
                            // enabled flag.
                            if (aNineConfig.isEnabled() && !Strings.isNullOrEmpty(aNineConfig.getPlatformUuid()) && aNineConfig.getSlots().size() > 0) {
                                AdRegistration.getInstance(aNineConfig.getPlatformUuid(), context);
                                AdRegistration.useGeoLocation(true);
                                if ("1960".equals("1042")) {
                                    AdRegistration.enableLogging(true);
                                    AdRegistration.enableTesting(true);
                                }
                                Timber.d("Received slot mappings: %s", gson.toJson(aNineConfig.getSlots()));
                            } else {
                                Timber.d("A9 disabled or no adUnits configured");
                            }
                        } else {
                            Timber.d("Skipping A9 SDK start");
                        }

                        // One AppAdvisor is shared by the DFP factory and the module itself.
                        final AppAdvisor appAdvisor = AppAdvisor.create(context);
                        AdManager.Config adManagerConfig = new AdManager.Config();

                        // Factories are put straight into the map that the config returns, keyed
                        // by network type, before AdManager.create receives the config; only the
                        // DFP factory is built with the AppAdvisor.
                        Map<NetworkType, AdManager.NetworkFactory> adFactories = adManagerConfig.getFactories();

                        adFactories.put(NetworkType.MLN, new MlnAdNetwork.Factory());
                        adFactories.put(NetworkType.DFP, new DfpAdNetwork.Factory(appAdvisor));
                        adFactories.put(NetworkType.FACEBOOK, FacebookAdNetwork.FACTORY);
                        adFactories.put(NetworkType.NATIVO, NativoAdNetwork.FACTORY);
                        // The throw-on-error flag follows BuildConfig.TEST_MODE.
                        adManagerConfig.setThrowOnError(BuildConfig.TEST_MODE);

                        final AdManager adManager = AdManager.create(adConfiguration, adManagerConfig);

                        return new AdModule(
                                fillOption,
                                enableFooterBackFill,
                                dfpAdUnitId,
                                dfpTemplateIds,
                                aNineConfig,
                                adTargettedUuidHash,
                                adConfiguration,
                                adManager,
                                appAdvisor);
                    }
                });
    }

    /**
     * Private, so instances come only from create. A null fill option falls back to NONE and a
     * null template map to an empty one; the other arguments are stored as given.
     */
    private AdModule(
            final AdNetworkFillOption fillOption,
            final Boolean enableFooterBackFill,
            final String dfpAdUnitId,
            final Map<String, String> dfpCustomTemplateMap,
            final ANineConfig aNineConfig,
            final String adTargettedUuidHash,
            final AdConfiguration adConfiguration,
            final AdManager adManager,
            final AppAdvisor appAdvisor) {

        this.aNineConfig = aNineConfig;
        this.adTargettedUuidHash = adTargettedUuidHash;
        this.dfpCustomTemplateMap = dfpCustomTemplateMap == null ? ImmutableMap.<String, String>of() : dfpCustomTemplateMap;
        this.adNetworkFillOption = fillOption == null ? AdNetworkFillOption.NONE : fillOption;
        this.enableFooterBackFill = enableFooterBackFill;
        this.dfpAdUnitId = Optional.fromNullable(dfpAdUnitId);
        this.adConfiguration = adConfiguration;
        this.adManager = adManager;
        this.appAdvisor = appAdvisor;

    }

    public Optional<AppOpenNativeAd> getAppOpenNativeAd() {
        return Optional.fromNullable(appOpenNativeAd);
    }

    public void setAppOpenNativeAd(@Nullable AppOpenNativeAd appOpenNativeAd) {
        this.appOpenNativeAd = appOpenNativeAd;
    }

    public AdNetworkFillOption getAdNetworkFillOption() {
        return adNetworkFillOption;
    }

    /**
     * Returns the boxed value as stored; create always passes a non-null one, because the &&
     * expression yields a primitive boolean.
     */
    public Boolean isFooterBackFilled() {
        return enableFooterBackFill;
    }

    public Optional<String> getDfpAdUnit() {
        return dfpAdUnitId;
    }

    /**
     * Looks up by the ad type's id; absent when the mapping has no entry for it, for example when
     * the template setting is missing.
     */
    public Optional<String> getDfpCustomTemplateId(@NonNull final MlnAdType type) {
        return Optional.fromNullable(dfpCustomTemplateMap.get(type.getId()));
    }

    /**
     * Only MOBILE_OPEN uses a custom template, whether or not getDfpCustomTemplateId has an id for
     * it.
     */
    public boolean shouldUseCustomTemplate(@NonNull final MlnAdType adType) {
        return adType.equals(MlnAdType.MOBILE_OPEN);
    }

    public Optional<NativeBoxAd> getFrontPageBoxNativeAd() {
        return Optional.fromNullable(frontPageBoxNativeAd);
    }

    /**
     * Accepts null, which clears the stored ad so the getter returns absent.
     */
    public void setFrontPageBoxNativeAd(NativeBoxAd frontPageBoxNativeAd) {
        this.frontPageBoxNativeAd = frontPageBoxNativeAd;
    }

    public Optional<ArticleSwipeNativeAd> getArticleSwipeNativeAd() {
        return Optional.fromNullable(swipeNativeAd);
    }

    public void setArticleSwipeNativeAd(ArticleSwipeNativeAd articleSwipeNativeAd) {
        this.swipeNativeAd = articleSwipeNativeAd;
    }


    public boolean isAmazonA9Enabled() {
        return aNineConfig.isEnabled();
    }

    /**
     * Looked up by the ad type's id in the A9 slots, the same id used for the DFP template lookup.
     */
    public String getA9SlotUuid(MlnAdType adType) {
        return aNineConfig.getSlots().get(adType.getId());
    }

    public String getAdTargettedUuidHash() {
        return adTargettedUuidHash;
    }

    public AdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public AppAdvisor getAppAdvisor() {
        return appAdvisor;
    }
}
