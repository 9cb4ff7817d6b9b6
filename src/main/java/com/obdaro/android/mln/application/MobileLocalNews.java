/*
 * Process-wide holder of the app's shared services and of the current load's results. onCreate
 * builds the single OkNetwork client, which Picasso also uses, and sets the instance that getAppId
 * needs. Loading then fills the volatile module fields through the setters and calls setLoaded
 * last. unload clears them before a new load, so readers check isLoaded before trusting the
 * getters.
 */
package com.obdaro.android.mln.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

/**
 * The application. Holds what loading (AppLoadingActivity) produced for one app id: content,
 * settings and the modules. Screens read them through the static accessors once isLoaded().
 */
public class MobileLocalNews extends Application {
    private static final String PREF_APP_ID = "app_id";

    /** Tells the time in epoch milliseconds. */
    public interface Clock {
        long timestamp();
    }

    /**
     * Set in onCreate; getAppId reads preferences through it, so getAppId must not run before the
     * Application is created.
     */
    private static MobileLocalNews instance;
    private static final Clock CLOCK = System::currentTimeMillis;
    /**
     * An unbounded cached pool, wrapped so that submitted tasks return Guava ListenableFutures.
     */
    private static final ListeningExecutorService EXECUTOR =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

    /**
     * Volatile so a write made while applying a load result is seen by readers on other threads.
     */
    private static volatile boolean loaded;
    private static volatile ContentWarden content;
    private static volatile AdModule adModule;
    private static volatile PushModule pushModule;
    private static volatile WeatherModule weatherModule;
    @Nullable
    private static volatile Location detectedLocation;
    /**
     * Set once in onCreate and not cleared by unload; it lasts as long as the process.
     */
    private static OkNetwork networkService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Checking treeCount keeps a repeated onCreate from planting a second tree, which would
        // log every line twice.
        if (BuildConfig.DEBUG && Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        networkService = new OkNetwork(buildHttpClient().build());
        try {
            // Images go through the app's client too, so the server override reaches them.
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .downloader(new OkHttp3Downloader(networkService.getClient())).build());
        } catch (IllegalStateException alreadySet) {
            // One per process: a second Application in the same process keeps the first.
        }
        MLNSession.getExistingInstance(this);
    }

    public static MobileLocalNews getInstance(Context context) {
        // Works from any Context because it goes through the application context.
        return (MobileLocalNews) context.getApplicationContext();
    }

    /** Every client the app builds goes through the server override (system property mln.server). */
    public OkHttpClient.Builder buildHttpClient() {
        // Connects within 15 s and reads within 30 s; callers may change the builder further
        // before building it.
        return OkNetwork.applyServerOverride(new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS));
    }

    /** Stored; the next load (AppLoadingActivity) uses it. */
    public void setAppId(String appId) {
        // apply writes asynchronously, yet getAppId sees the new value at once through the same
        // preferences instance.
        getSharedPreferences(this).edit().putString(PREF_APP_ID, appId).apply();
    }

    public static String getAppId() {
        // Falls back to the default_app_id resource while no app id is stored.
        return getSharedPreferences(instance).getString(PREF_APP_ID, instance.getString(R.string.default_app_id));
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static OkNetwork getNetworkService() {
        return networkService;
    }

    public static Clock getClock() {
        return CLOCK;
    }

    public static ListeningExecutorService getExecutorService() {
        return EXECUTOR;
    }

    /** True once every loading result of the current load has been applied. */
    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded() {
        loaded = true;
    }

    /** Drops what the last load produced, before the next load. */
    public static void unload() {
        // networkService and the stored app id survive; everything a load produces is dropped,
        // including the detected location.
        loaded = false;
        content = null;
        adModule = null;
        pushModule = null;
        weatherModule = null;
        detectedLocation = null;
    }

    public static void setContent(ContentWarden warden) {
        content = warden;
    }

    public static SettingRetriever getSettingRetriever() {
        // Both retrievers are the same ContentWarden, and both are null until a load's content is
        // applied.
        return content;
    }

    public static ContentRetriever getContentRetriever() {
        return content;
    }

    public static AdModule getAdModule() {
        return adModule;
    }

    public static void setAdModule(AdModule module) {
        adModule = module;
    }

    public static PushModule getPushModule() {
        return pushModule;
    }

    public static void setPushModule(PushModule module) {
        pushModule = module;
    }

    public static WeatherModule getWeatherModule() {
        return weatherModule;
    }

    public static void setWeatherModule(WeatherModule module) {
        weatherModule = module;
    }

    @Nullable
    public static Location getDetectedLocation() {
        return detectedLocation;
    }

    public static void setDetectedLocation(@Nullable Location location) {
        detectedLocation = location;
    }
}
