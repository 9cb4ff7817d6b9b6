/*
 * An immutable snapshot that can only be made through Builder, since the constructor is private.
 * Fields left unset stay 0, which means an unknown duration and position 0.
 */
package com.obdaro.android.mln.video;

/**
 * A player's duration and position at one moment, in milliseconds (duration 0 or less: unknown).
 */
public class ProgressInfo {
    private final int durationMs;
    private final int positionMs;

    private ProgressInfo(int durationMs, int positionMs) {
        this.durationMs = durationMs;
        this.positionMs = positionMs;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getPositionMs() {
        return positionMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Both fields start at 0. build() can be called repeatedly, and each call gives a new,
         * independent snapshot.
         */
        private int durationMs;
        private int positionMs;

        public Builder withDurationMs(int durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder withPositionMs(int positionMs) {
            this.positionMs = positionMs;
            return this;
        }

        public ProgressInfo build() {
            return new ProgressInfo(durationMs, positionMs);
        }
    }
}
