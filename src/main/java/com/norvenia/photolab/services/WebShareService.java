/*
 * Downloads an image from a web uri into a cache folder in the background and reports the written
 * file through sticky EventBus events. Each start intent carries an image_uri extra. A new uri
 * starts a worker thread under a foreground progress notification and interrupts the previous
 * worker, while a repeat of the uri already being processed is ignored. The imageUri and
 * processingThread fields hold the newest request and its worker. A cancel names a uri and acts
 * only when it matches the current one or when no worker is alive.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.WebShareErrorEvent;
import com.norvenia.photolab.events.WebShareEvent;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class WebShareService extends BaseService {
    public final static String TAG = UtilsCommon.getTag(WebShareService.class);

    /**
     * Worker for the newest uri; the stop check posted from a worker's finally block compares
     * against it by identity on the main thread.
     */
    public Thread processingThread;

    /**
     * Uri of the newest non-cancel start; both the duplicate check and the worker's stop decision
     * compare against it.
     */
    public Uri imageUri;

    public WebShareService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        if (processingThread != null) {
            if (processingThread.getState() != Thread.State.TERMINATED) {
                processingThread.interrupt();
            }
            processingThread = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Thread processingToClose = null;
        if (intent != null) {
            Bundle args = intent.getExtras();
            // An intent without extras, or without a non-empty image_uri, goes to the
            // invalid-input branch.
            if (!UtilsCommon.isEmpty(args)) {
                final Uri uri = args.getParcelable("image_uri");
                if (!UtilsCommon.isEmpty(uri)) {
                    // Captured here so the replaced worker is interrupted only after the new one
                    // has started.
                    processingToClose = processingThread;
                    if (!isCancelRequest(args)) {
                        if (UtilsCommon.areEqual(imageUri, uri)
                                && processingThread != null
                                && processingThread.getState() != Thread.State.TERMINATED) {
                            // the same image is already being processed
                            return START_REDELIVER_INTENT;
                        }
                        // Set before the new worker starts, so an older worker that finishes later
                        // sees a different uri and does not post a stop.
                        this.imageUri = uri;

                        String title = getString(R.string.share_notification_title);
                        NotificationCompat.Builder builder = NotificationUtils.createSharingNotificationBuilder(this);
                        builder.setTicker(title);
                        builder.setContentTitle(title);
                        builder.setSmallIcon(R.drawable.ic_notification_processing)
                                .setWhen(System.currentTimeMillis())
                                .setProgress(100, 0, true);
                        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        builder.setAutoCancel(true)
                                .setOngoing(true);

                        // The same notification id is used for every start, so a newer request
                        // replaces the notification instead of adding one.
                        startForeground(1862457328, builder.build());

                        processingThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // getLastPathSegment returns the decoded segment, and getName
                                    // keeps only the part after the last separator. Example: a
                                    // segment encoded as photos%2Fcat.jpg decodes to
                                    // photos/cat.jpg and becomes cat.jpg, so the file is written
                                    // directly inside web_share.
                                    String fileName = uri.getLastPathSegment();
                                    if (fileName != null) {
                                        fileName = new File(fileName).getName();
                                    }
                                    // A uri with no usable last path segment fails here, before the
                                    // cache folder is touched.
                                    if (UtilsCommon.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                                        throw new IOException("Invalid web share url last path segment: " + uri);
                                    }
                                    final File[] cacheFiles;
                                    // Existing entries are deleted before the download so earlier
                                    // files do not pile up; a missing folder is created, and a
                                    // failure to create it ends the worker with an IOException.
                                    File cacheDir = new File(Utils.getCacheDir(WebShareService.this), "web_share");
                                    if (cacheDir.isDirectory()) {
                                        cacheFiles = cacheDir.listFiles();
                                        if (!UtilsCommon.isEmpty(cacheFiles)) {
                                            for(File file : cacheFiles) {
                                                Utils.deleteFile(file);
                                            }
                                        }
                                    } else if (!cacheDir.mkdirs()) {
                                        throw new IOException("Parent directory hasn't been created");
                                    }

                                    File out = new File(cacheDir, fileName);
                                    Share.download(WebShareService.this, false, uri,null, out, true);
                                    // The event pairs the requested uri with the written file so a
                                    // subscriber can match it to its request.
                                    EventBus.getDefault().postSticky(new WebShareEvent(uri, out));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    AnalyticsUtils.recordException(e, WebShareService.this);
                                    // The error event carries the same uri, so a subscriber can
                                    // tell which request failed.
                                    EventBus.getDefault().postSticky(new WebShareErrorEvent(uri, e));
                                } finally {
                                    // Only the worker for the newest uri stops the service. A
                                    // replaced worker that finishes late must not stop its
                                    // successor. stopSelf is posted to the main looper so it runs
                                    // on the main thread, where it runs only if no newer worker has
                                    // started since.
                                    final Thread worker = Thread.currentThread();
                                    // If a newer start has already replaced imageUri, nothing is
                                    // posted and the newer worker keeps the service alive.
                                    if (UtilsCommon.areEqual(imageUri, uri)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (processingThread == worker) {
                                                    stopSelf();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        processingThread.start();
                    } else if (UtilsCommon.areEqual(this.imageUri, uri)) {
                        Log.i(TAG, "Interrupt current processing");
                        stopSelf();
                    } else {
                        if (processingThread == null || processingThread.getState() == Thread.State.TERMINATED) {
                            stopSelf();
                        }
                        return START_REDELIVER_INTENT;
                    }
                    // The interrupt does not wait for the old worker; after a new start its
                    // finally block still runs but posts no stop, because imageUri has moved on.
                    if (processingToClose != null && processingToClose.getState() != Thread.State.TERMINATED) {
                        try {
                            processingToClose.interrupt();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // START_REDELIVER_INTENT has the system redeliver the last intent if the
                    // process is killed mid-download.
                    return START_REDELIVER_INTENT;
                }
            }
        }
        Log.e(TAG, "Invalid input data: " + intent);
        // Invalid input stops the service only when no worker is alive, so a malformed intent does
        // not end a running download.
        if (processingThread == null || processingThread.getState() == Thread.State.TERMINATED) {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    public static void start(Context context, Uri imageUri) {
        Intent intent = new Intent(context, WebShareService.class);
        intent.putExtra("image_uri", imageUri);
        Utils.startService(context, intent);
    }

    /**
     * The cancel is sent only while the service is running, so cancelling does not start the
     * service just to stop it.
     */
    public static void cancel(Context context, Uri uri) {
        if (Utils.isServiceRunning(context, WebShareService.class)) {
            Intent intent = new Intent(context, WebShareService.class);
            intent.putExtra("image_uri", uri);
            intent.putExtra(EXTRA_SERVICE_ACTION, ACTION_CANCEL);
            Utils.startService(context, intent);
        }
    }
}
