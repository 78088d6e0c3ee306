/*
 * Static helpers used across the app; the class keeps no instances and only a little state. One
 * thread pool, built when the class loads, runs background work such as push-token requests. The
 * advertising id is cached in a volatile field after a successful background lookup, while the
 * install id, push token and tutorial flags live in the default shared preferences. File helpers
 * build on getCacheDir, which prefers external cache storage, and getShareUri turns those files
 * into FileProvider content uris that grantUriPermission opens to other apps. Many of the other
 * wrappers return null, false or -1 on missing input instead of throwing.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * App-wide helpers: threads, files and share uris, intents, keyboard, toasts, device ids.
 */
public class Utils {

    private static final String TAG = UtilsCommon.getTag(Utils.class);

    /** Every screen is declared with a portrait orientation in the manifest. */
    public static final boolean PORTRAIT_ONLY = true;

    /** Authority of the app's FileProvider (declared in the manifest, paths in xml/file_paths). */
    public static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";
    /** Authority of the app's content uris, used as keys for change notifications. */
    public static final String CONTENT_AUTHORITY = BuildConfig.APPLICATION_ID + ".data";

    /**
     * Keys in the default shared preferences; getPlid, getFcmToken, getFcmTokenUpdateTime and
     * requestFcmToken read or write these.
     */
    private static final String PREF_PLID = "utils_plid";
    private static final String PREF_FCM_TOKEN = "utils_fcm_token";
    private static final String PREF_FCM_TOKEN_TIME = "utils_fcm_token_time";

    /**
     * Created in the static initializer, so the pool exists before any caller can submit work;
     * EXECUTOR refers to this same pool.
     */
    public static final Executor BACKGROUND_EXECUTOR = createExecutor();
    /** Same pool as BACKGROUND_EXECUTOR. */
    public static final Executor EXECUTOR = BACKGROUND_EXECUTOR;

    /**
     * Filled only by a successful lookup in getAid on a background thread. It is volatile so
     * main-thread readers see the value as soon as that thread stores it.
     */
    private static volatile String sAid;

    /**
     * Builds a fixed-size pool: core and maximum size are both the core count, with a minimum of
     * 2. Because the queue is unbounded, extra tasks wait instead of creating more threads or
     * being rejected.
     */
    private static Executor createExecutor() {
        final AtomicInteger count = new AtomicInteger();
        // Threads get the names Utils-background-1, -2, and so on from the shared counter, and run
        // one step below normal priority so UI work wins.
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, "Utils-background-" + count.incrementAndGet());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        };
        int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
        ThreadPoolExecutor executor = new ThreadPoolExecutor(cores, cores, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        // Without this, the core threads would live forever. With it, every thread that sits idle
        // for 30 seconds ends, and the pool can shrink to zero until the next task arrives.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // ---- orientation, threads and hooks

    public static boolean isPortraitOnly() {
        return PORTRAIT_ONLY;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Fails fast with the name of the offending thread instead of letting main-thread-only work
     * run elsewhere.
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Must be called on the main thread, not " + Thread.currentThread().getName());
        }
    }

    /**
     * Pro status comes from the billing layer; checkAds builds on it.
     */
    public static boolean isPro() {
        return BillingWrapper.hasPro();
    }

    /** Ads may only be shown to users without pro. */
    public static boolean checkAds() {
        return !isPro() && AdHelper.isAdsEnabled();
    }

    /** Video results are played and re-encoded with MediaCodec surfaces (API 18+). */
    public static boolean checkVideoSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isTablet() {
        // Uses the system resources, so the answer reflects the device configuration and not any
        // override the app applies to its own resources.
        return isTablet(Resources.getSystem().getConfiguration());
    }

    public static boolean isTablet(Context context) {
        return isTablet(context.getResources().getConfiguration());
    }

    private static boolean isTablet(Configuration configuration) {
        // Uses the same threshold as the sw600dp resource qualifier. For example, a phone at 411dp
        // is not a tablet, and a tablet at 800dp is.
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * This hook and the ones after it only write a debug log line through trace.
     */
    public static void onProCompositionOpen() {
        trace("pro composition opened");
    }

    public static void onVideoResultAdded() {
        trace("video result added");
    }

    public static void onCompositionLogin() {
        trace("composition login requested");
    }

    public static void onToolbarActivityCreated() {
        trace("toolbar activity created");
    }

    public static void onEffectChecked() {
        trace("effect checked");
    }

    public static void onStartProcessing() {
        trace("processing started");
    }

    public static void onTeaserProcessing() {
        trace("teaser processing");
    }

    private static void trace(String event) {
        Log.d(TAG, event);
    }

    // ---- collections, parcels, bundles

    public static boolean isValidIndex(List<?> list, int index) {
        // A null list counts as having no valid index, so callers can skip their own null check.
        return list != null && index >= 0 && index < list.size();
    }

    public static <T> boolean contains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T item : array) {
            // Compares elements with UtilsCommon.equals instead of ==, and returns false for a
            // null array.
            if (UtilsCommon.equals(item, value)) {
                return true;
            }
        }
        return false;
    }

    public static <T> T[] getParcelableArray(Bundle bundle, String key, Class<T[]> arrayClass) {
        if (bundle == null) {
            return null;
        }
        Parcelable[] array = bundle.getParcelableArray(key);
        // The bundle gives back a Parcelable[] at runtime, so casting it straight to T[] would
        // fail. Copying into an array of arrayClass gives a real T[], and an element that is not a
        // T raises ArrayStoreException.
        return array == null ? null : Arrays.copyOf(array, array.length, arrayClass);
    }

    public static <T> T[] readParcelableArray(Parcel in, ClassLoader classLoader, Class<T[]> arrayClass) {
        // Uses the same copy-to-typed-array step as getParcelableArray, for reading from a Parcel.
        Parcelable[] array = in.readParcelableArray(classLoader);
        return array == null ? null : Arrays.copyOf(array, array.length, arrayClass);
    }

    /**
     * A null value removes the key, so getNullableDouble can tell "no value" apart from 0.0
     * through containsKey.
     */
    public static void putNullableDouble(Bundle bundle, String key, Double value) {
        if (value == null) {
            bundle.remove(key);
        } else {
            bundle.putDouble(key, value);
        }
    }

    public static Double getNullableDouble(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key) ? bundle.getDouble(key) : null;
    }

    /** 64-bit FNV-1a hash, a stable id for a string. */
    public static long longHash(String value) {
        // The offset basis and prime are the standard 64-bit FNV values. Each loop step XORs a
        // whole 16-bit char, not single bytes, then multiplies, and long overflow wraps the
        // product modulo 2^64.
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    // ---- uris and urls

    public static Uri parseUri(String value) {
        // Empty or null text gives null instead of a Uri with an empty path.
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    public static Uri toUri(String value) {
        return parseUri(value);
    }

    public static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url));
    }

    /** Trims the url and gives scheme-relative urls ("//host/path") the https scheme. */
    public static String prepareUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        return url.startsWith("//") ? "https:" + url : url;
    }

    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? null : name;
    }

    public static Uri buildContentUri(String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(CONTENT_AUTHORITY)
                .appendEncodedPath(path).build();
    }

    /** Strips the weak-validator prefix and the quotes, so W/"abc" and "abc" both become abc. */
    public static String normalizeEtag(String etag) {
        if (etag == null) {
            return null;
        }
        String value = etag.trim();
        // Strips the weak prefix first, then the quotes. W/"abc" turns into "abc" and then into
        // abc.
        if (value.startsWith("W/") || value.startsWith("w/")) {
            value = value.substring(2);
        }
        // The length check keeps a lone quote character untouched. A pair of quotes with nothing
        // inside becomes empty, and the method then returns null.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value.isEmpty() ? null : value;
    }

    /** Where a chosen photo came from, for analytics: web, camera, gallery, file or the provider. */
    public static String getAnalyticsSource(Context context, Uri uri) {
        if (uri == null) {
            return "unknown";
        }
        String scheme = uri.getScheme();
        // Checks run from most to least specific. A web url gives "web". A file under the cache
        // directory gives "camera", and any other file gives "file". The media provider gives
        // "gallery". Any other content uri gives its own authority, such as "some.app.provider".
        // Any other scheme gives the scheme itself.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return "web";
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            File cacheDir = getCacheDir(context);
            return path != null && cacheDir != null && path.startsWith(cacheDir.getAbsolutePath()) ? "camera" : "file";
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            if ("media".equals(authority) || (authority != null && authority.startsWith("com.android.providers.media"))) {
                return "gallery";
            }
            return authority == null ? "content" : authority;
        }
        return scheme == null ? "unknown" : scheme;
    }

    public static ProcessingResultEvent.Kind getShareKind(Uri resultUri) {
        // A missing result uri counts as an image; otherwise the file extension picks the kind.
        return UtilsCommon.isEmpty(resultUri) ? ProcessingResultEvent.Kind.IMAGE
                : ProcessingResultEvent.Kind.getKindByFileExtension(resultUri);
    }

    // ---- aspects and rects

    public static float getValidAspect(float aspect, float defaultAspect) {
        // Rejects zero, negative, infinite and NaN aspects, so callers can divide by the result
        // and take its log.
        return aspect > 0f && !Float.isInfinite(aspect) && !Float.isNaN(aspect) ? aspect : defaultAspect;
    }

    public static float normalizeAspect(float aspect) {
        return getValidAspect(aspect, 1f);
    }

    /** Index of the aspect (width / height) closest to width x height, or -1 if there is none. */
    public static int getClosestAspectIndex(float[] aspects, int width, int height) {
        if (aspects == null || width <= 0 || height <= 0) {
            return -1;
        }
        // Compares on a log scale, so aspect and its inverse are equally far from square. For
        // 1080x1920 the target is ln 0.5625 ≈ -0.575; with aspects {1, 0.75, 1.333} the distances
        // are 0.575, 0.288 and 0.863, so index 1 wins.
        double target = Math.log((double) width / height);
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < aspects.length; i++) {
            // Entries that are not positive have no log and are skipped. If every entry is
            // skipped, the result stays -1.
            if (aspects[i] <= 0f) {
                continue;
            }
            double distance = Math.abs(Math.log(aspects[i]) - target);
            // Strict less-than means that on a tie the earlier index wins.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** The largest centered crop of the given aspect (width / height), relative to the image (0..1). */
    public static RectF getCropRect(Size size, float aspect) {
        // The result is in fractions of the image, not pixels. Aspects within 0.0001 of the image
        // count as equal and give the full frame.
        float imageAspect = (float) size.width / size.height;
        if (aspect <= 0f || Math.abs(imageAspect - aspect) < 0.0001f) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        if (imageAspect > aspect) {
            // For an image wider than the target, the full height is kept and the width is
            // narrowed. A 4000x3000 image (1.333) cropped to 1 gives w = 0.75 and left = 0.125, so
            // the rect is (0.125, 0, 0.875, 1).
            float w = aspect / imageAspect;
            float left = (1f - w) / 2f;
            return new RectF(left, 0f, left + w, 1f);
        } else {
            // For an image taller than the target, the full width is kept and the height is
            // narrowed. A 3000x4000 image cropped to 1 gives h = 0.75, so the rect is (0, 0.125,
            // 1, 0.875).
            float h = imageAspect / aspect;
            float top = (1f - h) / 2f;
            return new RectF(0f, top, 1f, top + h);
        }
    }

    /** Sorts the edges and clamps the relative rect to 0..1, in place. */
    public static void normalizeRect(RectF rect) {
        // Sorting comes before clamping so that swapped edges are ordered first. With left 1.2 and
        // right -0.1, sorting gives left -0.1 and right 1.2, and clamping then gives 0 and 1.
        rect.sort();
        rect.left = clamp01(rect.left);
        rect.top = clamp01(rect.top);
        rect.right = clamp01(rect.right);
        rect.bottom = clamp01(rect.bottom);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Full HD results are only worth it on screens at least 1080 pixels wide. */
    public static boolean isHighResolutionEnabled(Context context) {
        return getDisplayWidth(context) >= 1080;
    }

    // ---- files

    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // Falls back to internal cache when external storage gives no directory or the directory
        // cannot be created.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    public static File getCacheSubDir(Context context, String name) {
        File dir = new File(getCacheDir(context), name);
        // A failure is only logged and the directory is still returned, so a later write into it
        // is where the error shows up.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Can't create " + dir);
        }
        return dir;
    }

    public static File getResultsDir(Context context) {
        return getCacheSubDir(context, "results");
    }

    public static File getLogDir(Context context) {
        return getCacheSubDir(context, "logs");
    }

    /** Deletes a file or a directory with all its content. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children go first because File.delete refuses a directory that is not empty. The
        // returned value reports only whether the top-level file or directory itself was deleted.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /** A content uri of the FileProvider for a file in the app's cache or files. */
    public static Uri getShareUri(Context context, File file) {
        // FileProvider throws IllegalArgumentException for files outside the paths configured for
        // this authority.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /** Lets every app that can handle the intent read the uri. */
    public static void grantUriPermission(Context context, Intent intent, Uri uri) {
        // The flag covers the activity that finally receives the intent. The loop below also
        // grants read access directly to every package that can resolve the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            if (info.activityInfo != null) {
                context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    public interface OnResultCheckFileExists {
        /** status is null when the file can be read, else the error. */
        void onResult(Throwable status);
    }

    /** Checks off the main thread that a local or content uri can still be opened. */
    public static class CheckFileExists extends AsyncTask<Void, Void, Throwable> {
        private final Context appContext;
        private final Uri uri;
        private final OnResultCheckFileExists listener;

        public CheckFileExists(Uri uri, OnResultCheckFileExists listener) {
            this.uri = uri;
            this.listener = listener;
            // Only a listener that is itself a Context supplies a content resolver; the
            // application context is kept instead of the listener's own context.
            this.appContext = listener instanceof Context ? ((Context) listener).getApplicationContext() : null;
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            try {
                if (uri == null) {
                    return new FileNotFoundException("No uri");
                }
                // A uri with no scheme is treated as a plain file path, as file uris are. Such a
                // file must be a readable regular file, not a directory.
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
                    File file = new File(uri.getPath());
                    return file.isFile() && file.canRead() ? null : new FileNotFoundException(uri.toString());
                }
                if (appContext == null) {
                    return null;
                }
                // The stream is only opened to prove access and is closed right away. Any
                // exception, such as a lost permission, is returned as the status instead of being
                // thrown.
                InputStream is = appContext.getContentResolver().openInputStream(uri);
                if (is == null) {
                    return new FileNotFoundException(uri.toString());
                }
                UtilsCommon.closeSilently(is);
                return null;
            } catch (Throwable t) {
                return t;
            }
        }

        @Override
        protected void onPostExecute(Throwable status) {
            // Runs on the main thread; a cancelled task never calls the listener.
            if (!isCancelled()) {
                listener.onResult(status);
            }
        }
    }

    // ---- device, package and ids

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Gives a string such as "2.5.0 (250)". The catch falls back to the values compiled
            // into BuildConfig.
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        }
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // A lookup that succeeds means the package is installed; only NameNotFoundException is
            // treated as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** The id set in the debug menu, else the device's; never null. */
    public static String getAndroidId(Context context) {
        // A non-empty id set in the debug menu takes precedence over the platform ANDROID_ID.
        String id = EasterEggDialogFragment.customAndroidIdPref.getValue(context);
        if (TextUtils.isEmpty(id)) {
            id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    /**
     * The id set in the debug menu, else the advertising id; "" when play services can't give it
     * (or on the main thread before it is known).
     */
    public static String getAid(Context context) {
        String custom = EasterEggDialogFragment.customAidPref.getValue(context);
        if (!TextUtils.isEmpty(custom)) {
            return custom;
        }
        // The volatile field is read once into a local, so the null check and the returned value
        // see the same value. The main thread never does the blocking lookup and gets "" until a
        // background call has cached the id.
        String aid = sAid;
        if (aid != null || isMainThread()) {
            return aid == null ? "" : aid;
        }
        try {
            // This blocking call runs only off the main thread. A failure leaves sAid null, so a
            // later background call tries again.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            aid = info == null ? null : info.getId();
            sAid = aid;
        } catch (Throwable t) {
            Log.w(TAG, "No advertising id: " + t);
        }
        return aid == null ? "" : aid;
    }

    /** A random id made on the first call and kept for the life of the install. */
    public static String getPlid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Locking on the class keeps two threads of this process, both on their first call, from
        // creating and storing two different ids. apply updates the in-memory preferences at once,
        // so the next reader sees the id before it reaches disk.
        synchronized (Utils.class) {
            String plid = prefs.getString(PREF_PLID, null);
            if (plid == null) {
                plid = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_PLID, plid).apply();
            }
            return plid;
        }
    }

    /** The activity's class name; portrait variants report the screen they are a variant of. */
    public static String getClassName(Activity activity) {
        Class<?> cls = activity.getClass();
        // Goes up only one level. For example, an EditorActivityPortrait that extends
        // EditorActivity reports EditorActivity's name.
        if (cls.getSimpleName().endsWith("Portrait") && cls.getSuperclass() != null) {
            cls = cls.getSuperclass();
        }
        return cls.getName();
    }

    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the platform reports the process name directly. Older versions scan the
            // running processes for this pid and give null if it is not listed.
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static String getErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        String message = throwable.getLocalizedMessage();
        // Falls back to the simple class name, such as "IOException", when the throwable has no
        // message.
        return TextUtils.isEmpty(message) ? throwable.getClass().getSimpleName() : message;
    }

    /** 999, 1.2K, 12K, 3.4M. */
    public static String formatCount(Context context, long count) {
        if (count < 1000) {
            return Long.toString(count);
        }
        Locale locale = context.getResources().getConfiguration().locale;
        if (count < 1000000) {
            // From 1000 to 9999 there is one decimal in the user's locale, so 1234 gives "1.2K",
            // or "1,2K" where the comma is the decimal mark. From 10000 the count is divided with
            // integer division, so 12345 gives "12K".
            return count < 10000 ? String.format(locale, "%.1fK", count / 1000.0) : (count / 1000) + "K";
        }
        // The same rule applies to millions: 3456789 gives "3.5M" and 12345678 gives "12M".
        return count < 10000000 ? String.format(locale, "%.1fM", count / 1000000.0) : (count / 1000000) + "M";
    }

    // ---- tutorials: each one is marked by name once it was shown

    public static boolean isTutorialShown(Context context, String name) {
        // Each tutorial has its own flag under the key "tutorial_shown_" plus its name, and an
        // unknown name reads as not shown.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("tutorial_shown_" + name, false);
    }

    public static void setTutorialShown(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean("tutorial_shown_" + name, true).apply();
    }

    // ---- push token (Firebase stand-in in stubs/)

    public interface FcmTokenCallback {
        /**
         * time is the stored update time in milliseconds; it is 0 if no token has ever been
         * stored.
         */
        void onComplete(boolean success, long time);
    }

    /**
     * Gives null until requestFcmToken has stored a token.
     */
    public static String getFcmToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(PREF_FCM_TOKEN, null);
    }

    public static long getFcmTokenUpdateTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getLong(PREF_FCM_TOKEN_TIME, 0L);
    }

    /** Asks for the current push token off the main thread and stores it with its time. */
    public static void requestFcmToken(Context context, final FcmTokenCallback callback) {
        final Context appContext = context.getApplicationContext();
        BACKGROUND_EXECUTOR.execute(() -> {
            boolean success = false;
            // Starts from the stored time, so a failed or empty request reports the previous
            // update time instead of 0 or the current time.
            long time = getFcmTokenUpdateTime(appContext);
            try {
                String token = FirebaseInstanceId.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) {
                    time = System.currentTimeMillis();
                    // The token and its time are written in one edit, so the stored time always
                    // matches the stored token.
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putString(PREF_FCM_TOKEN, token)
                            .putLong(PREF_FCM_TOKEN_TIME, time)
                            .apply();
                    success = true;
                }
            } catch (Throwable t) {
                Log.w(TAG, "requestFcmToken", t);
            }
            if (callback != null) {
                // The callback runs on the pool thread, not on the main thread, so UI work in it
                // must be posted back.
                callback.onComplete(success, time);
            }
        });
    }

    // ---- services

    public static ComponentName startService(Context context, Intent intent) {
        // Returns null when no matching service is found.
        return context.startService(intent);
    }

    /** Like startService, but a refused start (background limits) is only logged. */
    public static boolean startServiceSafe(Context context, Intent intent) {
        try {
            // On Android O and later, starting a service from the background throws
            // IllegalStateException; this returns false in that case and also when no service was
            // found.
            return startService(context, intent) != null;
        } catch (Throwable t) {
            Log.w(TAG, "startServiceSafe " + intent, t);
            return false;
        }
    }

    /** Since Android O a background app may not start services. */
    public static boolean canStartService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        // getMyMemoryState fills the info for this process. A lower importance value means more
        // important, so a foreground process or one with a foreground service passes, and a merely
        // visible one does not.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am == null ? null : am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Both the class name and the package must match, so a service with the same class
                // name in another app does not count.
                if (info.service != null && serviceClass.getName().equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- fragments, transitions, views

    /** Adds the (dialog) fragment unless the manager is gone; allowed after the state is saved. */
    public static boolean showDialogFragment(FragmentManager fm, Fragment fragment, String tag) {
        // Committing to a destroyed manager throws, so that case returns false instead.
        if (fm == null || fm.isDestroyed()) {
            return false;
        }
        // The add is committed even after the state is saved; if the activity is then recreated,
        // the dialog can be lost instead of crashing.
        fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        return true;
    }

    /** The fragment a FragmentPagerAdapter made for the page, if it exists. */
    public static Fragment getPagerFragment(FragmentManager fm, ViewPager viewPager, long position) {
        if (fm == null || viewPager == null || position < 0) {
            return null;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        // Only a FragmentPagerAdapter can map the position to an item id; for other adapters, the
        // position itself is used.
        long itemId = adapter instanceof FragmentPagerAdapter
                ? ((FragmentPagerAdapter) adapter).getItemId((int) position) : position;
        // The tag is the one FragmentPagerAdapter gives each page, "android:switcher:<pager
        // id>:<item id>". Page 2 with the default ids is found under "android:switcher:<id>:2".
        return fm.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + itemId);
    }

    @SafeVarargs
    public static ActivityOptionsCompat createTransitionOptions(Activity activity, Pair<View, String>... pairs) {
        List<Pair<View, String>> valid = new ArrayList<>();
        if (pairs != null) {
            for (Pair<View, String> pair : pairs) {
                // Pairs with a null view or a null name are dropped; if none are left, the options
                // carry no shared elements.
                if (pair != null && pair.first != null && pair.second != null) {
                    valid.add(pair);
                }
            }
        }
        @SuppressWarnings("unchecked")
        Pair<View, String>[] array = valid.toArray(new Pair[0]);
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, array);
    }

    @SafeVarargs
    public static ActivityOptionsCompat makeSceneTransitionOptions(Activity activity, Pair<View, String>... pairs) {
        // Another name for createTransitionOptions, with the same filtering.
        return createTransitionOptions(activity, pairs);
    }

    /** One shared element: the view under its own transition name. */
    public static ActivityOptionsCompat makeSceneTransitionOptions(Activity activity, View view) {
        String name = view == null ? null : ViewCompat.getTransitionName(view);
        // A view with no transition name cannot be a shared element, so basic options without a
        // transition are returned.
        if (name == null) {
            return ActivityOptionsCompat.makeBasic();
        }
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, name);
    }

    /** Shared-element name of a template's image, the same on the list and the opened screen. */
    public static void setTransitionName(View view, long templateId) {
        if (view != null) {
            // Gives names such as "template_42". The list item and the opened screen must both
            // call this with the same id for the transition to pair them.
            ViewCompat.setTransitionName(view, "template_" + templateId);
        }
    }

    /** Keeps the template on the item view (for its clicks) and sets whether it is enabled. */
    public static void bindTemplate(View itemView, TemplateModel template, boolean enabled) {
        // Click handlers can read the template back from the view's tag.
        itemView.setTag(template);
        itemView.setEnabled(enabled);
    }

    /** Shows the pro or new badge of the template; returns whether the container is visible. */
    public static boolean bindBadges(View container, TemplateModel template, boolean collapsing) {
        if (container == null) {
            return false;
        }
        boolean visible = template != null && (template.isPro || template.isNew);
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            TextView badge = findTextView(container);
            if (badge != null) {
                // When a template is both pro and new, the pro text is shown.
                badge.setText(template.isPro ? R.string.badge_pro : R.string.badge_new);
            }
        }
        return visible;
    }

    /**
     * Searches depth-first and returns the first TextView found, which may be the view itself.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tinted copy of the drawable (null stays null). */
    public static Drawable tint(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so tinting it does not also tint other
        // drawables loaded from the same resource. wrap makes tinting work on older API levels.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static void tint(ImageView imageView, int color) {
        if (imageView != null) {
            imageView.setImageDrawable(tint(imageView.getDrawable(), color));
        }
    }

    public static void tint(MenuItem item, int color) {
        // Items without an icon are left alone.
        if (item != null && item.getIcon() != null) {
            item.setIcon(tint(item.getIcon(), color));
        }
    }

    public static void tint(Menu menu, int color) {
        if (menu == null) {
            return;
        }
        // Tints every icon of the menu's top-level items; items without icons are skipped.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                item.setIcon(tint(icon, color));
            }
        }
    }

    public static void tintProgressBar(ProgressBar progressBar, int colorResId) {
        if (progressBar != null) {
            // colorResId is a color resource resolved through the progress bar's own context,
            // unlike the other overload, which always uses the accent color.
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(progressBar.getContext(), colorResId)));
        }
    }

    /** Removes a one-shot layout listener, from the view's current observer if the old one died. */
    public static void removeOnGlobalLayoutListener(View view, android.view.ViewTreeObserver observer,
                                                    android.view.ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Calling a dead observer throws IllegalStateException, so the view's current observer is
        // used instead.
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(listener);
        } else if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public static void tintProgressBar(Context context, ProgressBar progressBar) {
        if (progressBar != null) {
            // Always uses the app's accent color, resolved through the given context.
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
        }
    }

    public static void evaluateJavascript(WebView webView, String script, ValueCallback<String> callback) {
        // Null or empty scripts are skipped. WebView requires this call on the thread it was
        // created on.
        if (webView != null && !TextUtils.isEmpty(script)) {
            webView.evaluateJavascript(script, callback);
        }
    }

    public static RequestOptions defaultGlideOptions() {
        // AUTOMATIC lets Glide choose what to cache on disk for each source; dontAnimate turns off
        // the fade-in when an image loads.
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).dontAnimate();
    }

    // ---- keyboard

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Falls back to the focused view, because hiding needs a window token. With neither view
        // available, nothing happens.
        View target = view != null ? view : activity.getCurrentFocus();
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        // Focus comes first, because the input method shows the keyboard for the view that has
        // focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static Unregistrar setKeyboardVisibilityListener(Activity activity, KeyboardVisibilityEventListener listener) {
        // The caller must keep the returned Unregistrar and call it, or the listener stays
        // registered with the activity.
        return KeyboardVisibilityEvent.INSTANCE.registerEventListener(activity, listener);
    }

    // ---- messages, clipboard, sharing

    public static ToastCompat showToast(Context context, CharSequence text, ToastType type) {
        // The toast is returned so the caller can cancel it early.
        ToastCompat toast = ToastUtils.makeText(context, text, type);
        toast.show();
        return toast;
    }

    public static ToastCompat showToast(Context context, int textId, ToastType type) {
        return showToast(context, context.getText(textId), type);
    }

    /** A snackbar on screens that host one, a toast elsewhere. */
    public static void showMessage(Activity activity, int textId) {
        // A snackbar is used only when the activity implements the provider and returns a non-null
        // parent view.
        View parent = activity instanceof ToastUtils.SnackbarParentViewProvider
                ? ((ToastUtils.SnackbarParentViewProvider) activity).getSnackbarParentView() : null;
        if (parent != null) {
            Snackbar.make(parent, textId, Snackbar.LENGTH_LONG).show();
        } else {
            showToast(activity, textId, ToastType.MESSAGE);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        // The app name serves as the clip label.
        copyToClipboard(context, context.getString(R.string.app_name), text);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static void shareLink(Activity activity, String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // The chooser has no title and lets the user pick the receiving app each time.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
