/*
 * Follows activity lifecycle callbacks to track foreground state and per-screen time, and routes
 * events through an analytics manager with three providers configured from a bundled JSON asset. A
 * counter of started activities marks an app open when it rises from zero and a possible close
 * when it falls back to zero. The close is only reported if no activity starts within two seconds,
 * checked by a short-lived thread. Screen time uses uptime clocks: screenEnterTime marks the
 * current screen's start, pauseTime marks backgrounding, and the gap is added back on return.
 * Screens left behind are stacked so that finishing an activity restores the previous name.
 */
package com.norvenia.photolab.utils.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.EventWithNum;
import com.norvenia.analytics.vmanalytics.FirebaseAnalyticsProvider;
import com.norvenia.analytics.vmanalytics.IFirebaseAnalyticsProvider;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.analytics.vmanalytics.VMFacebookAnalyticProvider;
import com.norvenia.analytics.vmanalytics.VMNorveniaAnalyticProvider;
import com.norvenia.photolab.services.OnTerminateAppService;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnalyticsWrapper implements
        VMNorveniaAnalyticProvider.IVMAnalyticsUtils,
        VMAnalyticManager.IInitializeResolver {

    public static final String TAG = UtilsCommon.getTag(AnalyticsWrapper.class);
    @SuppressLint("StaticFieldLeak")
    public static volatile AnalyticsWrapper instance;
    /**
     * Shared fetchers by key, guarded by the ContentUniqueFetcher class monitor in getFetcher.
     */
    public static final Map<String, ContentUniqueFetcher> contentUniqueFetchers = new HashMap<>();

    public final Context appContext;
    public final VMNorveniaAnalyticProvider vmProvider;
    public final VMAnalyticManager analyticManager;
    public AnalyticsDeviceInfo deviceInfo;
    /**
     * Uptime millis when the current screen began; -1 before the first start.
     */
    public volatile long screenEnterTime = -1;
    /**
     * Uptime millis when the last activity stopped; -1 while any activity is started.
     */
    public volatile long pauseTime = -1;
    public volatile String currentScreen;
    /**
     * Screen of the last stop that left no started activity; while set, a restart is not reported
     * as a new app open, and it is cleared once the close is sent.
     */
    public volatile String pendingScreenName;
    /**
     * Set by onActivitySaved for a rotation and consumed by exactly one stop.
     */
    public volatile boolean skipNextClose;
    public volatile OnShutdownThread shutdownThread;
    public final Stack<String> screenStack = new Stack<>();
    /**
     * Number of started but not yet stopped activities.
     */
    public final AtomicInteger resumedCount = new AtomicInteger(0);
    public final Object shutdownLock = new Object();
    public volatile int orientation;

    public static AnalyticsWrapper getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsWrapper.class) {
                if (instance == null) {
                    instance = new AnalyticsWrapper(context);
                }
            }
        }

        return instance;
    }

    /**
     * Providers are registered before init so the JSON configuration can reach them; base params
     * are copied last, after init.
     */
    public AnalyticsWrapper(Context context) {
        appContext = context.getApplicationContext();

        deviceInfo = AnalyticsDeviceInfo.getInstance(appContext);
        analyticManager = new VMAnalyticManager(this);

        String jsonString = null;
        InputStream inputStream = null;
        try {
            inputStream = appContext.getAssets().open("analytics.json");
            // Reads the asset in one call sized by available(); on failure the exception is
            // recorded, jsonString stays null and init is skipped.
            byte[] data = new byte[inputStream.available()];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(data);
            jsonString = new String(data, "UTF-8");
        } catch (Throwable throwable) {
            AnalyticsUtils.recordException(throwable, appContext);
            Log.e(TAG, "error reading param tree", throwable);
        } finally {
            UtilsCommon.closeSilently(inputStream);
        }

        vmProvider = new VMNorveniaAnalyticProvider(appContext, this);
        VMFacebookAnalyticProvider facebookProvider = VMFacebookAnalyticProvider.getInstance(appContext);
        analyticManager.providers.put("facebook", facebookProvider);
        analyticManager.providers.put("vmanalytics", vmProvider);
        IFirebaseAnalyticsProvider firebaseAnalyticsProvider = FirebaseAnalyticsProvider.getInstance(appContext);
        analyticManager.providers.put("firebase", firebaseAnalyticsProvider);

        if(jsonString != null) {
            analyticManager.init(jsonString);
        }

        for (Map.Entry<String, String> entry : deviceInfo.getBaseParams(appContext).entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            analyticManager.baseParams.put(key, value);
        }
    }

    public static VMAnalyticManager getAnalyticManager(Context context) {
        return getInstance(context).analyticManager;
    }

    @Override
    public boolean isOnline() {
        return UtilsCommon.isOnline(appContext);
    }

    @Override
    public void stopTerminateService() {
        Intent intent = new Intent(appContext, OnTerminateAppService.class);
        appContext.stopService(intent);
    }


    /**
     * Returns true only for a successful response; the response is closed in finally even when
     * execute throws.
     */
    public boolean pingUrl(String url) throws IOException {
        Response response = null;
        try {
            OkHttpClient client = OkHttpUtils.getClient();
            Call call = client.newCall(new Request.Builder().url(url).build());
            response = call.execute();
            boolean alive = response.isSuccessful();
            if (!alive) {
                Log.e(TAG, "responseCode: " + response.code() + ", responseMessage: " + response.message());
            }
            return alive;
        } catch (Throwable e) {
            // The helper throws and never returns; the throw keyword here only satisfies Java's
            // rule that the branch must end.
            throw rethrow(e);
        } finally {
            UtilsCommon.closeSilently(response);
        }
    }

    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception, checked or not,
        // propagates unwrapped.
        throw (T) thrown;
    }

    public void onActivityStarted(Activity activity) {
        String className = Utils.getClassName(activity);

        // First start, or first after a reset: store the wall-clock first entry time once and
        // start timing without reporting a previous screen.
        if (currentScreen == null || screenEnterTime == -1) {
            SharedPreferences preferences = activity.getSharedPreferences(AnalyticsDeviceBasicInfo.prefsName, Context.MODE_PRIVATE);
            if (preferences.getLong("first_enter_time", -1) == -1) {
                long time = System.currentTimeMillis();
                preferences.edit().putLong("first_enter_time", time).apply();
            }
            screenEnterTime = SystemClock.uptimeMillis();
            orientation = activity.getResources().getConfiguration().orientation;
        } else {
            // Removes background time: entered at 10000, paused at 15000 and restarted at 18000
            // gives sleepTime 3000 and screenEnterTime 13000.
            long sleepTime = pauseTime == -1 ? 0 : SystemClock.uptimeMillis() - pauseTime;
            screenEnterTime += sleepTime;
            // A different screen or a rotation ends the previous screen's timing, with the new
            // class as its action, and restarts the clock.
            if (!className.equals(currentScreen) || orientation != activity.getResources().getConfiguration().orientation) {
                trackScreenDuration(currentScreen, className, true);
                screenEnterTime = SystemClock.uptimeMillis();
                orientation = activity.getResources().getConfiguration().orientation;
                // The screen left behind is stacked so a later finishing stop can restore it.
                screenStack.push(currentScreen);
            }
        }

        pauseTime = -1;
        currentScreen = className;
        int count = resumedCount.incrementAndGet();
        // A count at or below zero after incrementing means stops outnumbered starts, so it is
        // reset to zero.
        if (count <= 0) {
            Log.e(TAG, "count < 0 !!!");
            resumedCount.compareAndSet(count, 0);
        } else if (count == 1 && pendingScreenName == null) {
            // если count увеличился с нуля "сделать" onscreen
            AnalyticsEvent.appOpen(appContext, className);
            try {
                AnalyticsEvent.fcmToken(appContext, Utils.getFcmToken(activity), false, AnalyticsEvent.FcmTokenFrom.Flow);
                Utils.requestFcmToken(appContext, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Another activity started, so any pending delayed close is cancelled.
        synchronized (shutdownLock) {
            // уничтожаем OnShutdownThread, так как стартовал ещё один Activity
            try {
                if (shutdownThread != null && shutdownThread.isAlive()) {
                    shutdownThread.interrupt();
                    shutdownThread = null;
                }
            } catch (Throwable throwable) {
                // ignore
            }

        }

    }


    public void onActivityStopped(Activity activity) {
        String className = Utils.getClassName(activity);

        int count = resumedCount.decrementAndGet();

        // A finishing activity hands the current-screen name back to the one below it.
        if (activity.isFinishing()) {
            currentScreen = screenStack.empty() ? null : screenStack.pop();
        }

        // The last started activity stopped: report its close unless it is a rotation, note the
        // pause time, and schedule the delayed close check.
        if (count <= 0) {
            if (!skipNextClose) {
                trackScreenDuration(className, "close", true);
            }
            // если count уменьшился с 1 - "сделать" offscreen, или по таймеру. (двойного уменьшения не ожидаем)
            pauseTime = SystemClock.uptimeMillis();
            pendingScreenName = className;
            synchronized (shutdownLock) {
                try {
                    if (shutdownThread != null && shutdownThread.isAlive()) {
                        shutdownThread.interrupt();
                    }
                    // Each background period gets a fresh thread; an earlier one is interrupted
                    // first.
                    shutdownThread = new OnShutdownThread();
                    shutdownThread.start();
                } catch (Throwable throwable) {
                    Log.e(TAG, "onStart", throwable);
                }
            }
            if (count < 0) {
                Log.e(TAG, "count < 0 !!!");
                resumedCount.compareAndSet(count, 0);
            }
        }

        // Cleared on every stop so the rotation flag covers only one stop.
        skipNextClose = false;
    }

    /**
     * A rotation saves the state of the activity that is about to stop and start again, so that
     * stop does not count as leaving the screen. From API 28 the state is saved after the stop
     * (pauseTime is then set), and nothing is left to skip.
     */
    public void onActivitySaved(Activity activity) {
        if (activity.isChangingConfigurations() && pauseTime == -1) {
            skipNextClose = true;
        }
    }

    /**
     * Stops the provider's schedule, logs the current screen as killed, and sends what is queued
     * before the process goes.
     */
    public void onTerminate() {
        // Collected events join the pending queue so the single send below covers them too.
        ArrayList<EventWithNum> events = vmProvider.stopAndCollectEvents();
        vmProvider.pendingEvents.addAll(events);
        vmProvider.trySendEvents(false, true);
    }

    /**
     * Duration is uptime since screenEnterTime, so callers must reset screenEnterTime after
     * reporting.
     */
    public final void trackScreenDuration(String screenName, String action, boolean flag) {
        long duration = SystemClock.uptimeMillis() - screenEnterTime;
        AnalyticsEvent.screenTime(appContext, screenName, action, duration);
    }

    /**
     * True only when no activity is started and the pause began at least 2000 ms ago.
     */
    public boolean hasBeenInBackgroundTooLong() {
        long pauseTimeCached = pauseTime;
        final long currentTime = SystemClock.uptimeMillis();

        return resumedCount.get() <= 0 &&
                pauseTimeCached != -1 && pauseTimeCached + 2000 <= currentTime;
    }

    public class OnShutdownThread extends Thread {
        @Override
        public void run() {
            // SystemClock.sleep does not end early on interrupt, so the state check below is what
            // cancels a close after an activity restarts.
            SystemClock.sleep(2000);

            boolean appInBackgroundTooLong = hasBeenInBackgroundTooLong();
            if (!appInBackgroundTooLong) {
                return;
            }

            // останавливаем то что было начато при onStart
            if (!TextUtils.isEmpty(pendingScreenName)) {
                AnalyticsEvent.appClose(appContext, pendingScreenName, null, true);
            }
            pendingScreenName = null;
            // The terminate service is stopped only when this send reports false.
            boolean pingFailOnline = vmProvider.trySendEvents(false, true);
            if (!pingFailOnline) {
                stopTerminateService();
            }
        }
    }

    /**
     * Unlike hasBeenInBackgroundTooLong, a pauseTime of -1 with a zero count counts as background,
     * which covers the state before any activity started.
     */
    public boolean isAppInBackground() {
        long pauseTimeCached = pauseTime;
        final long currentTime = SystemClock.uptimeMillis();

        return resumedCount.get() <= 0 &&
                (pauseTimeCached == -1 || pauseTimeCached + 2000 <= currentTime);
    }

    /**
     * Creates the fetcher for a key on first request and returns the same instance afterwards; the
     * generic types come from the caller and are not checked against the stored fetcher.
     */
    public static <E, T> ContentUniqueFetcher<E, T> getFetcher(String key) {
        ContentUniqueFetcher<E, T> fetcher;
        synchronized (ContentUniqueFetcher.class) {
            fetcher = contentUniqueFetchers.get(key);
            if (fetcher == null) {
                fetcher = new ContentUniqueFetcher<>();
                contentUniqueFetchers.put(key, fetcher);
            }
        }
        return fetcher;
    }
}
