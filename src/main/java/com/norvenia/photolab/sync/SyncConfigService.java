/*
 * Downloads the remote config, stores it, and keeps its version and expiry in state that other
 * classes read. startIfNotRunning starts the intent service. onHandleIntent fetches the config
 * with Config.fromServer, saves it to the database, replaces the global settings, records the
 * rules version in the "remote_config" preferences, and sets configExpiredAt to Long.MAX_VALUE.
 * That value blocks time-checked starts until CheckNewConfigService or SyncConfigWorker resets it
 * to 0. onDestroy reports the outcome with a ConfigLoadingEndEvent, and static helpers choose the
 * config server URL and the config type.
 */
package com.norvenia.photolab.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.BaseIntentService;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

public class SyncConfigService extends BaseIntentService {

    public static final String TAG = UtilsCommon.getTag(SyncConfigService.class);

    // 0 marks the config as expired
    @SuppressWarnings("squid:S1660")
    public static volatile long configExpiredAt = 0;

    /**
     * Set when a load throws, and reported together with loaded by onDestroy.
     */
    public Throwable error;
    public volatile boolean loaded = false;

    public SyncConfigService() {
        super(TAG);
    }

    /**
     * Returns true when the service is running or started here: always without checkTime, with it
     * only when the config is expired. Otherwise it marks the banner preloader started and returns
     * false.
     */
    public static boolean startIfNotRunning(Context context, boolean checkTime, String caller) {
        final Context appContext = context.getApplicationContext();

        if (Utils.isServiceRunning(appContext, SyncConfigService.class)) {
            return true;
        }
        // With checkTime, an expiry of 0 starts the service because 0 ≤ now, while Long.MAX_VALUE
        // falls through and returns false.
        if (!checkTime || configExpiredAt <= System.currentTimeMillis()) {
            appContext.startService(new Intent(appContext, SyncConfigService.class));
            return true;
        }

        WebBannerPreloaderService.markStartedOnce(appContext);
        return false;
    }

    @SuppressWarnings("SameParameterValue")
    public static void setConfigFromRules(Context context, Config config) {
        // A null config or null rules gives a null version, which setConfigVersion stores as
        // "default", and CheckNewConfigService then skips its check.
        final String version = (config != null && config.rules != null) ? config.rules.version : null;
        setConfigVersion(context, version);
    }

    public static String getConfigVersion(Context context) {
        SharedPreferences pref = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        // When no version has been stored yet, the result is "default", the same marker used for a
        // null rules version.
        return pref.getString("config_version", "default");
    }

    /**
     * The config server URL is a setting: the "config" key of the "server_urls" preferences, else
     * the config_url resource. A DEV or TEST config type is asked for with a "config_type"
     * parameter.
     */
    public static String getConfigUrl(Context context) {
        String url = context.getSharedPreferences("server_urls", Context.MODE_PRIVATE)
                .getString("config", null);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.config_url);
        }
        ConfigType type = getConfigType(context);
        if (type == ConfigType.PROD) {
            return url;
        }
        // For DEV, "config_type=dev" is appended to the URL, and any query parameters already
        // present are kept.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("config_type", type.name().toLowerCase(Locale.US))
                .build().toString();
    }

    public static ConfigType getConfigType(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        // The int is the ordinal written by setConfigType, and the default 0 is PROD; reordering
        // the enum constants would change which type a stored number maps to.
        int idx = pref.getInt(ConfigType.EXTRA, 0);
        return ConfigType.values()[idx];
    }

    public static void setConfigType(Context context, ConfigType type) {
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                .edit().putInt(ConfigType.EXTRA, type.ordinal()).apply();
    }

    public static void setConfigVersion(Context context, String rulesVersion) {
        // Null is normalised to "default" so that this method and getConfigVersion's fallback
        // agree.
        if (rulesVersion == null) rulesVersion = "default";
        //noinspection ConstantConditions
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("config_version", rulesVersion).apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted once the service is destroyed, with the error and loaded flag as left by the
        // handled intent.
        final ConfigLoadingEndEvent event = new ConfigLoadingEndEvent(error, loaded);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // A null intent returns before the load and before markStartedOnce, leaving loaded false.
        if (intent == null) {
            Log.e(TAG, "onHandleIntent: intent is NULL");
            return;
        }

        try {
            // The new config's effects, settings and version; it stays current until a config
            // check or the background worker marks it expired.
            final Config config = Config.fromServer(this);
            // Save first: if fromServer or saveConfig throws, the version, expiry and settings
            // stay as they were, and error is set instead.
            new DbHelper(this).saveConfig(this, config);
            // A config without settings keeps the current global settings.
            if (config.settings != null) {
                Settings.sSettings = config.settings;
            }
            setConfigFromRules(this, config);
            // Blocks time-checked starts until a check or the worker resets the expiry to 0.
            configExpiredAt = Long.MAX_VALUE;
            loaded = true;
            // Posted only after a successful load.
            EventBus.getDefault().post(new ConfigSettingsChangedEvent());
        } catch (Throwable t) {
            error = t;
            AnalyticsUtils.recordException(t, this);
        }
        // Runs whether the load succeeded or failed.
        WebBannerPreloaderService.markStartedOnce(getApplicationContext());
    }

    public enum ConfigType {
        PROD, DEV, TEST;
        /**
         * Preferences key under which getConfigType and setConfigType keep the ordinal.
         */
        public static final String EXTRA = UtilsCommon.getTag(ConfigType.class);
    }
}
