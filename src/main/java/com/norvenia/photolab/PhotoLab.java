/*
 * Sets up each app process at start and follows activity lifecycles for analytics. onCreate reads
 * the process name. Each process gets a WebView data directory suffix on Pie and later when it is
 * not the main process, plus a crash handler and a configuration listener. Only processes other
 * than the ":analytics" one preload prefs and settings, register this class for activity
 * callbacks, enqueue the config sync worker and watch app foregrounding. Those callbacks forward
 * starts, stops and saves to AnalyticsWrapper, log the user and session once per process and keep
 * OnTerminateAppService running.
 */
package com.norvenia.photolab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OnTerminateAppService;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.sync.SyncConfigWorker;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ConfigurationChangeListener;
import com.norvenia.photolab.utils.PrefsPreloader;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.StickerMarket;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoLab extends MultiDexApplication implements IStickerAnalyticsTracker.TrackerProvider,
        StickerMarket, Application.ActivityLifecycleCallbacks, androidx.work.Configuration.Provider {

    public static final String TAG = UtilsCommon.getTag(PhotoLab.class);

    /**
     * Starts true for each new process; the first onActivityStarted clears it, so the user and
     * session logging below runs once per process lifetime.
     */
    public boolean firstActivityStart = true;
    /**
     * Built in onCreate and fed every started activity by onActivityStarted. Its callback resets
     * the database, expires the synced config and refreshes the feed.
     */
    public ConfigurationChangeListener configurationListener;

    /** WorkManager starts on its first use, with its defaults. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AnalyticsWrapper analyticsWrapper = AnalyticsWrapper.getInstance(PhotoLab.this);
        analyticsWrapper.onActivityStarted(activity);

        // The flag is copied before it is cleared so the service check further down still knows
        // this was the first start.
        boolean firstStart = firstActivityStart;
        if (firstStart) {
            firstActivityStart = false;

            // The user is identified to analytics only when a token exists and the stored profile
            // passes the version check.
            if (UserToken.hasToken(activity) && Profile.isValidVersion(activity)) {
                AnalyticsEvent.logUser(activity, Profile.getUserId(activity), Profile.getUserName(activity));
            }

            Context context = getApplicationContext();
            // getApkHash may return null; a null hash fails the match below and is logged as a
            // session with a null hash.
            String apkHash = AnalyticsUtils.getApkHash(context);
            // these two hashes are logged without the hash value
            if (apkHash != null && (apkHash.equals("wasW1zbZVW/eIjDsKUSg7bM/SWQ=\n") ||
                    apkHash.equals("esjSOaumO9TmrgC5yTJ6sqlZ75o=\n"))) {
                AnalyticsEvent.logSession(activity, false, null);
            } else {
                AnalyticsEvent.logSession(activity, true, apkHash);
            }
        }

        // On the first start the service is always started; on later starts it is started only
        // when Utils reports it is not running.
        if (firstStart ||
                !Utils.isServiceRunning(activity, OnTerminateAppService.class)) {
            OnTerminateAppService.start(activity);
        }

        if (configurationListener != null) {
            configurationListener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AnalyticsWrapper analyticsWrapper = AnalyticsWrapper.getInstance(PhotoLab.this);
        analyticsWrapper.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AnalyticsWrapper analyticsWrapper = AnalyticsWrapper.getInstance(PhotoLab.this);
        analyticsWrapper.onActivitySaved(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        EasterEggDialogFragment.noOp();
        String processName = Utils.getProcessName(context);
        // Secondary processes are named after the package plus ":suffix"; the analytics process
        // skips the app-level setup below.
        boolean isAnalyticsProcess = (this.getPackageName() + ":analytics").equals(processName);

        // From Pie on, WebView will not share one data directory between processes, so each
        // non-main process gets a suffix made from its name. For example,
        // "com.norvenia.photolab:analytics" becomes "com.norvenia.photolab_analytics". This has to
        // happen before WebView is used in that process.
        if (UtilsCommon.hasPie()) {
            try {
                if (!TextUtils.equals(getPackageName(), processName)) {
                    String suffix = processName.replaceAll("[^a-zA-Z0-9.-]", "_");
                    Log.i(TAG, "setDataDirectorySuffix: " + suffix);
                    WebView.setDataDirectorySuffix(suffix);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                ShareHelper.reportException(t);
            }
        }

        // Callback registration, preloading and sync scheduling happen only outside the analytics
        // process, so that process neither tracks activities nor schedules config syncs.
        if (!isAnalyticsProcess) {
            AnalyticsUtils.getApkHash(context);
            PrefsPreloader.preload(this);
            Settings.preloadAsync(context);
            registerActivityLifecycleCallbacks(this);
            SyncConfigWorker.enqueue(context);
        }

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Evaluated when the handler object is built, which is before
            // setDefaultUncaughtExceptionHandler swaps it in. It therefore holds the previous
            // handler, not this one.
            public final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "uncaughtException, setting fabric keys");
                AnalyticsUtils.setCrashlyticsKeys(context);

                // Passing the exception on keeps whatever the previous handler does with crashes;
                // if there was none, only the keys are set.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });

        // Created in every process, but only driven through onActivityStarted, whose callbacks are
        // registered outside the analytics process alone.
        configurationListener = new ConfigurationChangeListener(() -> {
            DbHelper.reset(getContentResolver());
            // The categories and templates come in the device's language, so the next screen syncs
            // the config again.
            SyncConfigService.configExpiredAt = 0;
            FeedLoader.refresh(context);
        });

        if (!isAnalyticsProcess) {
            // ProcessLifecycleOwner reports ON_START when the app as a whole comes to the
            // foreground, so the banner session resets once per foreground visit.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                public void onStart() { // Application start, not only activity
                    Settings.resetOnLaunchWebProBannerSession();
                }
            });
        }
    }

    @Override
    public void onTerminate() {
        // Ads are torn down before the framework's onTerminate and analytics after it; the
        // platform calls onTerminate only in emulated processes.
        AdHelper.destroy();
        super.onTerminate();
        AnalyticsWrapper analyticsWrapper = AnalyticsWrapper.getInstance(this);
        analyticsWrapper.onTerminate();
    }

    @Override
    public IStickerAnalyticsTracker getTracker() {
        // Gives the sticker module the shared analytics tracker.
        return AnalyticsEvent.tracker;
    }

    @Override
    public Intent getMarketIntent(Context context, String sticker) {
        // Delegates to the build's market with fixed "home" and "actionbar_button" arguments,
        // whichever sticker is asked for.
        return BuildConfig.MARKET.getMarketIntent(context, sticker,
            "home", "actionbar_button");
    }

}
