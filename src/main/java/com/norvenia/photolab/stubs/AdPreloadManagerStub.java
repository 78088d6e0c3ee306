package com.norvenia.photolab.stubs;

import android.util.Log;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Stand-in for the ad preload manager (ads are a service that is not rebuilt): it preloads and
 * shows no ads; it only keeps count of the processing failures it is told about.
 */
public class AdPreloadManagerStub {

    private static final String TAG = UtilsCommon.getTag(AdPreloadManagerStub.class);

    private int processingFailedCount;

    /** A failed processing would drop the interstitial preloaded for it; none is preloaded. */
    public synchronized void onProcessingFailed() {
        processingFailedCount++;
        Log.d(TAG, "onProcessingFailed: " + processingFailedCount);
    }
}
