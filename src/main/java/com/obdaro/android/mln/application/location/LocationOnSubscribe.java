/*
 * Turns one LocationManager provider into an RxJava Observable of fixes. For each subscription,
 * locate starts a background HandlerThread through Observable.using and runs call on that thread's
 * looper. When the subscription ends, the thread is quit. call rejects an unknown provider with an
 * error and completes at once for a disabled one. Otherwise it emits the last known fix and then
 * registers a listener whose removal is tied to unsubscription.
 */
package com.obdaro.android.mln.application.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Emits location updates on the thread that calls subscribe on the Observable
 */
public class LocationOnSubscribe implements Observable.OnSubscribe<Location> {

    private final LocationManager manager;
    private final String provider;
    private final int minTime;
    private final int minDistance;

    public static Observable<Location> locate(final LocationManager manager, final String provider, final int minTime, final int minDistance) {
        return Observable.using(new Func0<HandlerThread>() {
            @Override
            public HandlerThread call() {
                // A new thread is created for each subscription, so two subscribers to the
                // returned Observable get two threads and two listeners. The provider name is put
                // into the thread name.
                HandlerThread thread = new HandlerThread("Location-" + provider, Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                return thread;
            }
        }, new Func1<HandlerThread, Observable<? extends Location>>() {
            @Override
            public Observable<? extends Location> call(HandlerThread handlerThread) {
                // subscribeOn this looper makes call run on the handler thread.
                // requestLocationUpdates without an explicit Looper delivers callbacks on the
                // calling thread's looper, so every onLocationChanged arrives on this thread.
                return Observable.create(new LocationOnSubscribe(manager, provider, minTime, minDistance))
                        .subscribeOn(AndroidSchedulers.from(handlerThread.getLooper()));
            }
        }, new Action1<HandlerThread>() {
            @Override
            public void call(HandlerThread handlerThread) {
                // quitSafely lets messages that are already due finish before the looper stops.
                // Listener removal from the unsubscribe action can therefore still run.
                handlerThread.quitSafely();
            }
        });
    }

    private LocationOnSubscribe(LocationManager manager, String provider, int minTime, int minDistance) {
        this.manager = manager;
        this.provider = provider;
        this.minTime = minTime;
        this.minDistance = minDistance;
    }

    @Override
    public void call(final Subscriber<? super Location> subscriber) {
        // An unknown provider is a caller error, but a disabled one only completes the stream. A
        // merge with another provider's stream can then keep running.
        if (manager.getProvider(provider) == null) {
            subscriber.onError(new IllegalArgumentException("Unknown provider: " + provider));
            return;
        }
        if (!manager.isProviderEnabled(provider)) {
            Timber.d("Location provider %s is disabled.", provider);
            subscriber.onCompleted();
            return;
        }
        // The cached fix is read before any listener exists. It may be old or null.
        Location lastLocation = manager.getLastKnownLocation(provider);
        final LocationListener listener = new ObservableLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!subscriber.isUnsubscribed()) {
                    Timber.d("Sending %s", location);
                    subscriber.onNext(location);
                }
            }
        };
        // The removal action is attached before the listener is registered, so the listener is
        // removed whenever the subscriber unsubscribes.
        subscriber.add(Subscriptions.create(new Action0() {
            @Override
            public void call() {
                Timber.d("Stopped listening for update");
                manager.removeUpdates(listener);
            }
        }));
        // The cached fix goes out first, so a subscriber gets a value without waiting for a fresh
        // measurement.
        if (lastLocation != null) {
            Timber.d("Sending last known %s", lastLocation);
            subscriber.onNext(lastLocation);
        }
        // Emitting the last known fix can cause the downstream to unsubscribe, for example through
        // take(1). In that case no updates are requested.
        if (!subscriber.isUnsubscribed()) {
            Timber.d("Starting to listen for location on provider %s", provider);
            manager.requestLocationUpdates(provider, minTime, minDistance, listener);
        }

    }

    /**
     * Only logs provider status changes; each concrete listener supplies onLocationChanged.
     */
    private static abstract class ObservableLocationListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Timber.d("Provider %s changed status to %d", provider, status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Timber.d("Provider enabled: %s", provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Timber.d("PRovider disabled: %s", provider);
        }
    }
}
