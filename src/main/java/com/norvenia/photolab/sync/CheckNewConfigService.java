/*
 * Checks whether the server holds a different remote config than the one stored on the device, and
 * if so sets SyncConfigService.configExpiredAt to 0 so that the next time-checked start of
 * SyncConfigService runs a full sync. The check runs as an intent service for any intent it
 * receives, or is called directly through the static method, as SyncConfigWorker does. It sends a
 * HEAD request to the config URL and compares the "config_id" response header with the stored
 * version. A failed request also marks the config expired.
 */
package com.norvenia.photolab.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvenia.photolab.services.BaseIntentService;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckNewConfigService extends BaseIntentService {

    public static final String TAG = UtilsCommon.getTag(CheckNewConfigService.class);

    public CheckNewConfigService() {
        super("CheckNewConfigService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        checkForNewConfig(getApplicationContext());
    }

    // Asks the server for the current config id and marks the local config expired when it differs.
    public static boolean checkForNewConfig(Context context) {
        String oldConfigVersion = SyncConfigService.getConfigVersion(context);
        // A stored version starting with "default" means no rules version was ever saved, so there
        // is nothing to compare and the check is skipped.
        if (oldConfigVersion != null && !oldConfigVersion.startsWith("default")) {
            Response resp = null;
            String newConfigVersion = null;
            try {
                AnalyticsEvent.checkNewConfig(context, true);
                final HttpUrl checkUrl = AnalyticsDeviceInfo.getInstance(context).buildUrl(context, SyncConfigService.getConfigUrl(context)).build();
                OkHttpClient client = OkHttpUtils.withTimeouts(OkHttpUtils.getClient(), 4000, 4000);
                // A HEAD request returns only the headers, so the config body is not downloaded.
                final Request request = new Request.Builder().url(checkUrl).head().build();
                resp = client.newCall(request).execute();
                newConfigVersion = resp.header("config_id");
                AnalyticsEvent.checkNewConfigResult(context, true, newConfigVersion, resp.code());
                // A missing header yields null, which never equals the stored version, so the
                // config is expired in that case as well.
                if (!oldConfigVersion.equals(newConfigVersion)) {
                    SyncConfigService.configExpiredAt = 0;
                }
            } catch (Throwable t) {
                AnalyticsUtils.recordException(t, context);
                Log.e(TAG, "Exception: Force setConfigExpired() current = " + oldConfigVersion + "; new = " + newConfigVersion, t);
                // Any exception, including a timeout, expires the config, so the next time-checked
                // start falls back to a full sync.
                SyncConfigService.configExpiredAt = 0;
            } finally {
                UtilsCommon.closeSilently(resp);
            }
        }
        // The outcome is carried only by configExpiredAt; the method returns false on every path.
        return false;
    }
}
