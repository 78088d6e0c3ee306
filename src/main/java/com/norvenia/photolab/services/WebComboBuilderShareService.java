/*
 * Runs one web combo builder share upload per session in the background while a foreground
 * progress notification is shown. onStartCommand reads the session id from the start intent and
 * either starts a worker thread that calls processShare or handles a cancel for that session.
 * processShare posts a multipart request to the deeplink data's url and reports the outcome as a
 * sticky EventBus event tagged with the session id. The sessionId and processingThread fields hold
 * the newest session and its worker, and a newer start replaces both and interrupts the older
 * worker.
 */
package com.norvenia.photolab.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.WebComboBuilderShareErrorEvent;
import com.norvenia.photolab.events.WebComboBuilderShareEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.WebComboBuilderUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class WebComboBuilderShareService extends BaseService {
    public final static String TAG = UtilsCommon.getTag(WebComboBuilderShareService.class);

    /**
     * Worker for the newest session; it is interrupted when a newer start replaces it, when its
     * session is cancelled, or in onDestroy.
     */
    public Thread processingThread;

    /**
     * Session id of the newest non-cancel start, or -1 before the first one; a cancel stops the
     * service only when its id equals this value.
     */
    public double sessionId = -1;

    public WebComboBuilderShareService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy() with SessionId:" + sessionId);
        // Passing true also removes the progress notification posted by startForeground.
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
            // Without a session_id extra the intent falls through to the invalid-input branch
            // below.
            if (args != null && args.containsKey("session_id")) {
                // Captured before a new worker is assigned, so the previous worker can be
                // interrupted after the new one has started.
                processingToClose = processingThread;
                final double sessionId = args.getDouble("session_id");
                if (!isCancelRequest(args)) {
                    this.sessionId = sessionId;
                    Intent shareIntent = ShareActivity.createBaseIntent(this);
                    // CLEAR_TOP with SINGLE_TOP brings an existing ShareActivity to the front
                    // instead of stacking a new one; NEW_TASK is needed because the launch comes
                    // from a service context.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    // Lets ShareActivity tell that it was opened by tapping this notification.
                    shareIntent.putExtra("from_foreground_notification", true);
                    PendingIntent pIntent = PendingIntent.getActivity(this, 0, shareIntent, 0);
                    String title = getString(R.string.share_notification_title);
                    NotificationCompat.Builder builder = NotificationUtils.createSharingNotificationBuilder(this);
                    builder.setContentIntent(pIntent);
                    builder.setTicker(title);
                    builder.setContentTitle(title);
                    // An indeterminate bar: max 100, progress 0, indeterminate true.
                    builder.setSmallIcon(R.drawable.ic_notification_processing)
                            .setWhen(System.currentTimeMillis())
                            .setProgress(100, 0, true);
                    builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setAutoCancel(true)
                            .setOngoing(true);

                    // Every start uses the same notification id, so a newer session replaces the
                    // notification rather than adding a second one.
                    startForeground(1785475659, builder.build());

                    processingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            processShare(WebComboBuilderShareService.this, args);
                        }
                    });
                    processingThread.start();
                } else if (this.sessionId == sessionId) {
                    Log.i(TAG, "Interrupt current processing with sessionId: " + sessionId);
                    stopSelf();
                } else {
                    if (processingThread == null || processingThread.getState() == Thread.State.TERMINATED) {
                        stopSelf();
                    }
                    return START_REDELIVER_INTENT;
                }
                if (processingToClose != null && processingToClose.getState() != Thread.State.TERMINATED) {
                    try {
                        processingToClose.interrupt();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // START_REDELIVER_INTENT makes the system redeliver the last start intent if the
                // process is killed before the service stops.
                return START_REDELIVER_INTENT;
            }
        }
        Log.e(TAG, "Invalid input data: " + intent);
        if (processingThread == null || processingThread.getState() == Thread.State.TERMINATED) {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * The three extras written here are the ones onStartCommand and processShare read back.
     */
    public static void start(Context context, double sessionId, WebComboBuilderUtils.Data data, String uri) {
        Intent intent = new Intent(context, WebComboBuilderShareService.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("deeplink_data", data);
        intent.putExtra("result_uri", uri);
        Utils.startService(context, intent);
    }

    public static void cancel(Context context, double sessionId) {
        BaseService.cancel(context, sessionId, WebComboBuilderShareService.class);
    }

    /**
     * Runs on the worker thread and blocks on the network call. Every outcome is posted as a
     * sticky event, so a subscriber that registers after the call ends still receives it.
     */
    public static void processShare(WebComboBuilderShareService service, Bundle args) {
        double sessionId = args.getDouble("session_id");
        Response response = null;
        try {
            WebComboBuilderUtils.Data data = args.getParcelable("deeplink_data");
            String uri = args.getString("result_uri");

            // The img_jpg form field carries the result uri as a plain string value.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("img_jpg", uri)
                    .build();

            // A missing deeplink_data extra makes data.url throw here, and the catch turns that
            // into an error event.
            Request request = new Request.Builder().url(data.url)
                    .addHeader("Accept", "application/json")
                    .post(requestBody)
                    .build();

            response = OkHttpUtils.getClient().newCall(request).execute();

            // OkHttp counts only 2xx codes as successful; a 404, for example, becomes an
            // HttpException(404, message) and takes the error path.
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }

            EventBus.getDefault().postSticky(new WebComboBuilderShareEvent(sessionId, data.payload));
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordException(e, service);
            EventBus.getDefault().postSticky(new WebComboBuilderShareErrorEvent(sessionId, e));
        } finally {
            // Runs on every path, releasing the response once a call has been made.
            UtilsCommon.closeSilently(response);
        }
    }

}
