package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Runs while the app is in use so that the end of the app's task is seen: when the user removes
 * the task, the analytics session is closed and flushed. AnalyticsWrapper stops it once the app
 * has been in the background long enough.
 */
public class OnTerminateAppService extends Service {
    public static final String TAG = UtilsCommon.getTag(OnTerminateAppService.class);

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, OnTerminateAppService.class));
        } catch (IllegalStateException e) {
            // Not allowed from the background; the next activity start tries again.
            Log.w(TAG, "start", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AnalyticsWrapper.getInstance(this).onTerminate();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
