/*
 * Maps an http(s) URL to a file in the app's cache directory, named from the URL's hash and
 * length. A non-empty file there is returned as a file URI. Otherwise a background thread
 * downloads the URL into a ".part" file and renames it into place, and null is returned. The
 * static synchronized set is the only state shared between calls and threads.
 */
package com.norvenia.photolab.utils.video;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps remote videos in a disk cache, so a video is downloaded once and then played from the
 * device.
 */
public class VideoProxy {
    public static final String TAG = UtilsCommon.getTag(VideoProxy.class);

    /**
     * Holds the URLs whose download is running. add() returns false for a URL already in the set,
     * so each URL gets at most one download thread at a time.
     */
    private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The local URL of the cached copy of url, or null while it is not cached yet (its download is
     * then started, and the caller plays url itself).
     */
    public static String getProxyUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) return null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https URLs are cached, and any other scheme, such as content or file,
        // returns null.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;

        final File file = getCacheFile(context, url);
        // A zero-length file doesn't count as a cached copy.
        if (file.exists() && file.length() > 0) {
            return Uri.fromFile(file).toString();
        }
        // The thread's finally block removes the URL even when the download fails, so a later call
        // starts it again.
        if (downloading.add(url)) {
            new Thread(() -> {
                try {
                    download(url, file);
                } catch (Throwable e) {
                    Log.w(TAG, "video cache failed: " + url, e);
                } finally {
                    downloading.remove(url);
                }
            }, TAG).start();
        }
        return null;
    }

    private static File getCacheFile(Context context, String url) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "video_cache");
        // The name is the hex of url.hashCode(), then "_", then the hex of the URL's length. For
        // example, a 37-character URL gives a name ending in "_25".
        String name = Integer.toHexString(url.hashCode()) + "_" + Integer.toHexString(url.length());
        return new File(dir, name);
    }

    private static void download(String url, File file) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
            // A non-2xx status or a missing body ends the download with an exception, which the
            // thread logs, and nothing is written.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            File dir = file.getParentFile();
            // The cache subdirectory is created on the first download.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("no cache dir");
            }
            // written aside and renamed, so a cut download is never served
            File part = new File(dir, file.getName() + ".part");
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // When the rename fails, the partial copy is deleted. The video then stays uncached,
            // and a later call downloads it again.
            if (!part.renameTo(file)) {
                part.delete();
            }
        }
    }
}
