/*
 * Runs the app's load as three RxJava stages joined by concat, so each starts only after the
 * previous one has finished and its results were applied. The stages are: the content; then the
 * ad, weather, push and location modules in parallel; then the native ad requests. Every
 * LoadingResult's action runs on the main thread and writes into MobileLocalNews, and later stages
 * read what earlier ones wrote. Any error stops the load and shows the retry button, which starts
 * over from unload; completion marks the app loaded and starts the next screen.
 */
package com.obdaro.android.mln.application.loading;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.OkContentSource;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.service.WeatherService;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The launcher. Loads the stored app id's content, then the modules built on it (ads, weather,
 * push, the device location), then the native ads, applying every LoadingResult on the main
 * thread; then starts the forwarded intent or the front page. A failed load offers a retry.
 */
public class AppLoadingActivity extends AppCompatActivity {
    private static final String EXTRA_NEXT = "AppLoadingActivity.EXTRA_NEXT";
    private static final int LOCATION_TIMEOUT_S = 2;

    /**
     * Static so other code can time against the latest load through getElapsedMs; it stays -1
     * until the first load.
     */
    private static volatile long loadStartMs = -1;

    private Subscription subscription;
    private View progress;
    private TextView message;
    private View retry;

    /** Milliseconds since the latest load started; negative when none has. */
    public static long getElapsedMs() {
        long start = loadStartMs;
        // A load started at elapsedRealtime 5000 gives 1200 at 6200. elapsedRealtime keeps
        // counting through deep sleep and wall-clock changes.
        return start < 0 ? -1 : SystemClock.elapsedRealtime() - start;
    }

    /** @param next started when loading is done; null for the front page */
    public static Intent newIntent(Context context, @Nullable Intent next) {
        // A null next is stored as a null extra, which onLoadingComplete reads back as no next
        // screen.
        return new Intent(context, AppLoadingActivity.class).putExtra(EXTRA_NEXT, next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_loading);
        progress = findViewById(R.id.loading_progress);
        message = findViewById(R.id.loading_message);
        retry = findViewById(R.id.loading_retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops later results from being applied to a destroyed screen.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    private void load() {
        loadStartMs = SystemClock.elapsedRealtime();
        // Cleared first so isLoaded stays false throughout, and a retry does not mix results of
        // the failed load into the new one.
        MobileLocalNews.unload();
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        message.setText(R.string.loading_message);
        final Context context = getApplicationContext();
        // Replaced on retry; the earlier subscription already ended with the error. Only the first
        // stage is built eagerly. defer builds the later stages at subscription time, after the
        // earlier stage's results were applied, because they read MobileLocalNews.
        subscription = Observable.concat(
                applied(loadContent(context)),
                applied(Observable.defer(() -> loadModules(context))),
                applied(Observable.defer(() -> loadNativeAds(context))))
                .subscribe(Actions.empty(), this::onLoadingFailed, this::onLoadingComplete);
    }

    private Observable<LoadingResult> applied(Observable<LoadingResult> results) {
        // Results move to the main thread before apply. concat waits for this stream to complete,
        // and that happens only after the last apply.
        return results.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> result.apply(this));
    }

    private static Observable<LoadingResult> loadContent(Context context) {
        // Captured when the stage is built, so each LoadingResult gets the elapsed time at which
        // its stage began.
        final long start = getElapsedMs();
        boolean showHidden = AdvancedSettingsFragment.shouldShowHiddenContent(MobileLocalNews.getSharedPreferences(context));
        // Fetched on the io scheduler for the stored app id; showHidden comes from the advanced
        // settings.
        return ContentWarden.createForApp(new OkContentSource(MobileLocalNews.getNetworkService(), showHidden), MobileLocalNews.getAppId())
                .subscribeOn(Schedulers.io())
                .map(warden -> new LoadingResult("ContentWarden", start, activity -> MobileLocalNews.setContent(warden)));
    }

    /** Runs once the content is applied: everything here reads its settings or categories. */
    private static Observable<LoadingResult> loadModules(final Context context) {
        final long start = getElapsedMs();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final List<Category> categories = MobileLocalNews.getContentRetriever().getCategories();
        final OkNetwork network = MobileLocalNews.getNetworkService();
        // Built synchronously from the categories. The weather module is told whether push is
        // supported, and the push result carries this same instance.
        final PushModule pushModule = PushModule.create(categories);

        // The user id hash is computed on the io scheduler before the ad module is created from
        // it.
        Observable<LoadingResult> ads = Observable.fromCallable(() -> UserID.getUuidHash(context, true))
                .subscribeOn(Schedulers.io())
                .flatMap(uuidHash -> AdModule.create(uuidHash, prefs, settings, context))
                .map(module -> new LoadingResult("AdModule", start, activity -> MobileLocalNews.setAdModule(module)));

        // The weather module's own result is emitted first and any radar provider results after
        // it, so the module is applied before them.
        Observable<LoadingResult> weather = WeatherModule.create(
                new WeatherChannelDiscovery(network),
                new WeatherService(network),
                new UserChannelStore(prefs, "weather"),
                new CurrentWeatherState(Locale.getDefault()),
                pushModule.doesAppSupportPush(),
                hasSubcategoryOfType(categories, SubcategoryType.WEATHER))
                .subscribeOn(Schedulers.io())
                .flatMap(module -> Observable.just(new LoadingResult("WeatherModule", start, activity -> MobileLocalNews.setWeatherModule(module)))
                        .concatWith(RadarProviderLoader.loadProvider(network, settings, module)));

        Observable<LoadingResult> push = Observable.just(new LoadingResult("PushModule", start, activity -> MobileLocalNews.setPushModule(pushModule)));

        // All four run in parallel and their results arrive in any order; the first error fails
        // the whole load.
        return Observable.merge(ads, weather, push, detectLocation(context));
    }

    private static Observable<LoadingResult> detectLocation(final Context context) {
        final long start = getElapsedMs();
        return detectDeviceLocation(context)
                .map(detected -> new LoadingResult("Location", start, activity -> MobileLocalNews.setDetectedLocation(detected)));
    }

    /**
     * The best fix within a short time, else the last known one; none (null) without the permission.
     * Also run when the permission is granted later (MLNBaseActivity).
     */
    public static Observable<Location> detectDeviceLocation(final Context context) {
        Observable<Location> location;
        // Without the coarse permission a single null is emitted at once, so the location result
        // still arrives.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Any error of the timed request, which waits LOCATION_TIMEOUT_S seconds, falls back
            // to the last known location, which may be null.
            location = new ObservableLocationService(context).getLocation(LOCATION_TIMEOUT_S, TimeUnit.SECONDS)
                    .onErrorReturn(error -> ObservableLocationService.getLastLocation(context));
        } else {
            location = Observable.just(null);
        }
        return location;
    }

    /** Runs once the ad module and the location are applied. */
    private static Observable<LoadingResult> loadNativeAds(Context context) {
        // With fill option NONE the stage completes empty and no native ad is requested.
        if (MobileLocalNews.getAdModule().getAdNetworkFillOption() == AdNetworkFillOption.NONE) {
            return Observable.empty();
        }
        // May be null; the modules stage set it.
        Location location = MobileLocalNews.getDetectedLocation();
        return Observable.merge(
                NativeAdRequestLoader.create(context, location, MlnAdType.MOBILE_OPEN),
                NativeAdRequestLoader.create(context, location, MlnAdType.MOBILE_FRONT_BOX));
    }

    private static boolean hasSubcategoryOfType(List<Category> categories, SubcategoryType type) {
        // Returns true at the first match; no categories or no subcategories give false.
        for (Category category : categories) {
            for (Subcategory subcategory : category.getSubcategories()) {
                if (subcategory.getSubcategoryType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onLoadingFailed(Throwable error) {
        // The retry button is shown, and the app stays unloaded until a retry succeeds.
        Timber.w(error, "Loading app %s failed", MobileLocalNews.getAppId());
        progress.setVisibility(View.GONE);
        message.setText(R.string.loading_failed);
        retry.setVisibility(View.VISIBLE);
    }

    private void onLoadingComplete() {
        Timber.d("App %s loaded in %d ms", MobileLocalNews.getAppId(), getElapsedMs());
        // Set only after every stage's results were applied, so the screens started next see a
        // complete state.
        MobileLocalNews.setLoaded();
        // The screen MLNBaseActivity forwarded, or the front page when none was given.
        Intent next = getIntent().getParcelableExtra(EXTRA_NEXT);
        startActivity(next != null ? next : HomeScreenActivity.newIntent(this));
        // Finishing keeps back navigation from returning to the loader.
        finish();
    }
}
