/*
 * Runs one share job at a time. start packs the request into service extras; onStartCommand either
 * cancels the job of a matching session, or interrupts any running job and starts a new worker
 * thread for the request. The worker writes the result into the share cache through saveToFile.
 * saveToFile copies animated or collage-free results byte for byte and otherwise draws the
 * stickers through renderCollage. The worker then posts a sticky ShareEvent, or a ShareErrorEvent
 * when the failure is not a cancellation. The worker and sessionId fields hold the current job,
 * and each worker hands its cleanup back to the main thread, which clears worker only if it is
 * still the same thread and stops the service once no worker is left.
 */
package com.norvenia.photolab.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Renders a result with its collage (the stickers of the collage bundle, optionally without the
 * watermark) into a file of the share cache, then posts a ShareEvent (or ShareErrorEvent) for the
 * session. Animated results (GIF, video) can't be drawn over here: their file is copied as it is.
 */
public class Share extends BaseService {

    public static final String TAG = UtilsCommon.getTag(Share.class);
    /**
     * Name of the cache subdirectory that holds shared files; ShareCacheCleanerService empties the
     * same directory.
     */
    public static final String CACHE_DIR_NAME = "share";

    /**
     * Thread of the running job, or null when idle; onStartCommand sets it on the main thread, and
     * stopIfIdle stops the service only while it is null.
     */
    public Thread worker;
    /**
     * Session of the running job, -1 for none; a cancel request takes effect only when its
     * session_id equals this value.
     */
    public double sessionId = -1;
    /**
     * Carries each worker's cleanup back to the main thread, so changes to worker happen on the
     * same thread as onStartCommand's.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The extra keys written here are the ones onStartCommand and the worker read back; renaming
     * one side alone loses that value.
     */
    public static void start(Context context, Uri sourceUri, Uri shareUri, Bundle collageState, String filename,
                             double sessionId, boolean isChoosedNotVideo, boolean removeWatermark,
                             Intent sendIntent, AppShareItem item) {
        Intent intent = new Intent(context, Share.class);
        intent.putExtra("source_uri", sourceUri);
        intent.putExtra("share_uri", shareUri);
        intent.putExtra("EXTRA_COLLAGE", collageState);
        intent.putExtra("filename", filename);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("choosed_not_video", isChoosedNotVideo);
        intent.putExtra("remove_watermark", removeWatermark);
        intent.putExtra("send_intent", sendIntent);
        intent.putExtra(AppShareItem.EXTRA, item);
        Utils.startService(context, intent);
    }

    /**
     * Only a cancel whose session matches the running job's sessionId stops it; see
     * onStartCommand.
     */
    public static void cancel(Context context, double sessionId) {
        BaseService.cancel(context, sessionId, Share.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent or one without extras carries no job, so the service only stops if nothing
        // is running.
        final Bundle args = intent == null ? null : intent.getExtras();
        if (args == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final double requestSessionId = args.getDouble("session_id", -1);
        // A cancel for another session, or one that arrives with no running worker, is ignored
        // apart from the idle check.
        if (isCancelRequest(args)) {
            if (requestSessionId == sessionId && worker != null) {
                worker.interrupt();
                worker = null;
                sessionId = -1;
            }
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // A new request replaces the running one: the old worker is interrupted, and the interrupt
        // checks below drop its later result or error.
        if (worker != null) {
            worker.interrupt();
        }
        // sessionId switches to the new request before its thread exists, so a cancel arriving
        // from now on targets the new job.
        sessionId = requestSessionId;
        final Context appContext = getApplicationContext();
        worker = new Thread(() -> {
            // Captured so the finally block can tell whether this thread is still the service's
            // worker.
            Thread current = Thread.currentThread();
            try {
                Uri sourceUri = args.getParcelable("source_uri");
                Bundle collage = args.getBundle("EXTRA_COLLAGE");
                boolean removeWatermark = args.getBoolean("remove_watermark");
                String filename = args.getString("filename");
                // Without a filename the job names the file share_<current millis>.jpg, which
                // renderCollage then encodes as JPEG.
                if (TextUtils.isEmpty(filename)) {
                    filename = "share_" + System.currentTimeMillis() + ".jpg";
                }
                File dir = Utils.getCacheSubDir(appContext, CACHE_DIR_NAME);
                // The nowm_ prefix keeps a watermark-free render apart from a watermarked one of
                // the same filename in the shared cache directory.
                File out = new File(dir, (removeWatermark ? "nowm_" : "") + filename);
                saveToFile(appContext, CollageView.hasCollage(collage), sourceUri, collage, out, removeWatermark);
                // A job interrupted while saving posts no event, so a cancelled or replaced share
                // reports no result.
                if (current.isInterrupted()) {
                    return;
                }
                Uri fileUri = Uri.fromFile(out);
                // No video encoder here: a GIF shared to a video target is handed over as it is.
                Uri contentUri = args.getBoolean("choosed_not_video") ? fileUri : null;
                // Posted sticky so a subscriber that registers after the job finishes still
                // receives it; contentUri is null unless the request chose a non-video target.
                EventBus.getDefault().postSticky(new ShareEvent(requestSessionId, removeWatermark, fileUri, contentUri,
                        (Intent) args.getParcelable("send_intent"), (AppShareItem) args.getParcelable(AppShareItem.EXTRA)));
            } catch (Throwable t) {
                Log.w(TAG, "share", t);
                // Cancellation counts as interruption: the thread flag, InterruptedException, or
                // an InterruptedIOException other than SocketTimeoutException.
                // SocketTimeoutException is the subclass thrown for a network timeout, so it is
                // reported as a real failure.
                boolean interrupted = current.isInterrupted() || t instanceof InterruptedException
                        || (t instanceof InterruptedIOException && !(t instanceof SocketTimeoutException));
                // Only real failures reach analytics and the error event; an interrupted job ends
                // silently.
                if (!interrupted) {
                    AnalyticsUtils.recordException(t, appContext);
                    EventBus.getDefault().postSticky(new ShareErrorEvent(requestSessionId, t));
                }
            } finally {
                // Runs on every exit path, including the early return after an interrupt, so the
                // service can stop once the work is done.
                mainHandler.post(() -> {
                    // A replaced worker finishes after the new one has started; this check keeps
                    // it from clearing the new worker's field.
                    if (worker == current) {
                        worker = null;
                    }
                    stopIfIdle();
                });
            }
        });
        worker.start();
        // START_NOT_STICKY: the system does not recreate the service to rerun a lost request.
        return START_NOT_STICKY;
    }

    /**
     * Called after every request and after each worker ends; the service keeps running while a
     * worker is active.
     */
    public final void stopIfIdle() {
        if (worker == null) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Interrupting lets a running job skip its event; the worker's finally still posts its
        // cleanup, which finds worker already null.
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        super.onDestroy();
    }

    /**
     * Writes the image of uri into file: drawn with the stickers of collageBundle when withCollage
     * is set and the image is a still one, else the bytes of uri as they are. Blocking.
     */
    public static void saveToFile(Context context, boolean withCollage, Uri uri, Bundle collageBundle,
                                  File file, boolean removeWatermark) throws Exception {
        // Animated is judged only by the extension of uri's path: /x/result.gif or /x/clip.mp4 are
        // copied even when a collage is given.
        String path = ShareHelper.getPath(uri);
        boolean animated = ShareHelper.isVideo(path) || ShareHelper.isGif(path);
        // A missing collage flag or bundle also falls back to a plain copy, so the output is the
        // unchanged source bytes.
        if (!withCollage || collageBundle == null || animated) {
            copy(context, uri, file);
            return;
        }
        renderCollage(context, uri, collageBundle, file, removeWatermark);
    }

    /** Fetches uri (remote or local) into file, drawing the collage like saveToFile. Blocking. */
    public static void download(Context context, boolean withCollage, Uri uri, Bundle collageBundle,
                                File file, boolean removeWatermark) throws Exception {
        // Same as saveToFile: remote uris are fetched by copy, or loaded through Glide in
        // renderCollage.
        saveToFile(context, withCollage, uri, collageBundle, file, removeWatermark);
    }

    public static void copy(Context context, Uri uri, File file) throws IOException {
        // Parent directories are created first; a failure throws here instead of failing later
        // when the output is opened.
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        // Remote uris are downloaded with the shared OkHttp client; a non-success status or a
        // missing body throws before anything is copied into file.
        if (UtilsCommon.isRemoteUri(uri)) {
            Request request = new Request.Builder().url(uri.toString()).build();
            try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("HTTP " + response.code() + " for " + uri);
                }
                UtilsCommon.copy(response.body().byteStream(), file);
            }
            return;
        }
        // file: uris and uris without a scheme are read straight from their path; others go
        // through the content resolver, which may return null.
        InputStream is = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null
                ? new java.io.FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("Can't open " + uri);
        }
        // The input stream is closed whether or not the copy succeeds.
        try {
            UtilsCommon.copy(is, file);
        } finally {
            UtilsCommon.closeSilently(is);
        }
    }

    /** Draws the image of uri at its full size with the collage's stickers and writes a JPEG. */
    public static void renderCollage(final Context context, Uri uri, Bundle collageBundle, File file,
                                     boolean removeWatermark) throws Exception {
        // Loads the image at its original pixel size and bypasses Glide's memory and disk caches,
        // so the output is not downscaled; get() blocks, which is why this runs on Share's worker
        // thread.
        Bitmap source = Glide.with(context).asBitmap().load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
        // Canvas needs a mutable bitmap, so drawing goes onto a mutable ARGB_8888 copy while
        // source stays unchanged for the watermark sticker.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        PointF size = new PointF(width, height);

        // Synchronous loader: each sticker image is fetched at full size on the calling thread. A
        // failed image is only logged and the callback is skipped, so the share goes on without
        // it.
        IAsyncImageLoader loader = new IAsyncImageLoader() {
            @Override
            public void load(Uri stickerUri, StickerDrawable sticker, OnLoaded callback) {
                try {
                    Bitmap image = Glide.with(context).asBitmap().load(stickerUri)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                    // The callback's handleBitmap is tried first; onBitmapLoaded runs only when it
                    // returns false.
                    if (!callback.handleBitmap(stickerUri, image)) {
                        callback.onBitmapLoaded(stickerUri, image);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Sticker image " + stickerUri, t);
                }
            }
        };

        Canvas canvas = new Canvas(bitmap);
        // Scales drawing so unit coordinates cover the whole image: on a 1200x800 image, point
        // (0.5, 0.5) lands on pixel (600, 400).
        canvas.scale(width, height);
        ArrayList<Bundle> states = collageBundle.getParcelableArrayList(CollageView.EXTRA_STICKERS);
        if (states != null) {
            for (Bundle state : states) {
                // With removeWatermark, watermark states are skipped before any sticker is built
                // from them.
                if (removeWatermark && StickerDrawable.getKind(state) == StickerKind.Watermark) {
                    continue;
                }
                StickerDrawable sticker = StickerDrawable.fromState(context, state, loader);
                // A state that fromState cannot build is skipped, so one bad sticker does not fail
                // the render.
                if (sticker == null) {
                    continue;
                }
                // The watermark sticker gets the unedited source bitmap and its uri.
                if (sticker instanceof WatermarkStickerDrawable) {
                    ((WatermarkStickerDrawable) sticker).setDrawable(new BitmapDrawable(context.getResources(), source), uri);
                }
                // Each sticker gets the image's pixel size as its parent size, the same value
                // passed to draw along with two identity matrices.
                sticker.setParentSize(size);
                sticker.draw(canvas, new android.graphics.Matrix(), new android.graphics.Matrix(), size);
            }
        }

        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        OutputStream os = new FileOutputStream(file);
        try {
            // A name ending in .png, in any case, is written as PNG and anything else as JPEG; the
            // quality of 95 only affects JPEG.
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            // A false result from compress throws, so the caller posts an error instead of sharing
            // a broken file.
            if (!bitmap.compress(format, 95, os)) {
                throw new IOException("Can't encode " + file);
            }
        } finally {
            // Closes the stream and recycles the drawn copy on both the success and the failure
            // path; source is not recycled here.
            UtilsCommon.closeSilently(os);
            bitmap.recycle();
        }
    }
}
