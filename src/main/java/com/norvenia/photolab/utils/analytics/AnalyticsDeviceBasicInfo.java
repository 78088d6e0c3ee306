/*
 * Takes a snapshot, as strings, of device, locale, network, stored user-preference and
 * subscription values, all gathered once in the Context constructor. It turns that snapshot into
 * an ordered key/value map for analytics query strings. getBaseParams reads the build and screen
 * values fresh from the context, then addParams appends the snapshot fields, and
 * getParamsWithGeoip, addParamsToUri and addParamsToUriBuilder all start from getBaseParams.
 * Static helpers write the preferences file named by prefsName (gender, decremented year, photo
 * chooser counter), and the constructor reads those values back. The snapshot can cross process or
 * component boundaries as a Parcelable, with writeToParcel and the Parcel constructor handling the
 * fields in the same order.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.models.SubscriptionState;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;

public class AnalyticsDeviceBasicInfo implements Parcelable {
    /**
     * Name of the SharedPreferences file shared by the constructor, addParams,
     * incrementPhotoChooserId and updateGenderAndYear; renaming it leaves previously stored values
     * unread.
     */
    public static final String prefsName = UtilsCommon.getTag(AnalyticsDeviceBasicInfo.class);
    /**
     * Spaces become underscores here, as in most string values below, so each value is a single
     * token.
     */
    public static final String appVersion = BuildConfig.VERSION_NAME.replace(' ', '_');
    public static final String versionCode = Integer.toString(BuildConfig.VERSION_CODE);
    /**
     * The manufacturer is prefixed only when the model does not already start with it. For
     * example, manufacturer "Acme" with model "Acme X 1" gives "Acme_X_1", and model "X 1" also
     * gives "Acme_X_1".
     */
    public static final String deviceName = (Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL :
            (Build.MANUFACTURER + "_" + Build.MODEL)).replace(' ', '_');
    public static final String osVersion = Build.VERSION.RELEASE.replace(' ', '_');
    public static final String osVersionCode = Integer.toString(Build.VERSION.SDK_INT);

    /**
     * Screen, tablet and plid fields are captured here and carried through the parcel, but
     * getBaseParams reads these values again from the context instead of using the fields.
     */
    public final String screenDensity;
    public final String screenWidth;
    public final String screenHeight;
    public final String isTablet;
    public final String plid;
    public final String country;
    public final String language;
    public final String networkType;
    public String androidId;
    public String configId;
    public String sessionIdx;
    public String localTimeZone;
    public String aid;
    public String src;
    public String gender;
    public String decrementedYear;
    public String notificationsCounter;
    public String geoipCountryOverride;
    public String geoipCountry;
    public String lastTab;
    public String photoChooserId;
    public String isPro;
    public String subsId;
    public String subsState;
    public String subsIsTrial;
    public String subsReason;
    public String processingAdIdx;
    public String postprocessingAdIdx;

    /**
     * Process-wide counters that each new snapshot copies into processingAdIdx and
     * postprocessingAdIdx. volatile makes a write on one thread visible to readers on others. The
     * subclass's isUpToDate compares against the current counter values, so a change here forces a
     * new snapshot.
     */
    public static volatile int processingAdCounter = 0;
    @SuppressWarnings("squid:S3008")
    public static volatile int postprocessingAdCounter = 0;

    /**
     * Reads every value once, so later changes to preferences, network or subscription are not
     * reflected until a new instance is built.
     */
    public AnalyticsDeviceBasicInfo(Context ctx) {
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

        this.screenDensity = String.valueOf(metrics.density);
        this.screenWidth = String.valueOf(metrics.widthPixels);
        this.screenHeight = String.valueOf(metrics.heightPixels);
        // Flags are encoded as the strings "1" and "0" rather than booleans.
        this.isTablet = Utils.isTablet() ? "1" : "0";
        this.plid = Utils.getPlid(ctx);

        Configuration configuration = resources.getConfiguration();
        this.country = getCountry(configuration);
        this.language = getLanguage(configuration);
        this.networkType = getNetworkType(ctx);

        // Only the short form of the id from getShortKey is kept, which is "" when no usable id
        // exists.
        this.androidId = getShortKey(ctx);
        this.configId = SyncConfigService.getConfigVersion(ctx).replace(' ', '_');
        Integer sessionIdx = AnalyticsEvent.getSessionIdx(ctx);
        // A missing session index becomes "" rather than null, because equals and isUpToDate call
        // String.equals on this field.
        this.sessionIdx = sessionIdx != null ? String.valueOf(sessionIdx) : "";
        this.localTimeZone = getTimeZoneId();
        this.aid = Utils.getAid(ctx);
        this.src = AnalyticsEvent.getSrc(ctx);

        SharedPreferences preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.gender = preferences.getString("gender", "");
        this.decrementedYear = preferences.getString("decremented_year", "");
        // The stored int is kept as a string, and an absent counter gives "0".
        this.notificationsCounter = Integer.toString(preferences.getInt("notifications_counter", 0));
        this.geoipCountryOverride = EasterEggDialogFragment.geoIpCountryPref.getValue(ctx);
        this.geoipCountry = ctx.getSharedPreferences("remote_config", Context.MODE_PRIVATE).getString("geoip_country", "");
        // May be null. Null values are put into the map but are skipped when query parameters are
        // built.
        this.lastTab = preferences.getString("last_tab", null);
        this.photoChooserId = getPhotoChooserId(preferences);
        // Always null in this constructor, so the is_pro parameter is never emitted by the query
        // builders.
        this.isPro = null;

        this.subsId = SubscriptionState.getSku(ctx);
        this.subsState = SubscriptionState.getState(ctx);
        // Either "1" or null, never "0", so subs_is_trial appears in a query only for a trial.
        this.subsIsTrial = SubscriptionState.isTrial(ctx) ? "1" : null;
        this.subsReason = SubscriptionState.getReason(ctx);
        // The counters are sampled now. Later increments show up only in a snapshot built after
        // them.
        this.processingAdIdx = Integer.toString(processingAdCounter);
        this.postprocessingAdIdx = Integer.toString(postprocessingAdCounter);
    }

    public static String getCountry(Configuration configuration) {
        return configuration.locale.getCountry().replace(' ', '_');
    }

    public static String getLanguage(Configuration configuration) {
        return configuration.locale.getLanguage().replace(' ', '_');
    }

    // First five characters of the id, lower-cased
    public static String getShortKey(Context ctx){
        String userId = Utils.getAndroidId(ctx);
        return (userId != null && userId.length() >= 5) ?
                userId.substring(0, 5).toLowerCase(Locale.US) : "";
    }

    /**
     * Returns "unknown" when there is no ConnectivityManager, no connected or connecting network,
     * a type other than Wi-Fi or mobile, or any thrown error. For mobile it reports the subtype
     * name with spaces as underscores, or "mobile" if the subtype name is empty.
     */
    public static String getNetworkType(Context context) {
        String network = "unknown";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    switch (activeNetwork.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            network = "wifi";
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            network = UtilsCommon.isEmpty(activeNetwork.getSubtypeName()) ?
                                    "mobile" : activeNetwork.getSubtypeName().replace(' ', '_');
                            break;
                    }
                }
            }
        } catch (Throwable throwable) {
            AnalyticsUtils.logException(throwable, context);
            throwable.printStackTrace();
        }
        return network;
    }

    /**
     * Read, add one, write back asynchronously. The first call stores 1, which makes
     * getPhotoChooserId return a non-null value from then on.
     */
    public static void incrementPhotoChooserId(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int photoChooserId = pref.getInt("photo_chooser_id", 0) + 1;
        pref.edit().putInt("photo_chooser_id", photoChooserId).apply();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Falls back to "" when the default zone or its id is missing, so the field stays non-null for
     * equals and isUpToDate.
     */
    public static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            String id = tz.getID();
            if (!UtilsCommon.isEmpty(id)) {
                return id;
            }
        }
        return "";
    }

    private static final String AMPLITUDE_GEOIP_COUNTRY_PARAM_NAME = "geoip_country";

    /**
     * geoip_country is already present only when addParams put a non-empty override. Otherwise the
     * remote-config country is used, and the locale country if that is empty. For example,
     * override "", remote "" and locale "DE" gives "DE".
     */
    public LinkedHashMap<String, String> getParamsWithGeoip(Context ctx) {
        LinkedHashMap<String, String> params = getBaseParams(ctx);

        if (!params.containsKey(AMPLITUDE_GEOIP_COUNTRY_PARAM_NAME)) {
            params.put(AMPLITUDE_GEOIP_COUNTRY_PARAM_NAME, TextUtils.isEmpty(geoipCountry) ? country : geoipCountry);
        }

        return params;
    }

    public LinkedHashMap<String, String> getBaseParams(Context ctx) {
        // Insertion order fixes the LinkedHashMap's iteration order and so the order of query
        // parameters.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("app_id", "92");
        params.put("app_version", appVersion);
        params.put("version_code", versionCode);
        params.put("device", deviceName);
        params.put("os", "android");
        params.put("os_version", osVersion);
        params.put("os_version_code", osVersionCode);
        // Display metrics are read from ctx at call time, not taken from the snapshot fields.
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        params.put("screen_density", String.valueOf(metrics.density));
        params.put("screen_w", String.valueOf(metrics.widthPixels));
        params.put("screen_h", String.valueOf(metrics.heightPixels));
        params.put("is_tablet", Utils.isTablet() ? "1" : "0");
        params.put("plid", Utils.getPlid(ctx));
        return addParams(params, ctx);
    }

    /**
     * The subclass overrides this to append idfa, so getBaseParams on a subclass instance includes
     * it. Values may be null, and callers building URLs skip null entries.
     */
    public LinkedHashMap<String, String> addParams(LinkedHashMap<String, String> params, Context ctx){
        params.put("country", country);
        params.put("lang", language);
        params.put("network", networkType);
        params.put("android_id", androidId);
        params.put("config_id", configId);
        params.put("session_idx", sessionIdx);
        params.put("localtz", localTimeZone);
        params.put("aid", aid);
        params.put("src", src);
        params.put("param0", gender);
        params.put("param1", decrementedYear);
        params.put("param5", notificationsCounter);
        // If first_enter_time was never stored, the -1 default makes param6 "0". Otherwise it is
        // the milliseconds elapsed at call time, e.g. stored 1000 and now 61000 gives "60000".
        long firstEnter = ctx.getSharedPreferences(
                AnalyticsDeviceBasicInfo.prefsName, Context.MODE_PRIVATE)
                .getLong("first_enter_time", -1);
        long foregroundMs = firstEnter == -1 ? 0 : System.currentTimeMillis() - firstEnter;
        params.put("param6", Long.toString(foregroundMs));
        params.put("last_tab", lastTab);
        params.put("photo_chooser_id", photoChooserId);
        params.put("is_pro", isPro);
        params.put("subs_id", subsId);
        params.put("subs_state", subsState);
        params.put("subs_is_trial", subsIsTrial);
        params.put("subs_reason", subsReason);
        params.put("processing_ad_idx", processingAdIdx);
        params.put("postprocessing_ad_idx", postprocessingAdIdx);

        // Put last so it wins over any earlier value, and getParamsWithGeoip then leaves it as is.
        if (!TextUtils.isEmpty(geoipCountryOverride)) {
            params.put("geoip_country", geoipCountryOverride);
        }

        return  params;
    }

    /**
     * Reads must follow writeToParcel's order exactly. A new field has to be added at the same
     * position in both, and the subclass reads idfa after all of these.
     */
    public AnalyticsDeviceBasicInfo(Parcel in) {
        screenDensity = in.readString();
        screenWidth = in.readString();
        screenHeight = in.readString();
        isTablet = in.readString();
        plid = in.readString();
        country = in.readString();
        language = in.readString();
        networkType = in.readString();
        androidId = in.readString();
        configId = in.readString();
        sessionIdx = in.readString();
        localTimeZone = in.readString();
        aid = in.readString();
        src = in.readString();
        gender = in.readString();
        decrementedYear = in.readString();
        notificationsCounter = in.readString();
        geoipCountryOverride = in.readString();
        geoipCountry = in.readString();
        lastTab = in.readString();
        photoChooserId = in.readString();
        isPro = in.readString();
        subsId = in.readString();
        subsState = in.readString();
        subsIsTrial = in.readString();
        subsReason = in.readString();
        processingAdIdx = in.readString();
        postprocessingAdIdx = in.readString();
    }

    // The year is read from the last path segment and stored offset by 1905
    public static boolean updateGenderAndYear(Context ctx, Profile.Gender gender, String processedPhotoPath) {
        boolean changed;

        SharedPreferences pref = ctx.getSharedPreferences(AnalyticsDeviceBasicInfo.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        changed = false;
        if (processedPhotoPath != null) {
            int ofs = processedPhotoPath.lastIndexOf('/');
            // Needs at least one character after the last '/'. A path with no slash, or ending in
            // '/', skips the year step.
            if (ofs != -1 && processedPhotoPath.length() > ofs + 1) {
                String text = processedPhotoPath.substring(ofs + 1);
                try {
                    int loadedYear = Integer.parseInt(text);
                    int decrementedYear = (loadedYear > 1905) ? (loadedYear - 1905) : 0;
                    if (decrementedYear > 0) {
                        String decYearStr = Integer.toString(decrementedYear);
                        // Rewrites only when the value differs, so repeated calls with the same
                        // path do not count as a change.
                        if (!decYearStr.equals(pref.getString("decremented_year", null))) {
                            editor.putString("decremented_year", decYearStr);
                            changed = true;
                        }
                    }
                } catch (Throwable throwable) {
                    AnalyticsUtils.logException(throwable, ctx);
                    throwable.printStackTrace();
                }
            }
        }

        String genderStr = Profile.Gender.toString(gender);
        if (!TextUtils.equals(genderStr, pref.getString("gender", Integer.toString(-1)))) {
            editor.putString("gender", genderStr);
            changed = true;
        }

        // Nothing is written when neither value changed. apply saves asynchronously.
        if (changed) {
            editor.apply();
        }

        return changed;
    }

    /**
     * A counter of zero or less, meaning it was never incremented, maps to null, so
     * photo_chooser_id is omitted from queries.
     */
    public static String getPhotoChooserId(SharedPreferences prefs) {
        int photoChooserId = prefs.getInt("photo_chooser_id", 0);
        return photoChooserId > 0 ? Integer.toString(photoChooserId) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract read back by the Parcel constructor.
        dest.writeString(screenDensity);
        dest.writeString(screenWidth);
        dest.writeString(screenHeight);
        dest.writeString(isTablet);
        dest.writeString(plid);
        dest.writeString(country);
        dest.writeString(language);
        dest.writeString(networkType);
        dest.writeString(androidId);
        dest.writeString(configId);
        dest.writeString(sessionIdx);
        dest.writeString(localTimeZone);
        dest.writeString(aid);
        dest.writeString(src);
        dest.writeString(gender);
        dest.writeString(decrementedYear);
        dest.writeString(notificationsCounter);
        dest.writeString(geoipCountryOverride);
        dest.writeString(geoipCountry);
        dest.writeString(lastTab);
        dest.writeString(photoChooserId);
        dest.writeString(isPro);
        dest.writeString(subsId);
        dest.writeString(subsState);
        dest.writeString(subsIsTrial);
        dest.writeString(subsReason);
        dest.writeString(processingAdIdx);
        dest.writeString(postprocessingAdIdx);
    }

    /**
     * Required by the Parcelable contract to rebuild instances of this exact class from a Parcel.
     */
    public static final Creator<AnalyticsDeviceBasicInfo> CREATOR = new Creator<AnalyticsDeviceBasicInfo>() {
        @Override
        public AnalyticsDeviceBasicInfo createFromParcel(Parcel in) {
            return new AnalyticsDeviceBasicInfo(in);
        }

        @Override
        public AnalyticsDeviceBasicInfo[] newArray(int size) {
            return new AnalyticsDeviceBasicInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AnalyticsDeviceBasicInfo that = (AnalyticsDeviceBasicInfo) o;
        // Compares the snapshot fields but not screen, tablet or plid. Fields compared with
        // String.equals must be non-null on this instance, or the call throws. Nullable fields go
        // through TextUtils.equals, which treats two nulls as equal.
        return !(!country.equals(that.country)
                || !language.equals(that.language)
                || !networkType.equals(that.networkType)
                || !androidId.equals(that.androidId)
                || !configId.equals(that.configId)
                || !localTimeZone.equals(that.localTimeZone)
                || !sessionIdx.equals(that.sessionIdx)
                || !aid.equals(that.aid)
                || !UtilsCommon.equals(src, that.src)
                || !gender.equals(that.gender)
                || !decrementedYear.equals(that.decrementedYear)
                || !notificationsCounter.equals(that.notificationsCounter)
                || !TextUtils.equals(geoipCountryOverride, that.geoipCountryOverride)
                || !TextUtils.equals(geoipCountry, that.geoipCountry)
                || !TextUtils.equals(lastTab, that.lastTab)
                || !TextUtils.equals(photoChooserId, that.photoChooserId)
                || !TextUtils.equals(isPro, that.isPro)
                || !TextUtils.equals(subsId, that.subsId)
                || !TextUtils.equals(subsState, that.subsState)
                || !TextUtils.equals(subsIsTrial, that.subsIsTrial)
                || !TextUtils.equals(subsReason, that.subsReason)
                || !TextUtils.equals(processingAdIdx, that.processingAdIdx)
                || !TextUtils.equals(postprocessingAdIdx, that.postprocessingAdIdx)
        );
    }

    public HttpUrl.Builder buildUrl(
            Context ctx, String url) {
        // HttpUrl.parse returns null for a malformed URL, so this method returns null and callers
        // must check for it.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null) return null;
        HttpUrl.Builder builder = parsedUrl.newBuilder();
        addParamsToUri(ctx, builder);
        return builder;
    }

    public void addParamsToUri(
            Context ctx, HttpUrl.Builder builder) {
        try {
            Map<String, String> params = getBaseParams(ctx);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Existing parameters with the same name are removed first, so the URL ends with
                // this value only. A null value just removes the key without adding a replacement.
                builder.removeAllEncodedQueryParameters(key);
                if (value != null) {
                    builder.addQueryParameter(key, value);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.logException(throwable, ctx);
        }
    }

    public Uri.Builder addParamsToUriBuilder(Context ctx,
                                             Uri.Builder builder) {
        try {
            // Unlike addParamsToUri, this appends without removing same-named parameters already
            // in the builder, so a key can appear twice.
            Map<String, String> params = getBaseParams(ctx);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue();
                if (value != null) {
                    builder.appendQueryParameter(entry.getKey(), value);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.logException(throwable, ctx);
        }
        return builder;
    }

}
