/*
 * Adds the advertising id to the device snapshot and keeps one shared instance that is rebuilt
 * lazily. getInstance returns the cached instance unless isUpToDate finds any compared value
 * differs from its current source, in which case it builds a new snapshot under the class lock. On
 * construction, fetchIdfa reuses the id held by the current shared instance. If there is none, it
 * starts a background thread that queries AdvertisingIdClient, passes the result to the analytics
 * manager and stores it on the shared instance. Until that finishes, the snapshot's idfa is null.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.models.SubscriptionState;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.LinkedHashMap;

public class AnalyticsDeviceInfo extends AnalyticsDeviceBasicInfo {
    public static final String logTag = UtilsCommon.getTag(AnalyticsDeviceInfo.class);
    /**
     * Null until a background fetch completes. It becomes "" if the lookup failed or returned
     * nothing.
     */
    public String idfa; // advertising ID

    public AnalyticsDeviceInfo(Context ctx) {
        super(ctx);

        this.idfa = fetchIdfa(ctx, true);
    }

    /**
     * Re-reads each source the constructor used and compares it with the snapshot. Screen values,
     * plid, tablet flag, remote geoip country and idfa are not checked, so a change in only those
     * does not cause a rebuild. The first five checks run before the session lookup and the
     * remaining checks.
     */
    public static boolean isUpToDate(AnalyticsDeviceInfo instance, Context context) {
        boolean upToDate = false;

        Configuration configuration = context.getResources().getConfiguration();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (instance.networkType.equals(AnalyticsDeviceBasicInfo.getNetworkType(context))
                && instance.country.equals(AnalyticsDeviceBasicInfo.getCountry(configuration))
                && instance.language.equals(AnalyticsDeviceBasicInfo.getLanguage(configuration))
                && instance.androidId.equals(AnalyticsDeviceBasicInfo.getShortKey(context))
                && instance.configId.equals(SyncConfigService.getConfigVersion(context).replace(' ', '_'))) {

            String sessionIdx = instance.sessionIdx;
            Integer session = AnalyticsEvent.getSessionIdx(context);
            String sessionStr = session != null ? String.valueOf(session) : "";

            upToDate = sessionIdx.equals(sessionStr)
                    && instance.localTimeZone.equals(getTimeZoneId())
                    && instance.aid.equals(Utils.getAid(context))
                    && TextUtils.equals(instance.src, AnalyticsEvent.getSrc(context))
                    && TextUtils.equals(instance.gender, prefs.getString("gender", ""))
                    && TextUtils.equals(instance.decrementedYear, prefs.getString("decremented_year", ""))
                    && TextUtils.equals(instance.notificationsCounter, Integer.toString(prefs.getInt("notifications_counter", 0)))
                    && TextUtils.equals(instance.geoipCountryOverride, EasterEggDialogFragment.geoIpCountryPref.getValue(context))
                    && TextUtils.equals(instance.lastTab, prefs.getString("last_tab", null))
                    && TextUtils.equals(instance.photoChooserId, getPhotoChooserId(prefs))
                    && TextUtils.equals(instance.isPro, null)
                    && TextUtils.equals(instance.subsId, SubscriptionState.getSku(context))
                    && TextUtils.equals(instance.subsState, SubscriptionState.getState(context))
                    && TextUtils.equals(instance.subsIsTrial, SubscriptionState.isTrial(context) ? "1" : null)
                    && TextUtils.equals(instance.subsReason, SubscriptionState.getReason(context))
                    && TextUtils.equals(instance.processingAdIdx, Integer.toString(processingAdCounter))
                    && TextUtils.equals(instance.postprocessingAdIdx, Integer.toString(postprocessingAdCounter))
            ;
        }

        return upToDate;
    }

    /**
     * volatile so the unsynchronized first read in getInstance sees a fully published reference.
     */
    public static volatile AnalyticsDeviceInfo instance = null;

    /**
     * Uses double-checked locking: the check is repeated inside the lock so that two threads
     * finding a stale instance do not both replace it. isUpToDate runs on every call and re-reads
     * preferences and network state each time.
     */
    public static AnalyticsDeviceInfo getInstance(Context context) {
        AnalyticsDeviceInfo result = instance;
        if (result == null || !isUpToDate(result, context)) {
            synchronized (AnalyticsDeviceInfo.class) {
                result = instance;
                if (result == null || !isUpToDate(result, context)) {
                    instance = result = new AnalyticsDeviceInfo(context);
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so a base-class snapshot never equals a subclass one.
        if (o == null || AnalyticsDeviceInfo.class != o.getClass()) {
            return false;
        }

        AnalyticsDeviceInfo that = (AnalyticsDeviceInfo) o;
        return (this.idfa != null ? this.idfa.equals(that.idfa) : that.idfa == null)
                && super.equals(o);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // idfa goes after all base fields, matching the private constructor, which calls super(in)
        // before reading it.
        dest.writeString(this.idfa);
    }

    private AnalyticsDeviceInfo(Parcel in) {
        super(in);
        idfa = in.readString();
    }

    public static final Creator<AnalyticsDeviceInfo> CREATOR = new Creator<AnalyticsDeviceInfo>() {
        @Override
        public AnalyticsDeviceInfo createFromParcel(Parcel in) {
            return new AnalyticsDeviceInfo(in);
        }

        @Override
        public AnalyticsDeviceInfo[] newArray(int size) {
            return new AnalyticsDeviceInfo[size];
        }
    };

    @Override
    public LinkedHashMap<String, String> addParams(LinkedHashMap<String, String> params, Context ctx) {
        super.addParams(params, ctx);
        params.put("idfa", this.idfa);
        return params;
    }

    /**
     * The constructor calls this with tryThread true while instance still points to the previous
     * snapshot, so an id already fetched is copied. Otherwise it returns null at once and a new
     * thread repeats the call with tryThread false. That call blocks on AdvertisingIdClient, which
     * must not run on the main thread.
     */
    public final String fetchIdfa(Context ctx, boolean tryThread) {
        if (instance != null && instance.idfa != null) {
            return instance.idfa;
        }

        // The id is fetched in the background and stored on the shared instance
        if (tryThread) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchIdfa(ctx, false);
                    }
                }).start();
            } catch (Throwable t) {
                Log.i(logTag, "updateIdfa", t);
            }
            return null;
        }

        // Starts as "" so a failed lookup still yields a non-null value. Once stored on the shared
        // instance, later calls return it without starting another thread.
        String idfa = "";
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            if (info != null) {
                idfa = info.getId();
                if (!TextUtils.isEmpty(idfa)) {
                    idfa = idfa.replace(' ', '_');
                }
            }
        } catch (Throwable t) {
            Log.e(logTag, "updateIdfa thread", t);
        }

        // Uses the same lock as getInstance. The id is sent to the analytics manager and stored
        // only while the shared instance has none yet, so the first fetch to finish wins.
        synchronized (AnalyticsDeviceInfo.class) {
            if (instance == null || instance.idfa == null) {
                VMAnalyticManager vmAnalyticsManager = AnalyticsWrapper.getAnalyticManager(ctx);
                vmAnalyticsManager.setIdfa(idfa);
                if (instance != null) {
                    instance.idfa = idfa;
                }
            }
        }

        return idfa;
    }

}
