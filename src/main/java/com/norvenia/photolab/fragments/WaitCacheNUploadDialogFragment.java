/*
 * A cancelable progress dialog waits while CacheAndUpload caches or uploads a list of photos.
 * show() creates it and onStart binds to the service. Once connected, startWaiting queues every
 * photo that still needs work. It then starts a thread that blocks in waitForResults for up to
 * WAIT_TIMEOUT. The results come back to the main thread through handler. onResults unbinds,
 * copies the uploaded URIs into the photos and checks each one. It either dismisses and calls
 * onComplete, or goes through finishWithError. The callback lives only in a field, so a dialog
 * recreated by the system has none and closes itself.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Progress dialog that has the uploader cache (and, with upload set, upload) the given photos and
 * waits for them, at most WAIT_TIMEOUT. The photos come back with their uploaded copies through
 * the callback; a failure or a timeout goes to onError.
 */
public class WaitCacheNUploadDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(WaitCacheNUploadDialogFragment.class);

    /**
     * Two minutes, that is 120 000 ms.
     */
    public static final long WAIT_TIMEOUT = TimeUnit.MINUTES.toMillis(2);

    public static final String EXTRA_UPLOAD = "upload";
    public static final String EXTRA_SESSION_ID = "session_id";

    public interface Callback {
        /**
         * The user cancelled; true when handled.
         */
        boolean onCancel();

        void onComplete(ArrayList<CropNRotateModel> items);

        /**
         * True when the error was handled; otherwise it is shown.
         */
        boolean onError(Throwable ex);
    }

    /**
     * Set only by show(); it is not saved with the instance state.
     */
    public Callback callback;
    public ArrayList<CropNRotateModel> items;
    public boolean upload;
    public double sessionId;
    /**
     * Non-null while results are awaited; it keeps startWaiting from starting twice.
     */
    public Thread waitThread;
    /**
     * Records whether bindService succeeded, so unbindService is called at most once.
     */
    public boolean bound;
    /**
     * Bound to the main looper so onResults runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to UploaderBinder to reach the service instance.
            startWaiting(((CacheAndUpload.UploaderBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static WaitCacheNUploadDialogFragment show(FragmentActivity activity, boolean upload, double sessionId,
                                                      CropNRotateModel[] models, Callback callback) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Returns null without showing anything once the activity's state is saved, because
        // committing the dialog then would throw; callers must handle null.
        if (fm.isStateSaved()) {
            return null;
        }
        WaitCacheNUploadDialogFragment fragment = new WaitCacheNUploadDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_UPLOAD, upload);
        args.putDouble(EXTRA_SESSION_ID, sessionId);
        args.putParcelableArray(CropNRotateModel.TAG, models);
        fragment.setArguments(args);
        fragment.callback = callback;
        fragment.show(fm, TAG);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        upload = args.getBoolean(EXTRA_UPLOAD);
        sessionId = args.getDouble(EXTRA_SESSION_ID);
        CropNRotateModel[] models = Utils.getParcelableArray(args, CropNRotateModel.TAG, CropNRotateModel[].class);
        // A missing array becomes an empty list, so nothing is queued and onResults has no photo
        // to check.
        items = models == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(models));
        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setMessage(getString(R.string.share_wait));
        dialog.setIndeterminate(true);
        // Only the back key cancels; touches outside the dialog do not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog restored without its caller has nobody to hand the photos to.
        if (callback == null) {
            dismissAllowingStateLoss();
            return;
        }
        // Binds only once, even though onStart runs again each time the screen returns.
        if (!bound && waitThread == null) {
            Context context = requireContext().getApplicationContext();
            // Bound through the application context, so the binding does not depend on the
            // activity instance.
            bound = context.bindService(new Intent(context, CacheAndUpload.class), connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                finishWithError(new IllegalStateException(getString(R.string.error_can_not_process_now)));
            }
        }
    }

    @Override
    public void onDestroy() {
        if (waitThread != null) {
            // Interrupts the thread that may be blocked in waitForResults; a result posted later
            // stops at the isDead check in onResults.
            waitThread.interrupt();
            waitThread = null;
        }
        unbind();
        super.onDestroy();
    }

    public final void unbind() {
        if (bound) {
            // Cleared before unbinding, so a failing unbind is not retried.
            bound = false;
            try {
                requireContext().getApplicationContext().unbindService(connection);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            // The return value of onCancel is not used here.
            callback.onCancel();
        }
    }

    public final void startWaiting(final CacheAndUpload uploader) {
        if (UtilsCommon.isDead(this) || waitThread != null) return;
        final Context context = requireContext().getApplicationContext();
        final AnalyticsInfo info = null;
        for (CropNRotateModel model : items) {
            // Skips locked and result photos. In upload mode it also skips photos that already
            // have a remote copy. !upload is passed so caching-only requests differ from uploads.
            if (model.isLockedOrResult() || upload && model.uriPair.remote != null) continue;
            uploader.addImage(sessionId, model.uriPair, !upload, info,
                    upload ? AnalyticsEvent.ProcessingStage.Upload_1 : AnalyticsEvent.ProcessingStage.Cache);
        }
        waitThread = new Thread(() -> {
            // Blocks this background thread for at most WAIT_TIMEOUT.
            final Map<Uri, SizedImageUri> results = uploader.waitForResults(WAIT_TIMEOUT);
            // The application context captured earlier is used for strings, since the fragment may
            // be detached by then.
            handler.post(() -> onResults(context, results));
        }, TAG);
        waitThread.start();
    }

    public final void onResults(Context context, Map<Uri, SizedImageUri> results) {
        // A null map is ignored, and the dialog stays as it is.
        if (UtilsCommon.isDead(this) || results == null) return;
        // Cleared before any other step, so the thread is no longer tracked as running.
        waitThread = null;
        unbind();
        for (CropNRotateModel model : items) {
            if (model.isLockedOrResult()) continue;
            // Results are keyed by each photo's source URI.
            SizedImageUri result = results.get(model.uriPair.source.uri);
            // In upload mode a photo passes when it got a remote copy now or already had one. A
            // queued photo with no result and no earlier remote fails the whole batch.
            if (upload) {
                if (result != null) {
                    model.uriPair.remote = result;
                }
                if (model.uriPair.remote == null) {
                    finishWithError(new IOException(context.getString(R.string.error_io_could_not_open_photo)));
                    return;
                }
            } else if (result == null) {
                finishWithError(new IOException(context.getString(R.string.error_io_could_not_open_photo)));
                return;
            }
        }
        // The callback is read before dismissing, so it is still called once the dialog is
        // closing.
        Callback callback = this.callback;
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onComplete(items);
        }
    }

    public final void finishWithError(Throwable ex) {
        Callback callback = this.callback;
        Context context = getContext();
        dismissAllowingStateLoss();
        // The error is shown only if no callback handled it and a context is still available.
        if ((callback == null || !callback.onError(ex)) && context != null) {
            ErrorHandler.showError(context, ex);
        }
    }
}
