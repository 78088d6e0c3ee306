/*
 * Models a web promo banner tied to a placement string and a pro/non-pro flag, and keeps its state
 * in SharedPreferences: the server id, the etag, an active-to-show flag and a bounded history of
 * shown ids per placement. A fetch cycle builds a HEAD URL carrying that history and installed-app
 * flags, then builds a GET URL from a returned id. The downloaded HTML is stored through
 * setIdEtagCache, after which getBannerInfo and getCacheFile find the cached file by etag. Bundled
 * fallback pages come from a JSON list in assets that is parsed once into a static map. Two static
 * locks guard the shown-history read-modify-write and the one-time assets parse.
 */
package com.norvenia.photolab.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

public class Banner implements Parcelable {

    public static final String TAG = UtilsCommon.getTag(Banner.class);
    public static final String EXTRA = Banner.class.getName();

    public static final String NO_BANNER_ID = "-1";

    public static final String PLACEMENT_QUERY_PARAMETER_NAME = "placement";

    public static final String BUILT_IN_BANNER_ID = "built_in";

    public static final String PREFS_ID_PREFIX = "id_";

    public static final String PREFS_ETAG_PREFIX = "etag_";

    public static final String PREFS_ACTIVE_PREFIX = "active_";

    /**
     * Serializes preloadNext's read-modify-write of the shown history with buildHeadRequestUrl's
     * read, so concurrent appends within this process do not overwrite each other.
     */
    public static final Object sWriteShownPlacementLock = new Object();
    public static final Object sAssetsMapPlacementEtagLock = new Object();

    /**
     * Cap on stored shown ids per placement; preloadNext drops the oldest entry once this many are
     * held.
     */
    public static final int SHOWN_PLACEMENTS_COUNT_MAX = 20;
    public static final String SHOWN_PLACEMENTS_PREFS_FILE = "shown_placements";

    @NonNull
    public final String mPlacement;
    public final boolean mIsPro;

    // Assets
    public static final String ASSETS_DIR = "goprobanner";
    public static final String ASSETS_LIST_FILE_NAME = "list.json";
    public static final String HTML_FILE_EXTENSION = ".html";

    // cache
    public static final String CACHE_DIR = "placements";
    public static final String CACHE_PRO_DIR = "placements_pro";

    /**
     * Filled lazily from goprobanner/list.json in assets by getAssetsFileMap; it is volatile so
     * the unlocked first read in the double-checked load sees a fully published map.
     */
    public static volatile Map<String, LocalizedString> sAssetsMapPlacementEtag;

    /**
     * The context is not read; this always builds a non-pro banner.
     */
    public Banner(@NonNull String placement, @NonNull Context context) {
        this(placement, false);
    }

    public Banner(@NonNull String placement, boolean isPro) {
        mPlacement = placement;
        mIsPro = isPro;
    }

    public static boolean checkAllowShowInProApp(Banner banner) {
        return banner != null && checkAllowShowInProApp(banner.getPlacement());
    }

    /**
     * Returns true for every placement, so the Banner overload only filters out a null banner.
     */
    public static boolean checkAllowShowInProApp(String placement) {
        return true;
    }

    public static boolean isNonProPlacement(String placement) {
        return "highload".equals(placement) ||
                "keyboard".equals(placement) ||
                "ai-drawing__try-another".equals(placement) ||
                "ai-drawing__guide".equals(placement);
    }

    public static boolean isOnLaunchBanner(String placement) {
        return "on_launch".equalsIgnoreCase(placement);
    }

    /**
     * Placements listed in isNonProPlacement can always be preloaded; otherwise on_launch follows
     * Settings.isOnLaunchActive and every other placement follows Settings.isWebProBanner.
     */
    public static boolean isActiveToPreload(@NonNull Context context, @NonNull String placement) {
        return isNonProPlacement(placement) ||
                (isOnLaunchBanner(placement) ? Settings.isOnLaunchActive(context) : Settings.isWebProBanner(context));
    }

    public static boolean isActiveToShow(@NonNull Context context, @NonNull String placement) {
        return isActiveToShow(context, placement, false);
    }

    /**
     * Checks run in order: the easter-egg override for on_launch wins outright, then the preload
     * gate applies, then the per-placement active_ flag, which defaults to true when
     * setActiveToShow has never written it.
     */
    private static boolean isActiveToShow(@NonNull Context context, @NonNull String placement, boolean isPro) {
        if (isOnLaunchBanner(placement) && EasterEggDialogFragment.onLaunchAlwaysController.isChecked(context)) {
            return true;
        }
        if (!isActiveToPreload(context, placement)) {
            return false;
        }
        return getBannerPrefs(context, isPro)
                .getBoolean(PREFS_ACTIVE_PREFIX + placement, true);
    }

    /**
     * True for every placement except the four processing variants, which are excluded from
     * preloading.
     */
    public static boolean isPreloaded(@NonNull String placement) {
        return !"processing".equals(placement) &&
                !"postprocessing".equals(placement) &&
                !"processing_pro".equals(placement) &&
                !"postprocessing_pro".equals(placement);
    }

    /**
     * Checks the non-pro assets map only; fileName is given without an extension, so for fileName
     * "x" the placement's localized values must contain "x.html". A missing map or placement
     * yields false.
     */
    public static boolean hasAssetsFile(@NonNull Context context,
                                        @Nullable String placement, @Nullable String fileName) {
        Map<String, LocalizedString> map = getAssetsFileMap(context, false);
        if (map != null) {
            LocalizedString assetsFileName = map.get(placement);
            return assetsFileName != null &&
                    assetsFileName.containsValue(fileName + HTML_FILE_EXTENSION);
        }
        return false;
    }

    /**
     * Keys are prefixed per placement: placement "on_launch" writes id_on_launch and
     * etag_on_launch, in the pro or non-pro prefs file chosen by mIsPro.
     */
    public void setIdAndEtag(Context context, String id, String etag) {
        getBannerPrefs(context, mIsPro).edit()
                .putString(PREFS_ID_PREFIX + mPlacement, id)
                .putString(PREFS_ETAG_PREFIX + mPlacement, etag)
                .apply();
    }

    /**
     * Pro banners use a separate prefs file named TAG plus "_pro", so pro and non-pro state for
     * the same placement never collide.
     */
    public static SharedPreferences getBannerPrefs(Context context, boolean isPro) {
        return context.getSharedPreferences(isPro ? TAG + "_pro" : TAG,
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getShownPlacementsPrefs(Context context, boolean isPro) {
        return context.getSharedPreferences(isPro ? SHOWN_PLACEMENTS_PREFS_FILE + "_pro" : SHOWN_PLACEMENTS_PREFS_FILE,
                Context.MODE_PRIVATE);
    }

    public boolean isActiveToPreload(Context context) {
        return isActiveToPreload(context, mPlacement);
    }

    @SuppressLint("ApplySharedPref")
    public boolean isActiveToShow(@NonNull Context context) {
        return isActiveToShow(context, mPlacement, mIsPro);
    }

    /**
     * Writes only when the stored value differs, and uses commit so the new flag is on disk before
     * the method returns.
     */
    @SuppressLint("ApplySharedPref")
    public void setActiveToShow(Context context, boolean active) {
        SharedPreferences prefs = getBannerPrefs(context, mIsPro);
        if (prefs.getBoolean(PREFS_ACTIVE_PREFIX + mPlacement, true) != active) {
            prefs.edit()
                    .putBoolean(PREFS_ACTIVE_PREFIX + mPlacement, active).commit();
        }
    }

    /**
     * Appends nextPlacementId to this placement's JSON array of shown ids; buildHeadRequestUrl
     * later sends this history as already_shown parameters.
     */
    public void preloadNext(Context context, @Nullable String nextPlacementId) {
        if (!UtilsCommon.isEmpty(nextPlacementId)) {
            try {
                synchronized (sWriteShownPlacementLock) {
                    SharedPreferences placementsPrefs = getShownPlacementsPrefs(context, mIsPro);
                    String currentPlacementsIds = placementsPrefs.getString(this.mPlacement, null);
                    JsonArray array;
                    if (TextUtils.isEmpty(currentPlacementsIds)) {
                        array = new JsonArray();
                        array.add(nextPlacementId == null ? JsonNull.INSTANCE : new JsonPrimitive(nextPlacementId));
                    } else {
                        array = new JsonParser().parse(currentPlacementsIds).getAsJsonArray();
                        // With 20 stored ids, index 0 is removed before the append, leaving 20;
                        // the list stays at most SHOWN_PLACEMENTS_COUNT_MAX long, oldest first.
                        if (array.size() >= SHOWN_PLACEMENTS_COUNT_MAX) {
                            array.remove(0);
                        }
                        array.add(nextPlacementId == null ? JsonNull.INSTANCE : new JsonPrimitive(nextPlacementId));
                    }
                    String toSave = array.toString();
                    placementsPrefs.edit().putString(mPlacement, toSave).apply();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.recordException(t, context);
            }
        }

        // Preloaded placements are handed to WebBannerPreloaderService.ignorePlacement on every
        // call, even when no next id was given.
        if (isPreloaded()) {
            WebBannerPreloaderService.ignorePlacement(context, mPlacement);
        }
    }

    /**
     * Pro banners have no bundled assets, so null is returned for isPro; otherwise the parsed map
     * is cached in sAssetsMapPlacementEtag.
     */
    public static Map<String, LocalizedString> getAssetsFileMap(Context context, boolean isPro) {
        if (!isPro) {
            Map<String, LocalizedString> map = sAssetsMapPlacementEtag;
            if (map == null) {
                synchronized (sAssetsMapPlacementEtagLock) {
                    // Re-read under the lock so a thread that waited while another one parsed the
                    // file reuses that result instead of parsing again.
                    map = sAssetsMapPlacementEtag;
                    if (map == null) {
                        InputStream is = null;
                        InputStreamReader isr = null;
                        BufferedReader bf = null;
                        try {
                            is = context.getAssets().open(ASSETS_DIR + File.separator + ASSETS_LIST_FILE_NAME);
                            isr = new InputStreamReader(is);
                            bf = new BufferedReader(isr);

                            Type type = new TypeToken<Map<String, LocalizedString>>() {
                            }.getType();
                            Map<String, LocalizedString> parsed = new Gson().fromJson(bf, type);
                            sAssetsMapPlacementEtag = Collections.unmodifiableMap(parsed);
                            map = parsed;
                            UtilsCommon.closeSilently(bf);
                            UtilsCommon.closeSilently(isr);
                            UtilsCommon.closeSilently(is);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            AnalyticsUtils.recordException(t, context);
                            UtilsCommon.closeSilently(bf);
                            UtilsCommon.closeSilently(isr);
                            UtilsCommon.closeSilently(is);
                            return null;
                        }
                    }
                }
            }
            return map;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the map is missing or empty or lacks the placement; otherwise returns the
     * entry's value for the current locale through LocalizedString.getLocalized.
     */
    public static String getAssetsFileName(Context context, String placement) {
        Map<String, LocalizedString> map = getAssetsFileMap(context, false);
        if (UtilsCommon.isEmptyMap(map)) {
            return null;
        }
        LocalizedString assetsFileName = map.get(placement);
        return assetsFileName != null ? assetsFileName.getLocalized(context) : null;
    }

    public String getPlacement() {
        return mPlacement;
    }

    /**
     * Returns null when no base URL is configured. Otherwise appends the placement, then each
     * stored shown id as already_shown[0], already_shown[1] and so on in storage order, then one
     * 1/0 flag per configured installed-app parameter, then device info from AnalyticsDeviceInfo.
     */
    public String buildHeadRequestUrl(Context context) {
        String url = Settings.getWebProBannerBaseUrl(context);
        if (TextUtils.isEmpty(url))
            return null;

        Uri.Builder builder = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter(PLACEMENT_QUERY_PARAMETER_NAME, mPlacement);

        try {
            synchronized (sWriteShownPlacementLock) {
                SharedPreferences placementsPrefs = getShownPlacementsPrefs(context, mIsPro);
                String currentPlacementsIds = placementsPrefs.getString(this.mPlacement, null);
                if (!TextUtils.isEmpty(currentPlacementsIds)) {
                    JsonArray array = new JsonParser().parse(currentPlacementsIds).getAsJsonArray();
                    int count = array.size();
                    for (int i = 0; i < count; i++) {
                        String value = array.get(i).getAsString();
                        builder.appendQueryParameter("already_shown[" + i + "]", value);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.recordException(t, context);
        }

        // Maps package name to query parameter name: an entry for package p named "has_p" appends
        // has_p=1 when p is installed and has_p=0 otherwise. Entries with an empty key or value
        // are skipped.
        Map<String, String> params = Settings.getPlacementsInstalledParams(context, mPlacement);
        if (!UtilsCommon.isEmptyMap(params)) {
            for (String packageName : params.keySet()) {
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                String paramName = params.get(packageName);
                if (TextUtils.isEmpty(paramName)) {
                    continue;
                }
                builder.appendQueryParameter(paramName,
                        Utils.isAppInstalled(packageName, context) ? "1" : "0");
            }
        }

        AnalyticsDeviceInfo.getInstance(context).addParamsToUriBuilder(context, builder);

        return builder.build().toString();
    }

    /**
     * Appends the path segments "id" and the id, so base path /banner with id 42 becomes
     * /banner/id/42, then the same installed-app flags as the HEAD request, without shown history
     * or device info.
     */
    public String buildGetRequestUrl(Context context, String url, String id) {
        Uri.Builder builder = Uri.parse(url)
                .buildUpon()
                .appendPath("id")
                .appendPath(id);

        Map<String, String> params = Settings.getPlacementsInstalledParams(context, mPlacement);
        if (!UtilsCommon.isEmptyMap(params)) {
            for (String packageName : params.keySet()) {
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                String paramName = params.get(packageName);
                if (TextUtils.isEmpty(paramName)) {
                    continue;
                }
                builder.appendQueryParameter(paramName,
                        Utils.isAppInstalled(packageName, context) ? "1" : "0");
            }
        }

        return builder.build().toString();
    }

    private synchronized String getEtag(Context context) {
        return getBannerPrefs(context, mIsPro).getString(PREFS_ETAG_PREFIX + mPlacement, null);
    }

    private synchronized String getId(Context context) {
        return getBannerPrefs(context, mIsPro).getString(PREFS_ID_PREFIX + mPlacement, null);
    }

    public static class BannerInfo {
        public final String id;
        public final String etag;
        public final File cacheFile;

        public BannerInfo(String id, String etag, File cacheFile) {
            this.id = id;
            this.etag = etag;
            this.cacheFile = cacheFile;
        }
    }

    /**
     * Returns null until setIdAndEtag has stored an id; cacheFile is null when no etag is stored,
     * and the file itself may not exist, so callers check it.
     */
    public synchronized BannerInfo getBannerInfo(Context context) throws IOException {
        String id = getId(context);
        if (id == null)
            return null;

        String etag = getEtag(context);
        File cacheFile = Banner.getCacheFile(context, etag, mIsPro);

        return new BannerInfo(id, etag, cacheFile);
    }

    public boolean isPreloaded() {
        return isPreloaded(mPlacement);
    }

    /**
     * Cache files live in the placements or placements_pro cache subdirectory and are named by
     * etag, so etag "abc" gives abc.html; an empty etag yields null.
     */
    public static File getCacheFile(@NonNull Context context,
                                    String etag, boolean isPro) throws IOException {
        return UtilsCommon.isEmpty(etag)
                ? null : new File(Utils.getCacheSubDir(context, isPro ? CACHE_PRO_DIR : CACHE_DIR),
                etag + HTML_FILE_EXTENSION);
    }

    public File getCacheFile(@NonNull Context context) throws IOException {
        String etag = getEtag(context);
        return getCacheFile(context, etag, mIsPro);
    }

    public boolean hasCacheFile(Context context) {
        try {
            File file = getCacheFile(context);
            return file != null && file.exists();
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.recordException(t, context);
        }
        return false;
    }

    public static String buildAssetsWebLink(@NonNull String fileName) {
        return "file:///android_asset/" + ASSETS_DIR + File.separator
                + fileName + HTML_FILE_EXTENSION;
    }

    /**
     * The assets map entries carry the .html extension themselves (hasAssetsFile matches on it),
     * so unlike the static overload none is added here.
     */
    public String buildAssetsWebLink(@NonNull Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("file:///android_asset/")
                .append(ASSETS_DIR)
                .append(File.separator);
        String assetsFileName = getAssetsFileName(context, mPlacement);
        builder.append(assetsFileName);
        return builder.toString();
    }

    /**
     * Uses mIsPro, so a pro banner always reports false because getAssetsFileMap returns null for
     * pro.
     */
    public boolean hasAssetsFile(@NonNull Context context) {
        Map<String, LocalizedString> map = getAssetsFileMap(context, mIsPro);
        return map != null && map.containsKey(mPlacement);
    }

    /**
     * Moves the downloaded temp file to the etag-named cache file; if the rename fails, for
     * example across file systems, the contents are copied instead. Returns false only when the
     * copy fails too.
     */
    private synchronized boolean setCacheFile(@NonNull Context context, File tmpFile, String etag) {
        File cacheFile = null;

        try {
            cacheFile = getCacheFile(context, etag, mIsPro);
            if (!tmpFile.renameTo(cacheFile)) {
                throw new IOException(tmpFile + " renameTo " + cacheFile + " is failed");
            }
        } catch (Throwable t) {
            Log.e(TAG, "placement=" + mPlacement, t);
            AnalyticsUtils.recordException(t, context);
            // try copy
            InputStream is = null;
            try {
                is = new FileInputStream(tmpFile);
                UtilsCommon.copyToFile(is, cacheFile);
            } catch (Throwable t1) {
                Log.e(TAG, "placement=" + mPlacement, t1);
                AnalyticsUtils.recordException(t1, context);
                return false;
            } finally {
                UtilsCommon.closeSilently(is);
            }
        }

        return true;
    }

    /**
     * The id and etag are written only after the cache file has been placed, so the stored prefs
     * are left unchanged when the file could not be written.
     */
    public synchronized boolean setIdEtagCache(@NonNull Context context,
                                               String id, String etag, File tmpFile) {
        if (setCacheFile(context, tmpFile, etag)) {
            setIdAndEtag(context, id, etag);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the placement and the pro flag travel in the parcel; the prefs-backed state is read
     * again through the receiver's Context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlacement);
        dest.writeInt(mIsPro ? 1 : 0);
    }

    public static final Parcelable.ClassLoaderCreator<Banner> CREATOR
            = new Parcelable.ClassLoaderCreator<Banner>() {
        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }

        @Override
        public Banner createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public Banner createFromParcel(Parcel source, ClassLoader loader) {
            return new Banner(source, loader);
        }
    };

    /**
     * Reads in the same order writeToParcel writes: the placement first, then the pro flag.
     */
    private Banner(Parcel in, ClassLoader loader) {
        this(in.readString(),
                UtilsCommon.readBoolean(in));
    }

}
