package com.norvenia.stickers.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ApplicationVersionSignature;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Common helpers: log tags, lifecycle checks of screens and views, empty and equal checks, API
 * levels, network state, streams, parcels and Glide defaults.
 */
public class UtilsCommon {

    private static final String TAG = getTag(UtilsCommon.class);

    /** Log tags are limited to 23 characters on older platforms. */
    public static final int MAX_TAG_LENGTH = 23;

    /** A second click on the same view within this time is ignored. */
    public static final long CLICK_BLOCK_MILLIS = 500;

    private static final WeakHashMap<View, Long> lastClickTimes = new WeakHashMap<>();

    public static String getTag(Class<?> cls) {
        String name = cls.getSimpleName();
        if (TextUtils.isEmpty(name)) {
            name = cls.getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    // ---- Lifecycle: one check, reached under the names its callers use ----

    /**
     * True when the activity is absent, finishing or destroyed: its views and dialogs must not be
     * touched any more.
     */
    public static boolean isDead(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * True when the fragment is absent, not added (or detached), or its activity is dead.
     */
    public static boolean isDead(Fragment fragment) {
        return fragment == null || !fragment.isAdded() || fragment.isDetached()
                || isDead(fragment.getActivity());
    }

    /**
     * A context is dead when it is (or wraps) a dead activity; other contexts stay alive.
     */
    public static boolean isDead(Context context) {
        if (context == null) return true;
        Activity activity = findActivity(context);
        return activity != null && isDead(activity);
    }

    /**
     * A view is dead when it is absent or its context is a dead activity.
     */
    public static boolean isDead(View view) {
        return view == null || isDead(view.getContext());
    }

    public static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }

    public static boolean isDestroyed(Activity activity) {
        return isDead(activity);
    }

    public static boolean isDestroyed(Fragment fragment) {
        return isDead(fragment);
    }

    public static boolean isDestroyed(Context context) {
        return isDead(context);
    }

    public static boolean isFinishingOrDestroyed(Activity activity) {
        return isDead(activity);
    }

    public static boolean isActivityDead(Activity activity) {
        return isDead(activity);
    }

    public static boolean isFragmentDead(Fragment fragment) {
        return isDead(fragment);
    }

    public static boolean isContextDead(Context context) {
        return isDead(context);
    }

    public static boolean isViewDead(View view) {
        return isDead(view);
    }

    public static boolean isUnavailable(Activity activity) {
        return isDead(activity);
    }

    public static boolean isInvalid(View view) {
        return isDead(view);
    }

    public static boolean isInvalid(Context context) {
        return isDead(context);
    }

    /**
     * True when the view is dead or no longer attached to a window.
     */
    public static boolean isDetached(View view) {
        return isDead(view) || !view.isAttachedToWindow();
    }

    /**
     * True when the same view was clicked less than CLICK_BLOCK_MILLIS ago; otherwise the click
     * is recorded and allowed.
     */
    public static boolean isClickBlocked(View view) {
        final long now = SystemClock.uptimeMillis();
        synchronized (lastClickTimes) {
            Long last = lastClickTimes.get(view);
            if (last != null && now - last < CLICK_BLOCK_MILLIS) {
                return true;
            }
            lastClickTimes.put(view, now);
        }
        return false;
    }

    // ---- Empty checks ----

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Uri uri) {
        return uri == null || Uri.EMPTY.equals(uri) || uri.toString().isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(long[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }

    public static boolean isEmptyUri(Uri uri) {
        return isEmpty(uri);
    }

    public static boolean isUriEmpty(Uri uri) {
        return isEmpty(uri);
    }

    public static boolean isEmptyArray(Object[] array) {
        return isEmpty(array);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return isEmpty(map);
    }

    // ---- Equality ----

    /**
     * Null-safe equality; arrays are compared by content.
     */
    public static boolean isEqual(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return isEqual(a, b);
    }

    /**
     * Compares two bundles by their keys and values; nested bundles are compared the same way.
     */
    public static boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        Set<String> keys = a.keySet();
        if (!keys.equals(b.keySet())) return false;
        for (String key : keys) {
            Object va = a.get(key);
            Object vb = b.get(key);
            if (va instanceof Bundle && vb instanceof Bundle) {
                if (!bundlesEqual((Bundle) va, (Bundle) vb)) return false;
            } else if (!isEqual(va, vb)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (or a colour name); null when empty or invalid.
     */
    public static Integer parseColor(String color) {
        if (isEmpty(color)) return null;
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Bad colour: " + color);
            return null;
        }
    }

    public static boolean toBoolean(int value) {
        return value != 0;
    }

    // ---- API levels and device ----

    public static boolean isApi(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    public static boolean hasKitKat() {
        return isApi(Build.VERSION_CODES.KITKAT);
    }

    public static boolean hasLollipop() {
        return isApi(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAtLeastLollipop() {
        return hasLollipop();
    }

    public static boolean checkLollipop() {
        return hasLollipop();
    }

    /** Whether the device runs the Lollipop drawing features (elevation, reveal) callers use. */
    public static boolean checkDevice() {
        return hasLollipop();
    }

    public static boolean hasMarshmallow() {
        return isApi(Build.VERSION_CODES.M);
    }

    public static boolean hasNougat() {
        return isApi(Build.VERSION_CODES.N);
    }

    public static boolean isOreoOrLater() {
        return isApi(Build.VERSION_CODES.O);
    }

    public static boolean hasPie() {
        return isApi(Build.VERSION_CODES.P);
    }

    public static boolean isApi28OrLater() {
        return hasPie();
    }

    public static boolean hasAndroidQ() {
        return isApi(Build.VERSION_CODES.Q);
    }

    /**
     * MediaStore mini thumbnails by row id are served up to Android P; later they are deprecated.
     */
    public static boolean supportsGifThumbnails() {
        return !hasAndroidQ();
    }

    /**
     * At least 4 cores and 256 MB of heap.
     */
    public static boolean isHighEndDevice() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.availableProcessors() >= 4 && runtime.maxMemory() >= 256L * 1024 * 1024;
    }

    public static boolean isLoggingEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasExternalStorage() {
        return isExternalStorageAvailable();
    }

    // ---- Display and views ----

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Animates the layout change that the caller makes next on the view (size, margins,
     * position), from the root of its window.
     */
    public static void prepareLayoutChange(View view) {
        if (view == null || !view.isLaidOut()) return;
        View root = view.getRootView();
        if (root instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) root);
        }
    }

    public static void prepareView(View view) {
        prepareLayoutChange(view);
    }

    // ---- Network ----

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isHttpUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isRemoteUri(Uri uri) {
        return isHttpUri(uri);
    }

    // ---- Streams ----

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable e) {
            Log.w(TAG, "close failed", e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        closeSilently(closeable);
    }

    /**
     * Writes the whole stream to the file (replacing it). The input stream is left open.
     */
    public static void copyToFile(InputStream is, File file) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
        } finally {
            closeSilently(os);
        }
    }

    public static void copy(InputStream is, File file) throws IOException {
        copyToFile(is, file);
    }

    public static void copyStreamToFile(InputStream is, File file) throws IOException {
        copyToFile(is, file);
    }

    // ---- Bundles and parcels ----

    /**
     * Makes app Parcelables in the intent extras and the saved state unmarshal with the app's
     * class loader.
     */
    public static void prepareExtras(Context context, Intent intent, Bundle savedInstanceState) {
        ClassLoader classLoader = getClassLoader(context);
        if (intent != null) {
            intent.setExtrasClassLoader(classLoader);
        }
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(classLoader);
        }
    }

    public static void setupBundles(Context context, Bundle arguments, Bundle savedInstanceState) {
        ClassLoader classLoader = getClassLoader(context);
        if (arguments != null) {
            arguments.setClassLoader(classLoader);
        }
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(classLoader);
        }
    }

    private static ClassLoader getClassLoader(Context context) {
        return context != null ? context.getClassLoader() : UtilsCommon.class.getClassLoader();
    }

    /**
     * Logs each key and value of the bundle (when logging is enabled for the app).
     */
    public static void logBundle(Context context, Bundle bundle, String tag) {
        if (context == null || !isLoggingEnabled(context)) return;
        final String logTag = isEmpty(tag) ? TAG : tag;
        if (bundle == null) {
            Log.d(logTag, "Bundle: null");
            return;
        }
        bundle.setClassLoader(getClassLoader(context));
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Log.d(logTag, key + " = " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        }
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel in) {
        return toBoolean(in.readInt());
    }

    /**
     * Writes the size (-1 for null) and then each item as a Parcelable with its class name.
     */
    public static void writeList(Parcel dest, List<? extends Parcelable> list, int flags) {
        if (list == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(list.size());
        for (Parcelable item : list) {
            dest.writeParcelable(item, flags);
        }
    }

    /**
     * Reads a list written by writeList; null if null was written.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public static <T extends Parcelable> ArrayList<T> readList(Parcel in, ClassLoader classLoader) {
        int size = in.readInt();
        if (size < 0) return null;
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add((T) in.readParcelable(classLoader));
        }
        return list;
    }

    public static void writeArrayList(Parcel dest, List<? extends Parcelable> list, int flags) {
        writeList(dest, list, flags);
    }

    public static <T extends Parcelable> ArrayList<T> readArrayList(Parcel in, ClassLoader classLoader) {
        return readList(in, classLoader);
    }

    // ---- Glide defaults ----

    /**
     * RGB_565 on low-RAM devices, ARGB_8888 elsewhere.
     */
    public static DecodeFormat getDecodeFormat(Context context) {
        ActivityManager am = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice() ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888;
    }

    public static RequestOptions getGlideDefaults(Context context) {
        return new RequestOptions().format(getDecodeFormat(context));
    }

    public static RequestOptions getImageLoadOptions(Context context) {
        return getGlideDefaults(context);
    }

    public static RequestOptions glideOption(Context context) {
        return getGlideDefaults(context);
    }

    /**
     * Signature of app-bundled images: it changes with the app version.
     */
    public static Key getGlideSignature(Context context) {
        return ApplicationVersionSignature.obtain(context);
    }
}
