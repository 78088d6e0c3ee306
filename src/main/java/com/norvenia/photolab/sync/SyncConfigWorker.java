/*
 * Periodic WorkManager job that keeps the FCM token fresh and the remote config current. On each
 * run it first checks the last token update. If that is more than a day old or lies in the future,
 * it requests a new token and waits up to 10 seconds for the callback. Then, if the app is in the
 * background, it expires the config and tries to start SyncConfigService. In the foreground it
 * runs CheckNewConfigService's header-only check on the worker thread instead. It asks for a retry
 * when the device is offline or the config step throws.
 */
package com.norvenia.photolab.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("CheckResult")
public class SyncConfigWorker extends Worker {

    public static final String TAG = UtilsCommon.getTag(SyncConfigWorker.class);
    public static final String WORK_NAME = "sync_config";

    /** Runs the config check periodically, as often as WorkManager allows. */
    public static void enqueue(Context context) {
        // MIN_PERIODIC_INTERVAL_MILLIS is the shortest repeat interval WorkManager accepts; with
        // KEEP, later enqueue calls leave an existing schedule in place.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncConfigWorker.class,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public SyncConfigWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        noOp();
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();

        // Without a network the run touches neither the token nor the config and asks WorkManager
        // to retry.
        if (!UtilsCommon.isNetworkAvailable(context)) return new Result.Retry();

        try {
            final long lastUpdateTime = Utils.getFcmTokenUpdateTime(context);
            final Calendar lastUpdate = new GregorianCalendar();
            lastUpdate.setTimeInMillis(lastUpdateTime);
            lastUpdate.add(Calendar.DAY_OF_YEAR, 1); // +24h
            final long now = System.currentTimeMillis();
            // Example: last update at 10:00 yesterday, now 11:00 today; 10:00 today < now, so the
            // token is refreshed. A stored time later than now also forces a refresh.
            final boolean refreshFcmToken = lastUpdate.getTimeInMillis() < now || lastUpdateTime > now;

            if (refreshFcmToken) {
                final CountDownLatch refreshLatch = new CountDownLatch(1);
                Utils.FcmTokenCallback fcmCallback = new Utils.FcmTokenCallback() {
                    @Override public void onComplete(boolean success, long time) {
                        refreshLatch.countDown();
                    }
                };
                Utils.requestFcmToken(context, fcmCallback);
                try {
                    // The wait is capped at 10 seconds and its result is ignored, so a callback
                    // that never fires only delays the config step.
                    refreshLatch.await(10, TimeUnit.SECONDS);
                } catch (Throwable e) {
                    Log.e(TAG, "await refreshFcmToken", e);
                }
            }
        } catch (Throwable e) {
            // Token failures are swallowed so that the config step below still runs.
            e.printStackTrace();
        }

        try {
            final boolean appInBg = AnalyticsWrapper.getInstance(context).isAppInBackground();
            if (appInBg) {
                // Resetting the expiry to 0 makes the time check in startIfNotRunning pass.
                SyncConfigService.configExpiredAt = 0;
                // checkTime is true only before Oreo. Since Oreo a background app may not start
                // services; the config then stays expired for the next screen to sync.
                final boolean checkTimeAndIsRunning = Utils.canStartService(context)
                        && SyncConfigService.startIfNotRunning(context, !UtilsCommon.isOreoOrLater(), TAG);
                // Since Oreo the banner preloader is also marked here whenever startIfNotRunning
                // returns true, including when the service was already running.
                if (checkTimeAndIsRunning) {
                    if (UtilsCommon.isOreoOrLater()) {
                        WebBannerPreloaderService.markStartedOnce(context.getApplicationContext());
                    }
                }
            } else {
                // In the foreground only the header check runs; a changed config is merely marked
                // expired for a later start.
                CheckNewConfigService.checkForNewConfig(context);
            }
            // Success is returned even when no service could be started.
            return new Result.Success();
        } catch (Throwable e) {
            AnalyticsUtils.recordException(e, context);
            e.printStackTrace();
            return new Result.Retry();
        }
    }

    public static void noOp() {

    }
}
