package com.obdaro.android.mln.application;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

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
            expiring = true;
            startActivity(AppLoadingActivity.newIntent(this, getIntent()));
            finish();
        }
    }

    protected boolean isExpiring() {
        return expiring;
    }
}
