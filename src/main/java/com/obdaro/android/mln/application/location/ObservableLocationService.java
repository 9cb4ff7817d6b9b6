/*
 * Combines the GPS and network providers into one stream of the best fix seen so far, and offers a
 * time-bounded request for a single fix. getLocationUpdates merges both provider streams and folds
 * them with GET_BEST_LOCATION through scan, which applies calculateBestLocation's rules. It then
 * drops repeated results. getLocation caps that stream by time, stops at the first fix that passes
 * GOOD_ENOUGH_LOCATION, and emits the final item.
 */
package com.obdaro.android.mln.application.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.common.base.MoreObjects;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public class ObservableLocationService {

    /**
     * 120,000,000,000 ns is two minutes.
     */
    public static final long MIN_SIGNIFICANT_TIME_NANO = 120000000000L;

    /**
     * Accuracy threshold in metres. It is an absolute cutoff in GOOD_ENOUGH_LOCATION and a maximum
     * worsening in calculateBestLocation.
     */
    public static final int MIN_SIGNIFICANT_ACCURACY = 200;

    private static final Func2<Location, Location, Location> GET_BEST_LOCATION = new Func2<Location, Location, Location>() {
        @Override
        public Location call(Location lastLocation, Location currentLocation) {
            Location bestLocation;
            // firstNonNull throws if both are null; the streams from locate never emit a null fix.
            if (lastLocation == null || currentLocation == null) {
                bestLocation = MoreObjects.firstNonNull(lastLocation, currentLocation);
            } else {
                bestLocation = calculateBestLocation(lastLocation, currentLocation);
            }
            Timber.d("Best location was %s", bestLocation.equals(lastLocation) ? "last" : "current");
            return bestLocation;
        }
    };

    private static final Func1<Location, Boolean> GOOD_ENOUGH_LOCATION = new Func1<Location, Boolean>() {
        @Override
        public Boolean call(Location location) {
            // Both timestamps come from the elapsed-realtime clock, so the delta is immune to
            // wall-clock changes. Example: a fix 90 s old with accuracy 50.7 gives 90e9 < 120e9
            // and (int) 50 < 200, so it is good enough.
            long timeDelta = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            int accuracy = (int) location.getAccuracy();
            boolean goodEnough = Math.abs(timeDelta) < MIN_SIGNIFICANT_TIME_NANO
                    && accuracy < MIN_SIGNIFICANT_ACCURACY;
            Timber.d("good enough location = %b, time delta is %s ns, accuracy is %s: location > %s",
                    goodEnough, timeDelta,
                    accuracy, location);
            return goodEnough;
        }
    };

    private final LocationManager manager;

    public ObservableLocationService(Context context) {
        // The application context is used, so the service keeps no reference to the passed context
        // itself.
        this.manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Gets the cached last location from the passive provider
     *
     * @param context android activity context
     * @return last known location
     */
    @SuppressWarnings("ResourceType")
    public static Location getLastLocation(Context context) {
        // Unlike the constructor, this uses the passed context directly. The passive provider
        // returns whatever fix other location requests have cached, which can be null.
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * A sequence of the most accurate recently measured location changes.
     * Listeners run until unsubscribed.
     *
     * @return sequence of the most accurate recent locations
     */
    public Observable<Location> getLocationUpdates() {
        // A minimum time and distance of 0 request updates as often as each provider produces
        // them.
        Observable<Location> gps = LocationOnSubscribe.locate(manager, LocationManager.GPS_PROVIDER, 0, 0);
        Observable<Location> network = LocationOnSubscribe.locate(manager, LocationManager.NETWORK_PROVIDER, 0, 0);
        return Observable.merge(gps, network)
                .scan(GET_BEST_LOCATION)
                .distinctUntilChanged(); //distinguish based on equals
    }

    /**
     * take ends the window after the given time, and takeUntil passes the first good-enough fix
     * and then completes. last emits the final item, or fails with NoSuchElementException if
     * nothing was emitted, for example when both providers are disabled.
     */
    public Observable<Location> getLocation(int time, TimeUnit unit) {
        return getLocationUpdates()
                .take(time, unit)
                .takeUntil(GOOD_ENOUGH_LOCATION)
                .last();
    }

    /**
     * Example: the last fix is GPS, accuracy 30, and the current one is network, accuracy 20,
     * taken 10 s later. 10e9 is not over 120e9, and accuracyDelta is -10, which is more accurate,
     * so current wins. A newer same-provider fix at 300 against 30 gives a delta of 270, which is
     * over 200, so the last fix is kept.
     */
    private static Location calculateBestLocation(Location lastLocation, Location currentLocation) {
        long timeDelta = currentLocation.getElapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos();
        boolean isSignificantlyNewer = Math.abs(timeDelta) > MIN_SIGNIFICANT_TIME_NANO;
        boolean isNewer = timeDelta > 0;
        // The cast truncates toward zero, so differences under one metre count as 0, neither
        // better nor worse.
        int accuracyDelta = (int) (currentLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean isSignificantlyLessAccurate = accuracyDelta > MIN_SIGNIFICANT_ACCURACY;
        // accuracy is a radius, so a smaller value is more accurate
        boolean isMoreAccurate = accuracyDelta < 0;
        String lastProvider = lastLocation.getProvider();
        String currentProvider = currentLocation.getProvider();
        // Null-safe comparison: two fixes with null providers count as the same provider.
        boolean isFromSameProvider = lastProvider == null ?
                currentProvider == null :
                lastProvider.equals(currentProvider);
        Location bestLocation;
        if (isSignificantlyNewer) {
            bestLocation = isNewer ? currentLocation : lastLocation;
        } else if (isMoreAccurate) {
            bestLocation = currentLocation;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            bestLocation = currentLocation;
        } else {
            bestLocation = lastLocation;
        }
        return bestLocation;
    }
}
