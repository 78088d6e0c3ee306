/*
 * Turns a VMEvent into a Firebase Analytics event and hands exceptions to Crashlytics, trimming
 * names, param counts and values to Firebase's limits before logging. getInstance keeps one
 * provider per process, and every Firebase call is wrapped so that a failure is logged as a
 * warning instead of reaching the caller.
 */
package com.norvenia.analytics.vmanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
 * Passes events to Firebase Analytics and exceptions to Crashlytics.
 */
public class FirebaseAnalyticsProvider implements IFirebaseAnalyticsProvider {
    public static final String TAG = "FirebaseAnalyticsProv";
    // Firebase limits: names up to 40 characters, at most 25 params, values up to 100 characters.
    public static final int MAX_NAME_LENGTH = 40;
    public static final int MAX_PARAMS = 25;
    public static final int MAX_VALUE_LENGTH = 100;

    /**
     * Only the application context is held.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile FirebaseAnalyticsProvider instance;

    public final Context appContext;

    public FirebaseAnalyticsProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field: only the first caller's context is used, and
     * contexts passed later are ignored.
     */
    public static FirebaseAnalyticsProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalyticsProvider.class) {
                if (instance == null) {
                    instance = new FirebaseAnalyticsProvider(context);
                }
            }
        }
        return instance;
    }

    /**
     * Lower-cases, turns every character outside a-z, 0-9 and _ into _, prefixes e_ when the
     * result is empty or starts with a non-letter, then cuts it to 40 characters; e.g. "3D Photo!"
     * becomes "3d_photo_", then "e_3d_photo_".
     */
    public static String toFirebaseName(String name) {
        String result = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
        if (result.isEmpty() || !Character.isLetter(result.charAt(0))) {
            result = "e_" + result;
        }
        return result.length() > MAX_NAME_LENGTH ? result.substring(0, MAX_NAME_LENGTH) : result;
    }

    @Override
    public void addEvent(VMEvent event, boolean isImportant) {
        try {
            Bundle bundle = new Bundle();
            for (VMAnalyticManager.Param param : event.params) {
                // Counts distinct keys already in the bundle: two params that map to the same
                // Firebase name overwrite one another, the later value winning, and use up only
                // one slot.
                if (bundle.size() >= MAX_PARAMS) {
                    break;
                }
                String value = param.value;
                if (value != null && value.length() > MAX_VALUE_LENGTH) {
                    value = value.substring(0, MAX_VALUE_LENGTH);
                }
                bundle.putString(toFirebaseName(param.key), value);
            }
            FirebaseAnalytics.getInstance(appContext).logEvent(toFirebaseName(event.name), bundle);
        } catch (Throwable e) {
            Log.w(TAG, "addEvent " + event.name, e);
        }
    }

    @Override
    public void logException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Throwable e) {
            Log.w(TAG, "logException", e);
        }
    }
}
