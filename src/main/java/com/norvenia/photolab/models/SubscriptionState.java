package com.norvenia.photolab.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last known state of the user's subscription, as stored by the billing flow. With nothing
 * stored the user has no subscription: every value is null and there is no trial.
 */
public final class SubscriptionState {

    public static final String PREFS_NAME = "subscription_state";
    public static final String KEY_SKU = "sku";
    public static final String KEY_STATE = "state";
    public static final String KEY_TRIAL = "trial";
    public static final String KEY_REASON = "reason";

    private SubscriptionState() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getSku(Context context) {
        return getPrefs(context).getString(KEY_SKU, null);
    }

    public static String getState(Context context) {
        return getPrefs(context).getString(KEY_STATE, null);
    }

    public static boolean isTrial(Context context) {
        return getPrefs(context).getBoolean(KEY_TRIAL, false);
    }

    public static String getReason(Context context) {
        return getPrefs(context).getString(KEY_REASON, null);
    }
}
