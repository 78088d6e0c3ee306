package com.norvenia.photolab.utils;

import android.os.SystemClock;

/**
 * Lets one action through and refuses the ones that follow it too fast (double taps).
 */
public class UltrafastActionBlocker {

    public static final long DEFAULT_INTERVAL_MS = 500L;

    private final long intervalMs;
    private long lastActionTime = -1L;

    public UltrafastActionBlocker() {
        this(DEFAULT_INTERVAL_MS);
    }

    public UltrafastActionBlocker(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public boolean allowAction() {
        long now = SystemClock.elapsedRealtime();
        if (lastActionTime >= 0 && now - lastActionTime < intervalMs) {
            return false;
        }
        lastActionTime = now;
        return true;
    }
}
