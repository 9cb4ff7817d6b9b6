/*
 * Checks that the use-device-location preference counts only once a device location has been
 * detected.
 */
package com.obdaro.android.mln.application;

import android.content.SharedPreferences;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /** Web pages read the detected location whenever this is true, so it needs one. */
    @Test
    public void theDeviceLocationIsUsedWhenChosenAndDetected() {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication());
        MobileLocalNews.setDetectedLocation(null);
        // commit writes at once, so the next read sees the preference.
        prefs.edit().putBoolean(Persistence.KEY_USE_DEVICE_LOCATION, true).commit();
        // The preference is on but no location has been detected, so the answer is still false.
        assertFalse(Persistence.shouldUseDeviceLocation(prefs));

        MobileLocalNews.setDetectedLocation(new Location("gps"));
        assertTrue(Persistence.shouldUseDeviceLocation(prefs));
        // The detected location is static app state, so it is cleared so that later tests do not
        // see it.
        MobileLocalNews.setDetectedLocation(null);
    }
}
