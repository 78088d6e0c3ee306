package com.norvenia.photolab.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Loads the app's shared preferences file once on a background thread, so the first read on
 * the main thread does not wait for the disk.
 */
public class PrefsPreloader {

    private static volatile boolean sStarted;

    public static void preload(Context context) {
        if (sStarted) {
            return;
        }
        synchronized (PrefsPreloader.class) {
            if (sStarted) {
                return;
            }
            sStarted = true;
        }
        final Context appContext = context.getApplicationContext();
        Utils.BACKGROUND_EXECUTOR.execute(() ->
                // getAll() waits until the file is loaded into memory
                PreferenceManager.getDefaultSharedPreferences(appContext).getAll());
    }
}
