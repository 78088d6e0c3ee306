package com.norvenia.photolab.services;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.face.FaceFinder;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.UUID;

/**
 * Face detection for the app: one-off checks of a bitmap or an image uri, and the background
 * scan of the gallery (FaceFinderWorker, WorkManager work under WORK_TAG) that fills the faces
 * table read by the Face tab of the photo chooser.
 */
public class FaceFinderService {
    public static final String TAG = UtilsCommon.getTag(FaceFinderService.class);
    public static final String WORK_TAG = "face_finder";
    /** Gallery images scanned by a run started without a count. */
    public static final int DEFAULT_SCAN_COUNT = 60;
    /** Longest side of the bitmaps the detectors get. */
    public static final int DETECT_SIZE = 640;

    public enum Engine {
        GOOGLE_ANDROID,
        ANDROID
    }

    private static FaceFinder sFaceFinder;

    private static synchronized FaceFinder getFaceFinder(Context context) {
        if (sFaceFinder == null) {
            sFaceFinder = new FaceFinder(context.getApplicationContext());
        }
        return sFaceFinder;
    }

    public static synchronized boolean hasFace(Context context, Bitmap bitmap) {
        return bitmap != null && getFaceFinder(context).findFace(bitmap, Engine.GOOGLE_ANDROID) != 0;
    }

    /**
     * Loads the image (cropped and rotated by cropNRotate, when given) and looks for a face.
     */
    public static boolean hasFace(Context context, Uri uri, CropNRotateBase cropNRotate) throws Exception {
        return hasFace(context, loadBitmap(context, uri, cropNRotate));
    }

    public static boolean detectFace(Context context, Bitmap bitmap) {
        return hasFace(context, bitmap);
    }

    public static boolean detectFaceInUri(Context context, Uri uri, CropNRotateBase cropNRotate) throws Exception {
        return hasFace(context, uri, cropNRotate);
    }

    /**
     * The check of an original photo: its cached copy with the chosen crop.
     */
    public static boolean simpleDetect(Context context, Uri cacheUri, CropNRotateBase cropNRotate) throws Exception {
        return hasFace(context, cacheUri, cropNRotate);
    }

    static Bitmap loadBitmap(Context context, Uri uri, CropNRotateBase cropNRotate) throws Exception {
        if (UtilsCommon.isEmptyUri(uri)) {
            return null;
        }
        BitmapTransformation[] transformations = cropNRotate == null || cropNRotate.isEmpty()
                ? new BitmapTransformation[]{new GlideUtils.FitCenterOnlyDownscale()}
                : new BitmapTransformation[]{new Crop(cropNRotate, true), new GlideUtils.FitCenterOnlyDownscale()};
        return Glide.with(context.getApplicationContext()).asBitmap().load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .downsample(DownsampleStrategy.AT_MOST)
                .transform(transformations)
                .submit(DETECT_SIZE, DETECT_SIZE).get();
    }

    // region gallery scan

    /**
     * Scans the newest gallery images not scanned yet, e.g. after a new photo was saved.
     */
    public static void start(Context context) {
        enqueue(context, DEFAULT_SCAN_COUNT);
    }

    /**
     * Starts a scan of the newest count gallery images; null when it could not be enqueued.
     */
    public static UUID enqueue(Context context, int count) {
        if (context == null || count <= 0) {
            return null;
        }
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FaceFinderWorker.class)
                    .addTag(WORK_TAG)
                    .setInputData(new Data.Builder().putInt(FaceFinderWorker.KEY_COUNT, count).build())
                    .build();
            WorkManager.getInstance(context.getApplicationContext()).enqueue(request);
            return request.getId();
        } catch (Throwable t) {
            Log.e(TAG, "enqueue", t);
            return null;
        }
    }

    public static LiveData<List<WorkInfo>> getWorkInfos(Context context) {
        return WorkManager.getInstance(context.getApplicationContext()).getWorkInfosByTagLiveData(WORK_TAG);
    }

    public static boolean isRunning(List<WorkInfo> workInfos) {
        if (workInfos == null) {
            return false;
        }
        for (WorkInfo info : workInfos) {
            if (info != null && !info.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    public static class FaceFinderWorker extends Worker {
        public static final String KEY_COUNT = "count";
        public static final String KEY_END = "is_end";

        public FaceFinderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        /**
         * True when the finished run reached the end of the gallery, so there is nothing more to
         * scan.
         */
        public static boolean isEnd(WorkInfo workInfo) {
            return workInfo != null && workInfo.getOutputData().getBoolean(KEY_END, false);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            int count = getInputData().getInt(KEY_COUNT, DEFAULT_SCAN_COUNT);
            FacesSource faces = FacesSource.getInstance(context);
            int total;
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID}, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null) {
                return Result.success(new Data.Builder().putBoolean(KEY_END, true).build());
            }
            try {
                total = cursor.getCount();
                int scanned = 0;
                while (scanned < count && cursor.moveToNext() && !isStopped()) {
                    scanned++;
                    long id = cursor.getLong(0);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    if (faces.getFaceImage(uri) != null) {
                        continue;
                    }
                    boolean found;
                    try {
                        found = hasFace(context, uri, null);
                    } catch (Throwable t) {
                        // an image that can't be read has no face to show
                        Log.w(TAG, "scan " + uri, t);
                        found = false;
                    }
                    faces.putFaceImage(id, uri, found);
                }
            } finally {
                UtilsCommon.closeSilently(cursor);
            }
            return Result.success(new Data.Builder().putBoolean(KEY_END, count >= total).build());
        }
    }

    // endregion
}
