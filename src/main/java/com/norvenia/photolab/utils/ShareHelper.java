/*
 * Static helpers for sharing results. They recognise GIF and video results by extension or mime
 * type, find file extensions, blur bitmaps, build share intents for specific apps, and list the
 * apps that accept a result through LoadAppsListAsyncTask. Apart from the constants, the only
 * shared state is the set of tracked paths, guarded by its own lock. shareFileDirectly tries the
 * direct-share apps and returns false when none takes the file, so the caller keeps its own share
 * intent.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;

/**
 * Media types of results and the apps they are shared to.
 */
public class ShareHelper {

    private static final String TAG = UtilsCommon.getTag(ShareHelper.class);

    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    public static final String SNAPCHAT_PACKAGE = "com.snapchat.android";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /** Apps that get the file itself, with the hashtag as its text, without the watermark. */
    private static final Set<String> DIRECT_SHARE_PACKAGES = new HashSet<>(Arrays.asList(FACEBOOK_PACKAGE));

    /**
     * Paths recorded by track for the life of the process; no code here removes entries, and every
     * access locks the set itself.
     */
    private static final Set<String> sTrackedPaths = new HashSet<>();

    // ---- media types

    public static String getPath(Uri uri) {
        // A null uri gives null, which isGif and isVideo treat as neither.
        return uri == null ? null : uri.getPath();
    }

    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        // MimeTypeMap reads the extension from the whole uri string; when that yields none, the
        // extension after the path's last dot is tried.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (TextUtils.isEmpty(extension)) {
            extension = getExtensionOf(uri.getPath());
        }
        // Lowercased before lookup, so PHOTO.JPG maps like photo.jpg; an unknown extension gives
        // null.
        return TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    private static String getExtensionOf(String path) {
        if (path == null) {
            return null;
        }
        // The dot must come after the last slash and must not be the last character: /x/photo.JPG
        // gives JPG, while /a.b/c and /x/file. give null.
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash && dot < path.length() - 1 ? path.substring(dot + 1) : null;
    }

    /** The file extension with its dot, from the uri's path, else from the content type, else .jpg. */
    public static String getExtension(Uri uri, MediaType contentType) {
        // Path first, content type second, .jpg last: /r/abc with image/png gives .png and with no
        // type .jpg; the result is lowercased and starts with a dot.
        String extension = uri == null ? null : getExtensionOf(uri.getPath());
        if (TextUtils.isEmpty(extension) && contentType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType.type() + "/" + contentType.subtype());
        }
        return "." + (TextUtils.isEmpty(extension) ? "jpg" : extension.toLowerCase(Locale.US));
    }

    public static boolean isGifExtension(String extension) {
        return "gif".equalsIgnoreCase(extension);
    }

    public static boolean isVideoExtension(String extension) {
        // Only these five extensions count as video, compared ignoring case.
        return "mp4".equalsIgnoreCase(extension) || "webm".equalsIgnoreCase(extension)
                || "3gp".equalsIgnoreCase(extension) || "mkv".equalsIgnoreCase(extension)
                || "mov".equalsIgnoreCase(extension);
    }

    public static boolean isGifMimeType(String mimeType) {
        return "image/gif".equalsIgnoreCase(mimeType);
    }

    public static boolean isVideoMimeType(String mimeType) {
        // Any video/ subtype counts, e.g. video/quicktime.
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("video/");
    }

    public static boolean isAnimatedMimeType(String mimeType) {
        return isGifMimeType(mimeType) || isVideoMimeType(mimeType);
    }

    /** A path, file name, extension or mime type that means a GIF. */
    public static boolean isGif(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // The same value is tried as a mime type, as a bare extension and as a path, so image/gif,
        // GIF and /a/b.gif all match.
        return isGifMimeType(value) || isGifExtension(value) || isGifExtension(getExtensionOf(value));
    }

    /** A path, file name, extension or mime type that means a video. */
    public static boolean isVideo(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return isVideoMimeType(value) || isVideoExtension(value) || isVideoExtension(getExtensionOf(value));
    }

    // ---- results seen once

    public static boolean isTracked(String path) {
        // Lookups and additions lock the set, so calls from different threads don't corrupt it.
        synchronized (sTrackedPaths) {
            return sTrackedPaths.contains(path);
        }
    }

    public static void track(String path) {
        synchronized (sTrackedPaths) {
            sTrackedPaths.add(path);
        }
    }

    // ---- errors

    public static void logException(Throwable t) {
        Log.e(TAG, "Caught", t);
    }

    /**
     * Reporting only logs, the same as logException.
     */
    public static void reportException(Throwable t) {
        logException(t);
    }

    // ---- arrays and bitmaps

    public static <T, U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        // Delegates to Arrays.copyOf: a shorter length truncates, a longer one pads with null, and
        // an element that doesn't fit newType throws ArrayStoreException.
        return Arrays.copyOf(original, newLength, newType);
    }

    /** Box blur of a mutable bitmap, in place: two passes of the given radius each way. */
    public static void blur(Bitmap bitmap, int radius) {
        // Null, immutable bitmaps and a radius below 1 are left untouched, since the result is
        // written back with setPixels.
        if (bitmap == null || !bitmap.isMutable() || radius < 1) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two arrays of w*h ints are allocated, e.g. 2 x 4 MB for a 1000x1000 bitmap.
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into buffer and columns back into pixels, so after both
        // passes the result is in pixels; repeating the box blur softens its edges.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        // One routine serves both directions: horizontal walks h rows of w pixels, vertical walks
        // w columns of h pixels in the same row-major array.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so border pixels average fewer samples:
                // radius 2 at i = 0 takes k = 0..2, n = 3. The cost grows with radius, about
                // w*h*(2*radius+1) reads per direction.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = horizontal ? in[line * w + k] : in[k * w + line];
                    // Alpha is shifted unsigned, so an alpha of 0xFF adds 255 rather than a
                    // negative value.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Each channel is the floored average: red values 10, 11 and 12 over n = 3 give
                // 11.
                int value = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
                if (horizontal) {
                    out[line * w + i] = value;
                } else {
                    out[i * w + line] = value;
                }
            }
        }
    }

    // ---- share targets

    public static boolean isInstagram(String packageName) {
        return INSTAGRAM_PACKAGE.equals(packageName);
    }

    public static boolean isSnapchat(String packageName) {
        return SNAPCHAT_PACKAGE.equals(packageName);
    }

    public static boolean canShare(ResolveInfo info) {
        // Only exported and enabled activities can be started by another app's intent; a missing
        // activityInfo counts as not shareable.
        return info != null && info.activityInfo != null && info.activityInfo.exported
                && info.activityInfo.enabled;
    }

    public static boolean canShareFileDirectly(String packageName) {
        // Null-safe membership test against the direct-share set.
        return packageName != null && DIRECT_SHARE_PACKAGES.contains(packageName);
    }

    /**
     * Hands the file straight to the app, with the hashtag as its text. Returns false when the
     * app can't take it, so the caller falls back to its own share intent.
     */
    public static boolean shareFileDirectly(Activity activity, String path, String hashtag) {
        if (activity == null || TextUtils.isEmpty(path)) {
            return false;
        }
        // Each listed app is tried in turn. An app that is missing, can't resolve the intent or
        // throws while starting is skipped, and only a started activity returns true.
        for (String packageName : DIRECT_SHARE_PACKAGES) {
            if (!Utils.isAppInstalled(packageName, activity)) {
                continue;
            }
            try {
                File file = new File(path);
                // The uri from Utils.getShareUri is passed to Utils.grantUriPermission together
                // with the intent before the activity starts.
                Uri uri = Utils.getShareUri(activity.getApplicationContext(), file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(packageName);
                intent.setType(isVideo(path) ? "video/*" : "image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                if (!TextUtils.isEmpty(hashtag)) {
                    intent.putExtra(Intent.EXTRA_TEXT, hashtag);
                }
                // Checked before granting or starting, so an app without a matching activity is
                // passed over instead of throwing.
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    continue;
                }
                Utils.grantUriPermission(activity, intent, uri);
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | IllegalArgumentException e) {
                Log.w(TAG, "shareFileDirectly " + packageName, e);
            }
        }
        return false;
    }

    /** Snapchat's share extras: sticker, link, caption and where the caption goes. */
    public static void putSnapchatExtras(Context context, Intent intent, String stickerUrl, String attachmentUrl,
                                         String captionText, Double captionPosX, Double captionPosY,
                                         Double captionRotation, Double captionWidth, Double captionHeight) {
        // Setting the package makes the intent reach only Snapchat, and CLIENT_APP_PACKAGE names
        // the calling app.
        intent.setPackage(SNAPCHAT_PACKAGE);
        intent.putExtra("CLIENT_APP_PACKAGE", context.getPackageName());
        // Empty strings and null numbers are left out rather than sent as empty extras; numbers go
        // in as primitive doubles.
        if (!TextUtils.isEmpty(stickerUrl)) {
            intent.putExtra("stickerUrl", stickerUrl);
        }
        if (!TextUtils.isEmpty(attachmentUrl)) {
            intent.putExtra("attachmentUrl", attachmentUrl);
        }
        if (!TextUtils.isEmpty(captionText)) {
            intent.putExtra("captionText", captionText);
        }
        putIfSet(intent, "captionPosX", captionPosX);
        putIfSet(intent, "captionPosY", captionPosY);
        putIfSet(intent, "captionRotation", captionRotation);
        putIfSet(intent, "captionWidth", captionWidth);
        putIfSet(intent, "captionHeight", captionHeight);
    }

    private static void putIfSet(Intent intent, String key, Double value) {
        if (value != null) {
            intent.putExtra(key, value.doubleValue());
        }
    }

    public static HashTagHelper createHashTagHelper(HashTagHelper.OnHashTagClickListener listener) {
        return new HashTagHelper(0xFF1E88E5, listener);
    }

    /**
     * Finds the apps that take a result of the kind, leaving out the ignored packages; the
     * preferred packages come first, in their order, then the others by name.
     */
    public static class LoadAppsListAsyncTask extends AsyncTask<Void, Void, List<AppShareItem>> {

        /**
         * Runs on the main thread once the list is built; it is not called when the task was
         * cancelled.
         */
        public interface OnResultCallback {
            void onResult(List<AppShareItem> appsList);
        }

        private final Context appContext;
        private final List<String> ignoredPackages;
        private final List<String> preferredPackages;
        private final ProcessingResultEvent.Kind kind;
        private final OnResultCallback callback;

        public LoadAppsListAsyncTask(Context context, List<String> ignoredPackages, List<String> preferredPackages,
                                     ProcessingResultEvent.Kind kind, OnResultCallback callback) {
            // Only the application context is kept, so the task doesn't hold an activity while it
            // runs.
            this.appContext = context.getApplicationContext();
            // Null lists become empty, so the later contains and indexOf calls need no null
            // checks.
            this.ignoredPackages = ignoredPackages != null ? ignoredPackages : Collections.<String>emptyList();
            this.preferredPackages = preferredPackages != null ? preferredPackages : Collections.<String>emptyList();
            this.kind = kind;
            this.callback = callback;
        }

        @Override
        protected List<AppShareItem> doInBackground(Void... voids) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(kind == ProcessingResultEvent.Kind.VIDEO ? "video/*"
                    : kind == ProcessingResultEvent.Kind.URL ? "text/plain" : "image/*");
            final PackageManager pm = appContext.getPackageManager();
            // Copied into a list of its own before sorting.
            List<ResolveInfo> infos = new ArrayList<>(pm.queryIntentActivities(intent, 0));
            List<AppShareItem> items = new ArrayList<>(infos.size());
            // Preferred packages sort by their position in preferredPackages; all others share
            // Integer.MAX_VALUE and fall back to their labels, ignoring case. With preferred
            // [instagram, facebook], those two come first in that order, then the rest
            // alphabetically.
            Collections.sort(infos, (a, b) -> {
                int ia = preferredIndex(a), ib = preferredIndex(b);
                if (ia != ib) {
                    return Integer.compare(ia, ib);
                }
                return String.valueOf(a.loadLabel(pm)).compareToIgnoreCase(String.valueOf(b.loadLabel(pm)));
            });
            String ownPackage = appContext.getPackageName();
            for (ResolveInfo info : infos) {
                // Checked per item; a cancelled task returns null, which onPostExecute ignores.
                if (isCancelled()) {
                    return null;
                }
                String packageName = info.activityInfo == null ? null : info.activityInfo.packageName;
                // Leaves out entries without a package, this app itself, ignored packages and
                // activities that canShare rejects.
                if (packageName == null || ownPackage.equals(packageName)
                        || ignoredPackages.contains(packageName) || !canShare(info)) {
                    continue;
                }
                // Each remaining activity becomes one item, so an app with several send activities
                // appears more than once.
                items.add(new AppShareItem(null, kind, info));
            }
            return items;
        }

        private int preferredIndex(ResolveInfo info) {
            int index = info.activityInfo == null ? -1 : preferredPackages.indexOf(info.activityInfo.packageName);
            // A missing activityInfo or a package not in the list maps to Integer.MAX_VALUE, after
            // every preferred package.
            return index < 0 ? Integer.MAX_VALUE : index;
        }

        @Override
        protected void onPostExecute(List<AppShareItem> items) {
            if (callback != null && items != null) {
                callback.onResult(items);
            }
        }
    }
}
