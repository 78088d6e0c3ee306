/*
 * Saves an image, GIF or video given by a uri, or a collage built from it, into a Pictures
 * subfolder of external storage, registers the file with the media store and reports the result
 * through a notification plus a toast or a sticky event. start() packs the arguments into an
 * intent. onStartCommand drops duplicate uris, puts the service in the foreground for the first
 * download, counts the download in pendingTasks and queues a DownloadRunnable on a single worker
 * thread. The runnable writes and scans the file, then showResultNotification hands the result to
 * the main thread. Every path that ends a download calls stopServiceIfIdle, which stops the
 * service once the counter reaches zero.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.DownloadDoneEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.utils.MediaFileScanner;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class DownloadToGallery extends BaseService {
    public static final String TAG = UtilsCommon.getTag(DownloadToGallery.class);

    /**
     * The uri travels as the intent data, and the other arguments go in as extras under the keys
     * that onStartCommand reads back.
     */
    public static void start(Context context, double sessionId, Uri uri, final Bundle activityResultBundle, boolean showInfoToasts, boolean autoDownload, String replaceFilePath) {
        Intent service = new Intent(context, DownloadToGallery.class);
        service.setData(uri);
        service.putExtra("session_id", sessionId);
        service.putExtra("EXTRA_COLLAGE", activityResultBundle);
        service.putExtra("show_info_toasts", showInfoToasts);
        service.putExtra("replace_file_path", replaceFilePath);
        service.putExtra("auto_download", autoDownload);
        Utils.startService(context, service);
    }

    public NotificationManagerCompat notificationManager;
    public RequestManager glideManager;
    /**
     * Toasts, error dialogs, result delivery and removals from pendingUris are all posted here, so
     * they run on the main thread even though downloads run on the worker thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the uri strings of non-collage downloads that are queued or running. A uri is added in
     * onStartCommand and removed on the main thread when its run ends, so a second start for the
     * same uri is dropped in the meantime.
     */
    public final HashSet<String> pendingUris = new HashSet<>();
    /**
     * One thread and an unbounded queue, so downloads run one at a time in start order. The core
     * thread is created by the first execute and does not time out by default, so getPoolSize() is
     * 0 only before the first download.
     */
    public final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Counts downloads that are queued or running. It is incremented before each execute and
     * decremented in stopServiceIfIdle.
     */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    public double sessionId;

    public DownloadToGallery() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(this);
        glideManager = Glide.with(this);
    }

    @Override
    public void onDestroy() {
        // shutdown() accepts no new tasks, but it lets tasks already queued finish.
        executor.shutdown();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent or missing extras is logged and ignored. The service stops only if no
        // download has ever been queued, because a stopSelf here would otherwise cut off running
        // work.
        final Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            String msg = "Invalid args: ";
            msg += intent == null ? "intent = null" : "intent.getExtras() = null";
            Log.e(TAG, msg);
            if (executor.getPoolSize() <= 0) {
                stopSelf();
            }
            return START_REDELIVER_INTENT;
        }

        // Defaults to -1 when the extra is absent. This field holds the value from the latest
        // start, and each download keeps the value from its own start.
        sessionId = intent.getDoubleExtra("session_id", -1);

        final Uri uri = intent.getData();
        final String uriString = uri.toString();
        final Bundle activityResultBundle = extras.getBundle("EXTRA_COLLAGE");
        // Collage downloads skip the duplicate check and are never added to pendingUris, which is
        // why the finally block in run only removes non-collage uris.
        final boolean withCollage = CollageView.hasCollage(activityResultBundle);
        final boolean showToast = extras.getBoolean("show_info_toasts", true);
        final boolean autoDownload = extras.getBoolean("auto_download", false);
        final String replaceFilePath = extras.getString("replace_file_path");

        // The same uri is downloaded only once while it is queued
        if (!withCollage && !pendingUris.add(uriString)) {
            Log.e(TAG, "uri exists " + uriString);
            if (executor.getPoolSize() <= 0) {
                stopSelf();
            }
            return START_REDELIVER_INTENT;
        }

        // Clears the progress or result notification from an earlier download, which uses the id
        // that the runnables also post under.
        notificationManager.cancel(1954869360);
        // True only while no worker thread exists, that is, on the first start. For example, on
        // the first start the pool size is 0, so the service goes foreground and the runnable gets
        // false. On a later start the pool size is 1, so the runnable gets true and posts its own
        // progress notification.
        final boolean updateNotification = executor.getPoolSize() <= 0;
        if (updateNotification) {
            Notification notification = createDownloadNotification();
            startForeground(1741334350, notification);
        }

        // Incremented before queuing, so a download that finishes earlier cannot bring the count
        // to zero and stop the service while this task is still waiting.
        pendingTasks.incrementAndGet();
        executor.execute(new DownloadRunnable(uri, uriString, activityResultBundle, withCollage, !updateNotification, showToast, autoDownload, replaceFilePath));
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds an indeterminate, ongoing progress notification (max 100, progress 0, indeterminate).
     * It is used both for startForeground and for the per-download progress in run.
     */
    public final Notification createDownloadNotification() {
        String title = getString(R.string.downloading_title);
        NotificationCompat.Builder notification = NotificationUtils.createSharingNotificationBuilder(this);
        notification.setContentTitle(title);
        notification.setContentText("");
        notification.setTicker(title);
        notification.setProgress(100, 0, true);
        notification.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        notification.setSmallIcon(R.drawable.ic_notification_download);
        notification.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setWhen(System.currentTimeMillis());
        notification.setAutoCancel(true);
        notification.setOngoing(true);
        return notification.build();
    }

    /**
     * Carries the arguments of one start onto the worker thread so that later starts do not change
     * them.
     */
    public class DownloadRunnable implements Runnable {
        public final boolean updateNotification;
        public final boolean withCollage;
        public final boolean autoDownload;
        public final Bundle collageBundle;
        public final String uriString;
        public final Uri uri;
        public final String replaceFilePath;
        public boolean showToast;
        /**
         * The field initializer runs when the runnable is built in onStartCommand, right after the
         * service field is set. Each download therefore keeps the session id of its own start.
         */
        public final double sessionId = DownloadToGallery.this.sessionId;

        public DownloadRunnable(Uri uri, String uriString, Bundle collageBundle, boolean withCollage, boolean updateNotification, boolean showToast, boolean autoDownload, String replaceFilePath) {
            this.uri = uri;
            this.uriString = uriString;
            this.collageBundle = collageBundle;
            this.withCollage = withCollage;
            this.updateNotification = updateNotification;
            this.showToast = showToast;
            this.replaceFilePath = replaceFilePath;
            this.autoDownload = autoDownload;
        }

        /**
         * Failures are recorded and swallowed, because this is called from the error and
         * empty-result paths, where a second exception would escape run.
         */
        public final void cancelNotification() {
            try {
                notificationManager.cancel(1954869360);
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.recordException(t, DownloadToGallery.this);
            }
        }

        @Override
        public void run() {
            InputStream is = null;
            InputStream bis = null;
            File file = null;
            Resources resources = getResources();

            try {
                // Set only when the service was already in the foreground for an earlier download,
                // so the new download gets a progress notification under the shared id.
                if (updateNotification) {
                    Notification notification = createDownloadNotification();
                    notificationManager.notify(1954869360, notification);
                }
                if (showToast) {
                    final String message = resources.getString(R.string.downloading_title);
                    try {
                        // run normally executes on the worker thread, so the post branch is the
                        // usual one.
                        if (Utils.isMainThread()) {
                            Utils.showToast(getApplicationContext(), message, ToastType.MESSAGE);
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Utils.showToast(getApplicationContext(), message, ToastType.MESSAGE);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                {
                    // Throwing sends control to the catch below, which shows the error and ends
                    // this download.
                    if (!UtilsCommon.isExternalStorageAvailable()) {
                        throw new ExternalStorageAbsent();
                    }

                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uriString);

                    // For example, a uri ending in "clip.gif" yields "gif", and a uri with no
                    // recognizable extension falls back to "jpg".
                    fileExtension = TextUtils.isEmpty(fileExtension) ? "jpg" : fileExtension;

                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreepyArtist");
                    // mkdirs() returns false when the folder already exists, so only a folder that
                    // is still not a directory counts as a failure.
                    if (!folder.mkdirs() && !folder.isDirectory()) {
                        throw new Exception(resources.getString(R.string.error_local_file_not_created));
                    }

                    // Without replaceFilePath the file gets a random UUID name, and with it the
                    // output is written to that given path.
                    file = TextUtils.isEmpty(replaceFilePath) ? new File(folder, UUID.randomUUID().toString() + "." + fileExtension) : new File(replaceFilePath);

                    // Only a local, non-collage GIF or video is copied byte for byte. Collages,
                    // other formats and remote uris go through Share.saveToFile. For example, a
                    // local "a.mp4" is copied, while a remote "a.mp4" or a local "a.png" is saved
                    // by saveToFile.
                    if (withCollage || !(ShareHelper.isGifExtension(fileExtension) || ShareHelper.isVideoExtension(fileExtension)) || UtilsCommon.isRemoteUri(uri)) {
                        Share.saveToFile(DownloadToGallery.this, withCollage, uri, collageBundle, file, false);
                    } else {
                        // Copy the source as is
                        try {
                            is = getContentResolver().openInputStream(uri);
                            bis = new BufferedInputStream(is);
                            UtilsCommon.copy(bis, file);
                        } catch (FileNotFoundException ex) {
                            throw new Exception(resources.getString(R.string.error_local_file_not_created));
                        } finally {
                            // The buffered stream is closed first, then the raw stream; both calls
                            // tolerate a null when opening failed.
                            UtilsCommon.closeSilently(bis);
                            UtilsCommon.closeSilently(is);
                        }
                    }
                }

                final Uri insertedUri;
                {
                    // Waits up to 30 000 ms for the media scan. An empty result ends the download
                    // quietly, with no error and no result notification, although the finally
                    // block still releases the uri.
                    insertedUri = new MediaFileScanner(DownloadToGallery.this, file, TimeUnit.SECONDS.toMillis(30)).scan();

                    if (UtilsCommon.isEmpty(insertedUri)) {
                        cancelNotification();
                        stopServiceIfIdle(DownloadToGallery.this);
                        return;
                    }
                }

                showResultNotification(file, insertedUri);
            } catch (final Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorHandler.showError(DownloadToGallery.this, e);
                    }
                });

                cancelNotification();
                stopServiceIfIdle(DownloadToGallery.this);
            } finally {
                // Runs on success, empty scan and error alike. Posting keeps every access to
                // pendingUris on the main thread.
                if (!withCollage) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingUris.remove(uriString);
                        }
                    });
                }
            }
        }

        /**
         * Runs on the worker thread, so the blocking thumbnail load is allowed here. Delivery,
         * notify and stopServiceIfIdle are then posted to the main thread.
         */
        public void showResultNotification(File file, Uri insertedUri) {
            Resources resources = getResources();

            ProcessingResultEvent.Kind type = ProcessingResultEvent.Kind.getKindByFileExtension(file.getPath());

            Bitmap bitmap = null;
            try {
                // For a GIF on supporting systems, the media store row id is read from the
                // inserted uri and its MINI_KIND thumbnail is used. Otherwise Glide decodes a
                // 300×300 bitmap synchronously, without the disk cache. Any failure leaves bitmap
                // null, and the notification is then posted without a picture.
                if (UtilsCommon.supportsGifThumbnails() && type == ProcessingResultEvent.Kind.GIF) {
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(insertedUri, new String[]{BaseColumns._ID}, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(0);
                            bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        }
                    } finally {
                        UtilsCommon.closeSilently(cursor);
                    }
                } else {
                    bitmap = GlideUtils.load(glideManager, insertedUri).diskCacheStrategy(DiskCacheStrategy.NONE).submit(300, 300).get();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            final String title;
            if (type == ProcessingResultEvent.Kind.VIDEO) {
                title = resources.getString(R.string.downloaded_title_video);
            } else if (type == ProcessingResultEvent.Kind.GIF) {
                title = resources.getString(R.string.downloaded_title_gif);
            } else {
                title = resources.getString(R.string.downloaded_title);
            }
            String text = resources.getString(R.string.downloaded_text);

            // Tapping the result notification opens the inserted media store uri with ACTION_VIEW.
            PendingIntent pendingIntent = PendingIntent.getActivity(DownloadToGallery.this, 0, new Intent(Intent.ACTION_VIEW, insertedUri), 0);

            NotificationCompat.Builder notification = NotificationUtils.createSharingNotificationBuilder(DownloadToGallery.this);
            notification.setContentTitle(title);
            notification.setTicker(title);
            notification.setContentText(text);
            notification.setContentIntent(pendingIntent);
            notification.setSmallIcon(R.drawable.ic_notification_success);
            notification.setCategory(NotificationCompat.CATEGORY_PROGRESS);
            notification.setPriority(NotificationCompat.PRIORITY_HIGH);
            notification.setAutoCancel(true);

            // The result replaces the ongoing progress notification under the same id and can be
            // dismissed by the user.
            notification.setOngoing(false);

            if (bitmap != null) {
                notification.setLargeIcon(bitmap);
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmap);
                // Hides the large icon in the expanded view so the picture is not shown twice.
                bigPictureStyle.bigLargeIcon(null);
                notification.setStyle(bigPictureStyle);
            }

            final Notification resultNotification = notification.build();

            try {
                final ProcessingResultEvent.Kind kind = type;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With toasts on, the user sees the saved toast. With toasts off, a sticky
                        // DownloadDoneEvent is posted so that a subscriber registering later still
                        // gets this session's file, uri and autoDownload flag.
                        if (showToast) {
                            final ToastCompat toast = createSavedToast(getApplicationContext(), kind);

                            try {
                                if (Utils.isMainThread()) {
                                    toast.show();
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                toast.show();
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else {
                            EventBus.getDefault().postSticky(new DownloadDoneEvent(sessionId, file, insertedUri, autoDownload));
                        }

                        try {
                            notificationManager.notify(1954869360, resultNotification);
                        } catch (Throwable t) {
                            AnalyticsUtils.recordException(t, getApplicationContext());
                            t.printStackTrace();
                        }

                        stopServiceIfIdle(DownloadToGallery.this);
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
                stopServiceIfIdle(DownloadToGallery.this);
            }
        }
    }

    /**
     * Each download calls this once when it ends, and the service stops only when no queued or
     * running download is left.
     */
    public static void stopServiceIfIdle(DownloadToGallery service) {
        // For example, with two downloads counted, the first end leaves 1 and the service keeps
        // running, and the second end leaves 0 and calls stopSelf().
        if (service.pendingTasks.decrementAndGet() <= 0) {
            service.stopSelf();
        }
    }

    /**
     * Picks the same title as the result notification for video, GIF or other kinds.
     */
    public static ToastCompat createSavedToast(Context context, ProcessingResultEvent.Kind kind) {
        int textId;
        if (kind == ProcessingResultEvent.Kind.VIDEO) {
            textId = R.string.downloaded_title_video;
        } else if (kind == ProcessingResultEvent.Kind.GIF) {
            textId = R.string.downloaded_title_gif;
        } else {
            textId = R.string.downloaded_title;
        }

        View content = LayoutInflater.from(context).inflate(R.layout.saved_toast, null, false);
        // The root of saved_toast must be a TextView, or this cast throws.
        TextView textView = (TextView) content;
        textView.setText(textId);

        ToastCompat toastCompat = ToastUtils.makeText(context, textId, ToastType.MESSAGE);
        toastCompat.setView(content);
        Resources res = context.getResources();
        int yOffset = res.getDimensionPixelSize(R.dimen.toolbar_height);
        // Shows the toast across the full width at the top, pushed down by the toolbar height so
        // it sits below the toolbar.
        toastCompat.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, yOffset);

        return toastCompat;
    }
}
