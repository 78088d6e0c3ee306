/*
 * Takes photos from start intents (onStartCommand) or from bound callers (upload) and turns each
 * one into a job in addImage, which records it in pending and runs it on a two-thread executor. A
 * job runs process, which reuses or makes the cached copy and then, unless the job is cache-only,
 * reuses or makes the remote copy, with the recent table storing both. When a job ends it stores
 * its result, leaves pending and wakes waiters under the service's monitor, so waitForResults sees
 * a consistent pending map. After every start command and every finished job, stopIfIdle ends the
 * started state once nothing is pending.
 */
package com.norvenia.photolab.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvenia.creepyartist.R;
import com.norvenia.photo.opeapi.OpeApi;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Caches the chosen photos in the app's cache folder and uploads them to the app's upload
 * endpoint, in the background. Each photo is a job keyed by its source uri; the recent table
 * (db.RecentImageSource) keeps the cached copy and the remote uri, so a photo that was uploaded
 * before is not uploaded again. Started with getUploadIntent/startUpload, or bound (UploaderBinder)
 * by the processing service, which waits for the results.
 * The upload endpoint is a setting: the "upload" key of the "server_urls" preferences, falling
 * back to the upload_url string resource. It takes the image bytes as the POST body and answers
 * {"url": "..."}.
 */
public class CacheAndUpload extends Service {
    public static final String TAG = UtilsCommon.getTag(CacheAndUpload.class);

    /**
     * Subfolder of the app cache dir where cacheImage writes its copies.
     */
    public static final String IMAGES_DIR_NAME = "images";
    public static final String KEY_UPLOAD_URL = "upload";

    /**
     * Extras of the start intent, read back by onStartCommand; the stage travels as the enum
     * constant's name.
     */
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_IMAGES = "images";
    public static final String EXTRA_CACHE_ONLY = "cache_only";
    public static final String EXTRA_STAGE = "stage";

    /**
     * Web search results: the thumbnail url of each full-size image uri, used when the full-size
     * image can't be fetched.
     */
    public static final Map<Uri, String> webThumbnailUrls = new ConcurrentHashMap<>();

    /**
     * The photo chooser tab each web image was picked from, stored with it in the recent table.
     */
    public static final Map<Uri, String> webSourceTabs = new ConcurrentHashMap<>();

    public final UploaderBinder binder = new UploaderBinder();
    /**
     * At most two photos are cached or uploaded at once; further jobs wait in the executor's
     * queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Jobs not finished yet, by source uri; guarded by this.
     */
    public final Map<Uri, Boolean> pending = new HashMap<>();
    /**
     * Finished jobs: the cached copy (cache-only jobs) or the uploaded copy, by source uri.
     */
    public final Map<Uri, SizedImageUri> results = new ConcurrentHashMap<>();
    /**
     * Id of the latest start command, written under the service's lock because stopIfIdle reads it
     * from worker threads.
     */
    public int lastStartId;

    /**
     * Handed to bound clients so they can call upload and waitForResults directly on this
     * instance.
     */
    public class UploaderBinder extends Binder {
        public CacheAndUpload getService() {
            return CacheAndUpload.this;
        }
    }

    public static Intent getUploadIntent(Context context, double sessionId, ImageUriPair pair, boolean cacheOnly,
                                         AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) {
        // Wraps the single pair in a list so both overloads build the same intent.
        ArrayList<ImageUriPair> pairs = new ArrayList<>(1);
        pairs.add(pair);
        return getUploadIntent(context, sessionId, pairs, cacheOnly, analyticsInfo, stage);
    }

    public static Intent getUploadIntent(Context context, double sessionId, List<ImageUriPair> pairs, boolean cacheOnly,
                                         AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) {
        // The list is copied into an ArrayList because the extra needs one; the stage is put by
        // name and turned back with valueOf in onStartCommand.
        return new Intent(context, CacheAndUpload.class)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putParcelableArrayListExtra(EXTRA_IMAGES, new ArrayList<>(pairs))
                .putExtra(EXTRA_CACHE_ONLY, cacheOnly)
                .putExtra(AnalyticsInfo.EXTRA, analyticsInfo)
                .putExtra(EXTRA_STAGE, stage == null ? null : stage.name());
    }

    public static void startUpload(Context context, double sessionId, List<ImageUriPair> pairs, boolean cacheOnly,
                                   AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) {
        // An empty list starts nothing, so the service is not started only to stop again.
        if (UtilsCommon.isEmpty(pairs)) {
            return;
        }
        Utils.startServiceSafe(context, getUploadIntent(context, sessionId, pairs, cacheOnly, analyticsInfo, stage));
    }

    public static String getUploadUrl(Context context) {
        String url = context.getSharedPreferences(OpeApi.PREFS_SERVER_URLS, Context.MODE_PRIVATE)
                .getString(KEY_UPLOAD_URL, null);
        // An empty stored value falls back to the resource, just as a missing one does.
        return TextUtils.isEmpty(url) ? context.getString(R.string.upload_url) : url;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored before the jobs are queued, so a job that finishes at once stops the service with
        // this start id.
        synchronized (this) {
            lastStartId = startId;
        }
        if (intent != null) {
            // The pairs and the analytics info are app classes, so the app class loader is needed
            // to unparcel them.
            intent.setExtrasClassLoader(getClassLoader());
            ArrayList<ImageUriPair> pairs = intent.getParcelableArrayListExtra(EXTRA_IMAGES);
            // A missing session id reads as -1.0.
            double sessionId = intent.getDoubleExtra(EXTRA_SESSION_ID, -1.0);
            boolean cacheOnly = intent.getBooleanExtra(EXTRA_CACHE_ONLY, false);
            AnalyticsInfo info = intent.getParcelableExtra(AnalyticsInfo.EXTRA);
            String stageName = intent.getStringExtra(EXTRA_STAGE);
            // A stage name that is not a ProcessingStage constant makes valueOf throw
            // IllegalArgumentException.
            AnalyticsEvent.ProcessingStage stage = stageName == null ? null : AnalyticsEvent.ProcessingStage.valueOf(stageName);
            if (pairs != null) {
                for (ImageUriPair pair : pairs) {
                    addImage(sessionId, pair, cacheOnly, info, stage);
                }
            }
        }
        // Called here too, so a start whose pairs were all skipped or already pending ends the
        // started state at once; when jobs are queued it returns, and each finishing job calls it
        // again.
        stopIfIdle();
        // With START_NOT_STICKY the system does not recreate the service after killing it until a
        // new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running jobs and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    public void upload(double sessionId, ImageUriPair pair, boolean cacheOnly, AnalyticsInfo analyticsInfo,
                       AnalyticsEvent.ProcessingStage stage) {
        // Entry point for bound clients; it follows the same rules as a start intent but leaves
        // lastStartId unchanged.
        addImage(sessionId, pair, cacheOnly, analyticsInfo, stage);
    }

    /**
     * Queues the photo unless a job for the same source is running. A cache-only job stops once
     * the photo is cached.
     */
    public void addImage(final double sessionId, final ImageUriPair pair, final boolean cacheOnly,
                         final AnalyticsInfo analyticsInfo, final AnalyticsEvent.ProcessingStage stage) {
        // Pairs without a source uri are ignored.
        if (pair == null || pair.source == null || UtilsCommon.isEmptyUri(pair.source.uri)) {
            return;
        }
        final Uri source = pair.source.uri;
        synchronized (this) {
            // A request for a source that is still pending is dropped even when its cacheOnly
            // differs, so a full request that arrives while a cache-only job for that uri runs
            // yields only the cached copy.
            if (pending.containsKey(source)) {
                return;
            }
            pending.put(source, cacheOnly);
        }
        // The source's previous result is cleared so waiters can't take it for the new job's
        // outcome; if the job fails, the source then has no result.
        results.remove(source);
        executor.execute(() -> {
            SizedImageUri result = null;
            try {
                result = process(pair, cacheOnly);
            } catch (Throwable e) {
                Log.e(TAG, "Cache and upload failed: " + source + " (" + stage + ")", e);
            } finally {
                // Storing the result, removing the source from pending and calling notifyAll
                // happen under the lock that waitForResults waits on, so a woken waiter sees both
                // changes.
                synchronized (CacheAndUpload.this) {
                    if (result != null) {
                        results.put(source, result);
                    }
                    pending.remove(source);
                    CacheAndUpload.this.notifyAll();
                }
                // Called outside the lock; stopIfIdle takes the lock itself.
                stopIfIdle();
            }
        });
    }

    /**
     * Waits until every queued photo is done or timeoutMs has passed, and returns what is done
     * (source uri to remote, or cached copy for cache-only jobs); null when interrupted.
     */
    public Map<Uri, SizedImageUri> waitForResults(long timeoutMs) {
        // The deadline is fixed once, so each wake-up from a finished job waits only for the time
        // left: with timeoutMs 5000 and a job ending after 2000 ms, the next wait is about 3000
        // ms. A timeoutMs of 0 or less returns at once.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (!pending.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, which gets null instead of
                    // partial results.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            // Returns a copy, so the caller can iterate while workers keep writing results; it may
            // also hold results of sources from earlier requests.
            return new LinkedHashMap<>(results);
        }
    }

    public Map<Uri, SizedImageUri> waitForUploads(long timeoutMs) {
        return waitForResults(timeoutMs);
    }

    /**
     * Synchronized because pending is a plain HashMap that worker threads change.
     */
    public synchronized boolean isPending(Uri source) {
        return pending.containsKey(source);
    }

    public final void stopIfIdle() {
        int startId;
        synchronized (this) {
            if (!pending.isEmpty()) {
                return;
            }
            // stopSelfResult ends the service only if startId is still the newest start id, so a
            // start command that arrived in the meantime keeps it running.
            startId = lastStartId;
        }
        // A bound client keeps the service alive; stopSelfResult only ends the started state.
        stopSelfResult(startId);
    }

    public SizedImageUri process(ImageUriPair pair, boolean cacheOnly) throws IOException {
        final Uri source = pair.source.uri;
        final RecentImageSource recent = RecentImageSource.getInstance(this);

        // The recent table's cached copy is reused unless the table asks for a recache; if
        // getCachedUri gives null, the photo is copied again and the table is updated with the new
        // size and the source tab.
        SizedImageUri cached = recent.needsRecache(source, null, null) ? null : recent.getCachedUri(source);
        if (cached == null) {
            File file = cacheImage(source);
            Size size = readSize(file);
            cached = new SizedImageUri(Uri.fromFile(file), size);
            recent.putCached(source, cached.uri, size, webSourceTabs.get(source));
        }
        if (cacheOnly) {
            return cached;
        }

        // The remote copy is chosen in this order: the pair's own non-empty remote, then the
        // recent table's remote unless needsRecache with true rejects it, and otherwise a fresh
        // upload saved to the table.
        SizedImageUri remote = pair.remote != null && !UtilsCommon.isEmptyUri(pair.remote.uri) ? pair.remote
                : recent.needsRecache(source, null, true) ? null : recent.getRemote(source);
        if (remote == null) {
            // The remote keeps the cached copy's size because the upload sends that file
            // unchanged.
            remote = new SizedImageUri(uploadFile(new File(cached.uri.getPath())), cached.size);
            recent.putRemote(source, remote);
        }
        return remote;
    }

    public File cacheImage(Uri source) throws IOException {
        // mkdirs returns false when the folder already exists, hence the isDirectory check before
        // failing.
        File dir = new File(Utils.getCacheDir(this), IMAGES_DIR_NAME);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Can't create " + dir);
        }
        // The name is the source uri's hash in hex plus the current time, so repeated caches of
        // one uri get distinct files: a hash of 255 gives "ff_" followed by the millis.
        File file = new File(dir, Integer.toHexString(source.toString().hashCode()) + "_" + System.currentTimeMillis());
        String scheme = source.getScheme();
        // Web images are downloaded; on failure the recorded thumbnail url is tried, and the first
        // error is rethrown when no thumbnail is recorded.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            try {
                download(source.toString(), file);
            } catch (IOException e) {
                String thumbnail = webThumbnailUrls.get(source);
                if (TextUtils.isEmpty(thumbnail)) {
                    throw e;
                }
                download(thumbnail, file);
            }
        } else {
            ContentResolver resolver = getContentResolver();
            // Other schemes, such as content and file, go through the content resolver, and
            // try-with-resources closes the stream.
            try (InputStream in = resolver.openInputStream(source)) {
                if (in == null) {
                    throw new IOException("Can't open " + source);
                }
                copy(in, file);
            }
        }
        // A file that doesn't decode to positive bounds is deleted, so no non-image stays in the
        // cache.
        if (readSize(file) == null) {
            file.delete();
            throw new IOException("Not an image: " + source);
        }
        return file;
    }

    public void download(String url, File file) throws IOException {
        // Try-with-resources closes the response; a non-success status or a missing body becomes
        // an HttpException carrying the status code.
        try (Response response = OkHttpUtils.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new HttpException(response.code(), response.message());
            }
            copy(body.byteStream(), file);
        }
    }

    public Uri uploadFile(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // The MIME type comes from decoding only the bounds; when it can't be told, image/jpeg is
        // sent.
        String type = TextUtils.isEmpty(options.outMimeType) ? "image/jpeg" : options.outMimeType;
        Request request = new Request.Builder()
                .url(getUploadUrl(this))
                .post(RequestBody.create(MediaType.parse(type), file))
                .build();
        try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new HttpException(response.code(), response.message());
            }
            // A body that is not a JSON object makes Gson throw, and addImage catches that like
            // any other failure.
            JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
            String url = json.has("url") ? json.get("url").getAsString() : null;
            if (TextUtils.isEmpty(url)) {
                throw new IOException("Illegal server answer: no url");
            }
            return Uri.parse(url);
        }
    }

    public static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // Uses a 16 KB buffer; copying stops at end of stream, where read returns -1.
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static Size readSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Returns null when either dimension is not positive; an undecodable file leaves outWidth
        // at -1, for example.
        return options.outWidth > 0 && options.outHeight > 0 ? new Size(options.outWidth, options.outHeight) : null;
    }
}
