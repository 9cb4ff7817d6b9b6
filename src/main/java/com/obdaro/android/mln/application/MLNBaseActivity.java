/*
 * Keeps every screen from running without the app's loaded state. onCreate checks
 * MobileLocalNews.isLoaded and, if it is false, marks the screen expiring and hands off to
 * loading. Whenever a permission request ends with the coarse location permission granted, the
 * detected location is also refreshed.
 */
package com.obdaro.android.mln.application;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import java.util.Arrays;

import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

/**
 * Base of the app's screens. When the app is not loaded (for example the process was restarted
 * under a screen), the screen finishes in onCreate and loading restarts with its intent, which is
 * started again once loading is done. Subclasses skip their setup while isExpiring().
 */
public class MLNBaseActivity extends AppCompatActivity {
    private boolean expiring;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Saved fragments are not restored without the app's state: they would read it.
        super.onCreate(MobileLocalNews.isLoaded() ? savedInstanceState : null);
        if (!MobileLocalNews.isLoaded()) {
            Timber.d("%s started before the app was loaded, loading first", getClass().getSimpleName());
            // Set before finish, so subclass code running after super.onCreate can check
            // isExpiring and stop.
            expiring = true;
            startActivity(AppLoadingActivity.newIntent(this, getIntent()));
            finish();
        }
    }

    protected boolean isExpiring() {
        return expiring;
    }

    /**
     * A location permission granted (the front page's question, the general settings' switch):
     * the location is detected as loading does, so the rest of this run uses it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fires when COARSE was among the requested permissions and is granted now, whatever the
        // request code; FINE alone does not trigger it. The UserPopups request asks for both, so
        // it qualifies.
        if (Arrays.asList(permissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The location is stored on the main thread; a failed detection is logged and leaves
            // the earlier value in place.
            AppLoadingActivity.detectDeviceLocation(getApplicationContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(MobileLocalNews::setDetectedLocation, error -> Timber.w(error, "Location not detected"));
        }
    }
}
