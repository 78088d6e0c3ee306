/*
 * Schedules and runs a background job that deletes the user's uploaded photos from the server.
 * enqueue() queues one unique run that needs a network connection. doWork() reads the distinct
 * http(s) URIs from the recent table and sends each a DELETE. A row is dropped locally on 2xx, 404
 * or 410, and any other status or exception marks the run failed, while the remaining URIs are
 * still tried. The run's outcome sets the removal status through RemoveUserPhotosDialogFragment
 * and decides whether WorkManager retries.
 */
package com.norvenia.photolab.workers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.fragments.RemoveUserPhotosDialogFragment;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the server to remove the photos the user uploaded for processing: each uploaded copy
 * known to the recent table gets a DELETE at its url, and is forgotten locally once the server
 * no longer has it. Success sets the removal status to 3; a failed run is retried, and after
 * MAX_ATTEMPTS the status goes back to 1 so the user can ask again.
 */
public class DumpUserPhotosWorker extends Worker {
    public static final String TAG = UtilsCommon.getTag(DumpUserPhotosWorker.class);
    public static final String WORK_NAME = "dump_user_photos";
    /**
     * This counts runs including the first, not just retries.
     */
    public static final int MAX_ATTEMPTS = 3;

    public DumpUserPhotosWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DumpUserPhotosWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // With KEEP, an enqueue while a run is pending or running is ignored, so repeated requests
        // don't stack runs.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        RecentImageSource recent = RecentImageSource.getInstance(context);
        boolean failed = false;
        for (Uri remote : getUploadedUris(recent)) {
            if (isStopped()) {
                // Returning early on stop leaves the rest for a later run. Copies already removed
                // are gone from the table, so they aren't requested again.
                return Result.retry();
            }
            Request request = new Request.Builder().url(remote.toString()).delete().build();
            try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
                // a copy the server doesn't have (any more) counts as removed
                if (response.isSuccessful() || response.code() == 404 || response.code() == 410) {
                    recent.removeRemote(remote);
                } else {
                    Log.w(TAG, "remove " + remote + ": " + response.code());
                    // Any other status, such as 403 or 500, keeps the row, so the next attempt
                    // sends its DELETE again.
                    failed = true;
                }
            } catch (Throwable t) {
                Log.w(TAG, "remove " + remote, t);
                failed = true;
            }
        }
        if (!failed) {
            RemoveUserPhotosDialogFragment.setStatus(context, 3);
            return Result.success();
        }
        // The run attempt count is 0 on the first run, so with MAX_ATTEMPTS at 3, runs 0 and 1
        // retry (1 < 3 and 2 < 3). The third failed run gives up, because 3 < 3 is false.
        if (getRunAttemptCount() + 1 < MAX_ATTEMPTS) {
            return Result.retry();
        }
        RemoveUserPhotosDialogFragment.setStatus(context, 1);
        // Failure ends the unique work, so a later enqueue() starts a fresh series of attempts.
        return Result.failure();
    }

    static List<Uri> getUploadedUris(RecentImageSource recent) {
        List<Uri> uris = new ArrayList<>();
        // The first argument requests DISTINCT, so a URI stored on several rows gets only one
        // DELETE. Only rows with a non-null URI are read.
        Cursor cursor = recent.dbHelper.getReadableDatabase().query(true, DbHelper.TABLE_RECENT,
                new String[]{DbHelper.RecentColumns.URI}, DbHelper.RecentColumns.URI + " IS NOT NULL",
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String uri = cursor.getString(0);
                // Only remote URIs are sent, and local content or file URIs in the table are
                // skipped. The prefix check is case-sensitive.
                if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                    uris.add(Uri.parse(uri));
                }
            }
        } finally {
            // The cursor is closed even when reading throws, and any error while closing is not
            // passed on.
            UtilsCommon.closeSilently(cursor);
        }
        return uris;
    }
}
