package com.norvenia.photolab.utils;

import android.util.Log;

import com.norvenia.photolab.stubs.AdPreloadManagerStub;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Entry point of the ads. Ads are a service that is not rebuilt: the preload manager is a
 * stand-in and no ad is loaded or shown.
 */
public class AdHelper {

    private static final String TAG = UtilsCommon.getTag(AdHelper.class);

    public static volatile AdPreloadManagerStub preloadManager = new AdPreloadManagerStub();

    public static AdPreloadManagerStub getPreloadManager() {
        return preloadManager;
    }

    /** No ad network is set up, so no ad can be shown. */
    public static boolean isAdsEnabled() {
        return false;
    }

    public static void onPostCreate() {
        Log.d(TAG, "onPostCreate: ads disabled");
    }

    /** Starts over with a new preload manager, e.g. after the test-ads setting changed. */
    public static void reset() {
        preloadManager = new AdPreloadManagerStub();
    }

    public static void destroy() {
        preloadManager = new AdPreloadManagerStub();
    }
}
