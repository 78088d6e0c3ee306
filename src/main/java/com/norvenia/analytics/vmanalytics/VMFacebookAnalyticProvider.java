/*
 * Sends an event's own params to the Facebook SDK as app events, flushing at once for important
 * ones. Events that arrive before the SDK is initialized are dropped rather than queued, and the
 * logger is created on the first event after that.
 */
package com.norvenia.analytics.vmanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

/**
 * Passes events to the Facebook SDK's app events, once the SDK has been initialized.
 */
public class VMFacebookAnalyticProvider implements IVMAnalyticProvider {
    public static final String TAG = "VMFacebookAnalyticProv";

    @SuppressLint("StaticFieldLeak")
    public static volatile VMFacebookAnalyticProvider instance;

    public final Context appContext;
    public volatile AppEventsLogger logger;

    public VMFacebookAnalyticProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Same single-instance pattern as FirebaseAnalyticsProvider: the first caller's context is
     * kept.
     */
    public static VMFacebookAnalyticProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (VMFacebookAnalyticProvider.class) {
                if (instance == null) {
                    instance = new VMFacebookAnalyticProvider(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void addEvent(VMEvent event, boolean isImportant) {
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        try {
            if (logger == null) {
                logger = AppEventsLogger.newLogger(appContext);
            }
            Bundle bundle = new Bundle();
            // Only event.params are sent; the event's common params are not.
            for (VMAnalyticManager.Param param : event.params) {
                bundle.putString(param.key, param.value);
            }
            // Spaces in the name become underscores; e.g. "photo saved" is logged as photo_saved.
            logger.logEvent(event.name.replace(' ', '_'), bundle);
            if (isImportant) {
                logger.flush();
            }
        } catch (Throwable e) {
            Log.w(TAG, "addEvent " + event.name, e);
        }
    }
}
