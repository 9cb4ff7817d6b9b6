/*
 * Carries one loader's outcome back to AppLoadingActivity: a name used for logging and toString,
 * the elapsed-time mark at which the loader started, and an optional Applier that the activity
 * runs through apply.
 */
package com.obdaro.android.mln.application.loading;

import android.support.annotation.Nullable;

import timber.log.Timber;

/**
 * What one loader produced. AppLoadingActivity applies every result on the main thread; a result
 * without an Applier only reports that its loader is done.
 */
public class LoadingResult {

    public interface Applier {
        void applyLoadingResult(AppLoadingActivity loadingActivity);
    }

    private final String name;
    private final long startMs;
    @Nullable
    private final Applier applier;

    /**
     * @param startMs AppLoadingActivity.getElapsedMs() when the loader started
     */
    public LoadingResult(String name, long startMs, @Nullable Applier applier) {
        this.name = name;
        this.startMs = startMs;
        this.applier = applier;
    }

    public LoadingResult(String name, long startMs) {
        this(name, startMs, null);
    }

    void apply(AppLoadingActivity activity) {
        // The logged duration is the activity's current elapsed time minus startMs, so both must
        // come from the same getElapsedMs clock; for example, a loader started at 120 and applied
        // at 450 logs 330 ms.
        Timber.d("%s done in %d ms", name, AppLoadingActivity.getElapsedMs() - startMs);
        if (applier != null) {
            applier.applyLoadingResult(activity);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
