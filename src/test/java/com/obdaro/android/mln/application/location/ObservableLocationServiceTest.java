/*
 * Checks how ObservableLocationService chooses among fixes from the GPS and network providers.
 * getLocationUpdates emits only a fix that beats the best one so far. getLocation completes with
 * the best fix when its timeout passes, or earlier once a fix is good enough. Every test waits for
 * the service's two listeners before simulating a fix, and getLocation finishing shows as the
 * listener count dropping to zero.
 */
package com.obdaro.android.mln.application.location;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Which device fix wins, and when a fix is good enough to stop looking. */
@RunWith(RobolectricTestRunner.class)
public class ObservableLocationServiceTest {
    private ShadowLocationManager locations;
    private ObservableLocationService service;

    @Before
    public void setUp() {
        // Both permissions are granted before the service is built, so it can register on both
        // providers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        service = new ObservableLocationService(RuntimeEnvironment.getApplication());
    }

    @Test
    public void updatesKeepTheBestFix() throws Exception {
        TestSubscriber<Location> best = new TestSubscriber<>();
        service.getLocationUpdates().subscribe(best);
        // A fix simulated before the subscription registers its listeners would reach none of
        // them.
        waitForListeners(2);
        Location gps = fix(LocationManager.GPS_PROVIDER, 50, 0);
        // The first fix has nothing to compare with, so it becomes the first value.
        send(gps, best, 1);
        // Less accurate and a second newer: the earlier fix stays best, so nothing new is emitted.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 300, 1000));
        // More accurate wins even from another provider.
        Location network = fix(LocationManager.NETWORK_PROVIDER, 20, 1100);
        // Compared with the 50 m GPS fix, not the refused 300 m one: 20 m is better, so this
        // becomes the second value.
        send(network, best, 2);
        // Over two minutes newer wins even when less accurate.
        Location later = fix(LocationManager.GPS_PROVIDER, 400, 150_000);
        send(later, best, 3);
        // The refused 300 m fix took no place in the list, so the first two values are the GPS fix
        // and the network fix in that order.
        assertEquals(gps, best.getOnNextEvents().get(0));
        assertEquals(network, best.getOnNextEvents().get(1));
        // Unsubscribing releases the service's listeners.
        best.unsubscribe();
    }

    @Test
    public void locateGivesTheBestAtTimeoutOrStopsAtAGoodEnoughFix() throws Exception {
        TestSubscriber<Location> timedOut = new TestSubscriber<>();
        // With a 300 ms limit and only the 900 m network fix arriving, that fix is still the best
        // when time runs out and is the single value.
        service.getLocation(300, TimeUnit.MILLISECONDS).subscribe(timedOut);
        waitForListeners(2);
        Location rough = fix(LocationManager.NETWORK_PROVIDER, 900, 0);
        locations.simulateLocation(rough);
        timedOut.awaitTerminalEvent(5, TimeUnit.SECONDS);
        timedOut.assertValue(rough);
        // The listeners go away once getLocation completes; the second request's wait for two
        // depends on starting from zero.
        waitForListeners(0);

        // The rough fix is now the last known one and comes first; the good GPS fix ends the wait.
        TestSubscriber<Location> located = new TestSubscriber<>();
        service.getLocation(10, TimeUnit.SECONDS).subscribe(located);
        waitForListeners(2);
        // 30 m from GPS ends the wait well before the 10 s limit; assertValue requires it to be
        // the only value.
        Location good = fix(LocationManager.GPS_PROVIDER, 30, 0);
        locations.simulateLocation(good);
        located.awaitTerminalEvent(5, TimeUnit.SECONDS);
        located.assertValue(good);
    }

    /**
     * Simulates the fix, polls up to five seconds for the subscriber's count-th value, then
     * asserts that this value is the fix just sent.
     */
    private void send(Location location, TestSubscriber<Location> subscriber, int count) throws InterruptedException {
        locations.simulateLocation(location);
        long end = System.currentTimeMillis() + 5000;
        while (subscriber.getOnNextEvents().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(location, subscriber.getOnNextEvents().get(count - 1));
    }

    /**
     * Polls every 10 ms, for up to five seconds, until the shadow holds exactly count listeners; a
     * count of zero checks that the service stopped listening.
     */
    private void waitForListeners(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (locations.getLocationUpdateListeners().size() != count) {
            assertTrue("no location listeners", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * ageOffsetMs is added to the current elapsed realtime, so a larger offset makes a newer fix:
     * 150 000 is 150 s newer than a fix made with 0. Every fix has the same position, so only
     * provider, accuracy and age differ.
     */
    private static Location fix(String provider, float accuracy, long ageOffsetMs) {
        Location location = new Location(provider);
        location.setLatitude(41.9);
        location.setLongitude(-87.6);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + TimeUnit.MILLISECONDS.toNanos(ageOffsetMs));
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
