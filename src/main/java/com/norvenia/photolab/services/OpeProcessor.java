/*
 * Runs photo processing jobs as a foreground service. Static launchers pack a session id, an
 * action code, templates, crop models and analytics info into an intent. onStartCommand binds the
 * CacheAndUpload service and starts a ProcessRunnable worker thread, and the worker makes sure
 * every input image has a checked remote copy before it dispatches on the action code: 0, 1 and 3
 * go through ProcessorState and processState, 2 runs a similar-image search, 6 goes to
 * WAProcessorUtils, and 4 and 5 end after the upload. Results, progress and errors reach the
 * screens only as sticky EventBus events tagged with the session id. The sessionId field marks the
 * current job, and each new start interrupts the previous worker thread.
 */
package com.norvenia.photolab.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.norvenia.creepyartist.R;
import com.norvenia.kbd.activities.KbdResultActivity;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.SimilarResultActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.events.ProcessingVariantEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.NoPhotoUploadedException;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.services.processing.ProcessingVariantException;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.stubs.AdPreloadManagerStub;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.wastickers.WAProcessorUtils;
import com.norvenia.photolab.wastickers.fragments.WAStickersProcessingFragment;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class OpeProcessor extends BaseService {
    public static final String logTag = UtilsCommon.getTag(OpeProcessor.class);

    /**
     * Total time budget shared by every upload wait in ensureImagesUploaded: 5 minutes, or 300,000
     * ms. minWaitMillis (1,000 ms) is the floor each later wait is raised to once the budget has
     * been used up.
     */
    public static final long uploadTimeoutMillis = TimeUnit.MINUTES.toMillis(5);
    public static final long minWaitMillis = TimeUnit.SECONDS.toMillis(1);

    /**
     * Static, so one lock is shared by every instance of the service; it guards only the lazy
     * creation of imageSource in getImageSource.
     */
    public static final Object sourceLock = new Object();

    /**
     * Holds -1 until the first job starts. It is compared with exact double equality against the
     * session ids of cancel requests and of finishing workers.
     */
    public double sessionId = -1;

    /**
     * The same connector object is passed to bindService and unbindService, so it lives as long as
     * the service does.
     */
    public final UploaderServiceConnector uploaderConnector = new UploaderServiceConnector();

    /**
     * Volatile because a worker thread assigns it from uploaderConnector.getUploader while
     * onStartCommand reads it on the main thread to decide whether to bind.
     */
    public volatile CacheAndUpload uploader;
    public volatile RecentImageSource imageSource;

    /**
     * The most recently started worker. Each start replaces it, and onDestroy interrupts it if it
     * is still running.
     */
    public Thread workerThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started with intents, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy() with SessionId:" + sessionId);
        // Removes the foreground notification together with the service.
        stopForeground(true);
        if (workerThread != null) {
            // A finished thread is not interrupted; the field is cleared in both cases.
            if (workerThread.getState() != Thread.State.TERMINATED) {
                workerThread.interrupt();
            }
            workerThread = null;
        }
        // unbindService throws IllegalArgumentException when the connection was never bound, for
        // example when no job started, so the failure is only logged.
        try {
            getApplicationContext().unbindService(uploaderConnector);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // The do-while(false) block lets each break jump to the invalid-input handling below,
        // while valid intents return from inside the block.
        do {
            if (intent == null) break;

            final Bundle extras = intent.getExtras();
            if (extras == null || !extras.containsKey("session_id")) break;

            // Captured before a new worker replaces the field, so the old thread can still be
            // interrupted once the new one has started.
            Thread prevThread = workerThread;

            // True when the intent carries a saved ProcessorStateData from launchWithState; such
            // jobs skip the PREPARING event and the upload step.
            boolean fromState = extras.containsKey(ProcessorStateData.TAG);

            int serviceAction = extras.getInt("service_action");
            final double sessionId = extras.getDouble("session_id");

            switch (serviceAction) {
                // A cancel stops the service only when it names the current session.
                // stopSelf(startId) ends the service only if no later start has arrived, and the
                // break then falls through to interrupting the current worker. A cancel for any
                // other session returns at once and touches nothing.
                case ACTION_CANCEL: // interrupt request
                    if (this.sessionId == sessionId) {
                        Log.i(logTag, "Interrupt current processing with sessionId: " + sessionId);
                        stopSelf(startId);
                    } else {
                        return START_REDELIVER_INTENT;
                    }
                    break;
                // Each of the codes 0 to 6 starts a job. Any other value apart from the cancel
                // code starts nothing and goes straight to interrupting the previous worker.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    try {
                        // startForeground comes first, so a service launched with
                        // startForegroundService enters the foreground even if binding fails
                        // below. buildNotification throws for codes outside 0 to 6.
                        startForeground(1929287728, buildNotification(serviceAction));
                        // Binding is asynchronous. The worker later blocks in
                        // uploaderConnector.getUploader until onServiceConnected delivers the
                        // service. A refused bind throws, and the catch below stops the service
                        // without posting any event.
                        if (uploader == null) {
                            Log.i(logTag, "Bind to uploader service");
                            if (!getApplicationContext().bindService(new Intent(this,
                                    CacheAndUpload.class), uploaderConnector, Context.BIND_AUTO_CREATE)) {
                                Log.e(logTag, "Can't bind to uploader service with BIND_AUTO_CREATE flag");
                                throw new IllegalStateException(getString(R.string.error_can_not_process_now));
                            }
                        }
                        // Set before the worker starts, so the worker's finally block sees its own
                        // session as current and may stop the service.
                        this.sessionId = sessionId;
                        Log.i(logTag, "Start processing with sessionId:" + this.sessionId);
                        if (!fromState) {
                            EventBus.getDefault().postSticky(new ProcessingProgressEvent(this.sessionId, ProcessingProgressState.PREPARING));
                        }
                        // The whole extras bundle goes to the runnable, which reads every
                        // parameter of the job from it.
                        workerThread = new Thread(new ProcessRunnable(extras, startId));
                        workerThread.start();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        AnalyticsUtils.recordException(throwable, this);
                        stopSelf(startId);
                    }
                    break;
            }

            // The old worker is interrupted only after the new one is running. Its finally block
            // then finds a different sessionId and leaves the service running.
            if (prevThread != null && prevThread.isAlive()) {
                try {
                    prevThread.interrupt();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            // START_REDELIVER_INTENT makes the system deliver the same intent again if the process
            // is killed before this start is stopped.
            return START_REDELIVER_INTENT;
        } while (false);

        // An intent with no extras or no session id stops the service only when no worker is
        // alive, so a running job is not cut short by a bad request.
        Log.e(logTag, "Invalid input data: " + intent);
        if (workerThread == null
                || workerThread.getState() == Thread.State.TERMINATED) {
            stopSelf(startId);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Finishes a job described by a ProcessorState. It runs processAll when needed, builds and
     * posts the result event (with an optional second neuro-portrait pass), reports analytics and
     * saves the result. It returns the saved id paired with the result image uri and the result
     * event. Exceptions from processing go to ProcessRunnable.run, which turns them into error or
     * variant events.
     */
    public Pair<Long, Pair<SizedImageUri, ProcessingResultEvent>> processState(@NonNull ProcessorState state) throws Exception {
        ProcessorStateData ps = state.stateData;
        double sessionId = ps.sessionId;
        int action = ps.action;
        long createdAt = ps.createdAt;
        AnalyticsInfo analyticsInfo = ps.analyticsInfo;
        TemplateModel templateModel = ps.templateModel;

        CropNRotateModel[] models = ps.cropModels;
        ImageProcessModel[] processModels = ps.imageProcessModels;
        // processAll runs only when stateData has no uri; a state that already has one goes
        // straight to building the result event.
        if (UtilsCommon.isEmpty(ps.uri)) {
            try {
                state.processAll();
            } catch (ImageUrlNotFound e) {
                try {
                    AnalyticsInfo ai = AnalyticsInfo.create(templateModel, analyticsInfo.processingType);

                    for (ImageProcessModel mModel : processModels) {
                        if (!Utils.canStartService(this)) continue;

                        try {
                            Uri removeUri = mModel.source.uri;
                            Intent si = RemoteRecentCheckerService.getIntent(this, removeUri, ai);
                            Utils.startServiceSafe(getBaseContext(), si);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            AnalyticsUtils.recordException(throwable, this);
                        }
                    }
                } catch (Throwable throwable) {
                    AnalyticsUtils.recordException(throwable, this);
                    throwable.printStackTrace();
                }

                throw e;
            } catch (NoFace noFace) {
                throw noFace;
            }

            // An interrupt after processing still saves the result, but no event is posted. The
            // pair then carries a null in place of the result data.
            if (Thread.currentThread().isInterrupted()) {
                Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                Long id = state.saveResult();
                return new Pair<>(id, null);
            }
        }

        // DOWNLOADING is posted before the result event is built from the state.
        EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.DOWNLOADING));
        ProcessingResultEvent mainEvent = state.buildResultEvent();
        Settings.NeuroPortrait.Style neuroStyleCombo;

        ProcessingResultEvent secondaryEvent = null;
        // A neuro-portrait template with a saved combo gets a second pass. The combo is stored in
        // the database and wrapped in a CompositionModel, and the first result is fed back as a
        // single input with a full-frame crop. This relies on models holding at least one element
        // for its alt masks.
        if (templateModel instanceof NeuroPortraitStyleModel && (neuroStyleCombo = Settings.getNeuroPortraitStyle(this, (int) templateModel.id)) != null && neuroStyleCombo.mCombo != null) {
            new DbHelper(this).saveCombo(neuroStyleCombo.mCombo);
            CompositionModel compositionModel = new CompositionModel(this, neuroStyleCombo.mCombo, "neuro_portraits");

            CropNRotateModel[] additionalCropModels = new CropNRotateModel[1];
            additionalCropModels[0] = new CropNRotateModel(new ImageUriPair(mainEvent.resultUri, null, mainEvent.resultUri, null), new CropNRotateBase(), true, true, models[0].altMasks);
            additionalCropModels[0].cropNRotate.cropRect = new RectF(0f, 0f, 1f, 1f);
            ProcessorStateData stateData = state.stateData;
            ProcessorState additionalState = new ProcessorState(this, sessionId, new ImageProcessModel[]{additionalCropModels[0].toImageProcessModel()}, compositionModel, stateData.extraTemplateModel,
                    analyticsInfo, additionalCropModels, action, stateData.detectFacesStatus, stateData.extractFaces,
                    null, null, false, createdAt);
            // The second pass runs processAll synchronously on this worker thread, the same as the
            // first.
            additionalState.processAll();

            secondaryEvent = additionalState.buildResultEvent();
            // The main pass's steps are put in front of the second pass's steps, and the whole
            // main event travels inside the secondary event under "neuro_clean_style_result".
            secondaryEvent.steps.addAll(0, mainEvent.steps);
            secondaryEvent.getCustomData().putParcelable("neuro_clean_style_result", mainEvent);
        }

        // With createdAt above 0, the result is held back until 10,000 ms of uptime have passed
        // since createdAt. For example, with createdAt at 50,000 and uptime at 53,500, the thread
        // sleeps 6,500 ms. An interrupt during the sleep is only recorded; the loop works out the
        // remaining time again and keeps waiting until it reaches zero.
        if (createdAt > 0) {
            for (; ; ) {
                long toWaitProcessing = (createdAt + 10000L) - SystemClock.uptimeMillis();
                if (toWaitProcessing <= 0) {
                    break;
                }
                try {
                    Thread.sleep(toWaitProcessing);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.recordException(e, this);
                }

            }
        }

        // Only one result event is posted. When a second pass ran, its event already holds the
        // main one.
        if (secondaryEvent != null) {
            EventBus.getDefault().postSticky(secondaryEvent);
        } else {
            EventBus.getDefault().postSticky(mainEvent);
        }

        // Analytics failures are caught here, so they can't stop the result from being saved
        // below.
        try {
            if (templateModel instanceof CompositionModel) {
                // Action 0 is the main processing.
                if (action == 0) {
                    CompositionModel model = (CompositionModel) templateModel;
                    AnalyticsEvent.compositionProcessingResult(this, templateModel.getAnalyticId(),
                            true, model.tag, model.source, model.noAdPosition, null);
                }
            } else if (templateModel instanceof NeuroPortraitStyleModel) {
                String imageSource = models[0].uriPair.getLocalIdentifier(this);
                NeuroPortraitStyleModel npsModel = (NeuroPortraitStyleModel) templateModel;
                String neuroId = state.stateData.resultId;
                AnalyticsEvent.neuroPortraitProcessingResult(this, templateModel.getProcessingLegacyId(), npsModel.mComboId, true, imageSource, neuroId);
            } else if (action == 0) {
                String resultId = state.stateData.resultId;

                AnalyticsEvent.processingResult(this, templateModel, true, resultId, null);
            }
        } catch (Throwable throwable) {
            AnalyticsUtils.recordException(throwable, this);
            throwable.printStackTrace();
        }

        // Saved after the events are posted. The returned pair feeds the size analytics in
        // ProcessRunnable's finally block.
        Long id = state.saveResult();

        SizedImageUri resultImageUri = state.stateData.resultImageUri;
        Pair<SizedImageUri, ProcessingResultEvent> resultData = new Pair<>(resultImageUri, state.stateData.resultEvent);

        return new Pair<>(id, resultData);
    }

    /**
     * Launch processing with already created ProcessorState
     */
    public static void launchWithState(@NonNull Context context, @NonNull ProcessorStateData state) {
        Intent intent = new Intent(context, OpeProcessor.class);
        // onStartCommand treats the presence of this extra as a restored job, and ProcessRunnable
        // then passes it straight to processState.
        intent.putExtra(ProcessorStateData.TAG, state);
        // The stored action is the one ProcessRunnable ran with, so a relaunch gets the same
        // notification and analytics path.
        intent.putExtra("service_action", state.action);
        // The session id is required; an intent without it is rejected as invalid input.
        intent.putExtra("session_id", state.sessionId);

        // startForegroundService requires the service to call startForeground soon after;
        // onStartCommand does this for action codes 0 to 6.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Starts action 0 with no original template, face status 0, and the template's own version as
     * the lowest version.
     */
    public static void startProcessing(Context context, double sessionId, @NonNull TemplateModel model, @NonNull Parcelable[] uris) {
        AnalyticsEvent.ProcessingType processingType = AnalyticsEvent.ProcessingType.getProcessingType(context, model);

        launchProcessing(context, 0,
                sessionId, model, null, uris, processingType, 0, model.version, null);
    }

    /**
     * Action 6 passes the template both as the processing template and as the original one;
     * WAProcessorUtils receives it as the original template.
     */
    public static void startWaStickers(Context context, double sessionId, @NonNull TemplateModel model, @NonNull Parcelable[] uris, @Nullable Bundle args) {
        AnalyticsEvent.ProcessingType processingType = AnalyticsEvent.ProcessingType.WAStickerTab;
        launchProcessing(context, 6,
                sessionId, model, model, uris, processingType, 0, model.version, args);
    }

    /**
     * Processes an existing result again with extraTemplate. It uses action 3 when called from
     * postprocessing and action 1 otherwise, and carries the result's face status and lowest
     * template version.
     */
    public static void startFromResult(Context context, double sessionId, @NonNull TemplateModel extraTemplate,
                                       TemplateModel mainTemplate, @NonNull ProcessingResultEvent event, boolean fromPostprocessing,
                                       @Nullable CropNRotateModel[] uris) {
        CropNRotateModel[] models;
        // Given models are used as they are. A constructor's original (a result with no remote
        // copy) reuses a copy of its original models, which the processor uploads. Otherwise the
        // result image becomes a single full-frame input with its alt masks.
        if (uris != null) {
            models = uris;
        } else if (UtilsCommon.isEmpty(event.remoteUri) && mainTemplate instanceof ConstructorModel) {
            CropNRotateModel[] cropModels = ((ConstructorModel) mainTemplate).getOriginalModels();
            models = ShareHelper.copyOf(cropModels, cropModels.length, CropNRotateModel[].class);
        } else {
            HashMap<String, String> altMasks = EditableMask.getAltMasks(event, false);
            CropNRotateBase cropNRotateBase = new CropNRotateBase();
            cropNRotateBase.cropRect = new RectF(0, 0, 1, 1);
            models = new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(event.remoteUri, event.resultUri, event.remoteUri, null), cropNRotateBase, true, true, altMasks)};
        }

        // A result with a found face maps to status 1 and any other to 2. Fresh starts from
        // launchers such as startProcessing pass 0 instead.
        int detectFacesStatus = event.faceFound != 0 ? 1 : 2;

        // The lowest version among the extra template and every step of the result. For example,
        // an extra template at version 5 with steps at 4 and 6 gives 4, and ProcessRunnable
        // enables face extraction only above 3.
        int mainTemplateVersion = extraTemplate.version;
        for (TemplateModel model : event.steps) {
            mainTemplateVersion = Math.min(mainTemplateVersion, model.version);
        }

        AnalyticsEvent.ProcessingType processingType;
        if (fromPostprocessing) {
            processingType = AnalyticsEvent.ProcessingType.Constructor;
        } else {
            processingType = AnalyticsEvent.ProcessingType.getPostprocessingType(extraTemplate);
        }

        launchProcessing(context, fromPostprocessing ? 3 : 1,
                sessionId, extraTemplate, mainTemplate, models, processingType, detectFacesStatus, mainTemplateVersion, null);

    }

    /**
     * Packs every job parameter under the keys that ProcessRunnable.run reads back. The uris array
     * is stored as parcelables and later read as CropNRotateModel[], so callers must pass crop
     * models.
     */
    public static void launchProcessing(Context context, int action, double sessionId, @NonNull TemplateModel
            extraTemplate, TemplateModel mainTemplate, @NonNull Parcelable[] uris,
                                        @NonNull AnalyticsEvent.ProcessingType processingType,
                                        int detectFacesStatus, int lowestVersion, @Nullable Bundle args) {
        Intent intent = new Intent(context, OpeProcessor.class);
        intent.putExtra("service_action", action);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, extraTemplate);
        intent.putExtra("original_template_model", mainTemplate);

        intent.putExtra(CropNRotateModel.TAG, uris);
        // The analytics info records the number of input images along with the template and
        // processing type.
        intent.putExtra(AnalyticsInfo.EXTRA, AnalyticsInfo.create(extraTemplate, processingType, uris.length));
        intent.putExtra("original_face_status", detectFacesStatus);
        intent.putExtra("lowest_version", lowestVersion);
        intent.putExtra("custom_args", args);

        // Start analytics and Utils.onStartProcessing run only for action 0, matching the result
        // analytics in processState and run, which also cover only action 0 apart from neuro
        // portraits.
        if (action == 0) {
            Utils.onStartProcessing();

            if (extraTemplate instanceof CompositionModel) {
                AnalyticsEvent.compositionProcessingStart(context, extraTemplate.getAnalyticId(),
                        ((CompositionModel) extraTemplate).noAdPosition, null);
            } else if (extraTemplate instanceof NeuroPortraitStyleModel) {
                AnalyticsEvent.neuroPortraitProcessingStart(context, extraTemplate.getProcessingLegacyId(), ((NeuroPortraitStyleModel) extraTemplate).mComboId);
            } else {
                AnalyticsEvent.processingStart(context, extraTemplate, null);
            }
        }

        ContextCompat.startForegroundService(context, intent);
    }

    public static void cancelProcessing(Context context, double sessionId) {
        // Hands the cancel to cancelWorker with this service class; onStartCommand acts on it only
        // if the session id matches the current one.
        cancelWorker(context, sessionId, OpeProcessor.class);
    }

    /**
     * The body of one job, run on its own thread. Every exit path goes through the finally block,
     * which stops the service for the current session and reports size analytics.
     */
    public class ProcessRunnable implements Runnable {

        public final Bundle extras;
        public final int startId;

        public ProcessRunnable(Bundle extras, int startId) {
            this.extras = extras;
            this.startId = startId;
        }

        @Override
        public void run() {
            final double sessionId = extras.getDouble("session_id");
            int action = extras.getInt("service_action");
            CropNRotateModel[] models = null;
            ImageProcessModel[] processModels = null;
            TemplateModel templateModel = null;
            TemplateModel originalTemplateModel = null;
            Pair<Long, Pair<SizedImageUri, ProcessingResultEvent>> pair = null;
            // The start time is -1 when the extra is absent, and processState then skips its
            // minimum wait.
            long createdAt = extras.getLong("start_time", -1);

            //get from state
            ProcessorStateData state = extras.getParcelable(ProcessorStateData.TAG);
            try {
                // A worker interrupted before it begins returns at once; the finally block still
                // runs.
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return;
                }

                // A restored state skips template parsing and uploads and goes straight to
                // processState.
                if (state != null) {
                    ProcessorState oState = new ProcessorState(state, OpeProcessor.this, null, null);
                    pair = processState(oState);
                    return;
                }

                templateModel = extras.getParcelable(TemplateModel.EXTRA);
                // The thrown exception is handled by the catch below like any other failure and
                // becomes an error event.
                if (templateModel == null)
                    throw new IllegalArgumentException("TemplateModel is null!");

                originalTemplateModel = extras.getParcelable("original_template_model");
                models = Utils.getParcelableArray(extras, CropNRotateModel.TAG, CropNRotateModel[].class);
                AnalyticsInfo analyticsInfo = AnalyticsInfo.from(extras.getParcelable(AnalyticsInfo.EXTRA));

                // Returns null only after an interrupt or when models still can't be matched to
                // remote copies; both cases are handled by the checks that follow.
                processModels = ensureImagesUploaded(OpeProcessor.this, sessionId, templateModel, models, analyticsInfo, action);

                int detectFacesStatus = extras.getInt("original_face_status", 0);
                // Defaults to 1 when absent, which keeps face extraction off because it needs a
                // value above 3.
                int lowestVersion = extras.getInt("lowest_version", 1);
                Bundle args = extras.getBundle("custom_args");
                UtilsCommon.logBundle(OpeProcessor.this, args, null);

                if (Thread.currentThread().isInterrupted()) {
                    Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return;
                }

                // Reached without an interrupt, an empty result means some image never got a
                // remote copy.
                if (UtilsCommon.isEmpty(processModels)) {
                    throw new NoPhotoUploadedException();
                }

                Log.v(logTag, "Great! all images are on servers, let's process");

                // Only templates that declare aspects need this. Images without a crop rect are
                // measured through Glide and given the crop of the closest template aspect.
                if (templateModel.aspects.length > 0) {
                    // fit a crop rect to the template aspects for images without one
                    RequestBuilder<Size> request = null;
                    int size = 0;
                    for (int idx = 0; idx < processModels.length; idx++) {
                        ImageProcessModel model = processModels[idx];
                        if (model.cropRect == null) {
                            try {
                                if (request == null) {
                                    request = GlideUtils.getSizeRequestBuilder(OpeProcessor.this);
                                    size = GlideUtils.getMaxImageSize(OpeProcessor.this);
                                }
                                FutureTarget<Size> target = request.clone()
                                        .load(model.source.uri).submit(size, size);
                                // target.get() blocks this worker until Glide reports the decoded
                                // size.
                                Size realSize = target.get();
                                // An unknown or zero size leaves the image without a crop rect.
                                if (realSize != null && realSize.width > 0 && realSize.height > 0) {
                                    float[] aspects = templateModel.getAspectInMaxPhoto(idx);
                                    int aspectIndex = Utils.getClosestAspectIndex(aspects, realSize.width, realSize.height);

                                    if (aspectIndex >= 0 && aspectIndex < aspects.length) {
                                        float aspect = aspects[aspectIndex];
                                        RectF cropRect = Utils.getCropRect(realSize, aspect);
                                        SizedImageUri remote = model.remote;
                                        SizedImageUri source = model.source;
                                        Integer rotation = model.rotation;
                                        int flip = model.flip;
                                        HashMap<String, String> masks = model.masks;
                                        // The model is replaced by a copy that keeps all its
                                        // fields but carries the computed crop rect.
                                        processModels[idx] = new ImageProcessModel(source, remote, cropRect, rotation, flip, masks);
                                    }
                                }
                            } catch (Throwable throwable) {
                                // Any failure ends the measuring loop, so the remaining images
                                // keep no crop rect while processing continues.
                                throwable.printStackTrace();
                                AnalyticsUtils.logCrashlyticsLog(AnalyticsEvent.ProcessingStage.Size + ", " + analyticsInfo);
                                AnalyticsUtils.recordException(throwable, OpeProcessor.this);
                                break;
                            }
                        }
                    }
                }

                // keyboard actions need nothing more than the uploaded images
                if (action == 4 || action == 5) {
                    return;
                }

                // Action 6 hands the uploaded models, the original template and the custom args to
                // WAProcessorUtils; its events are not posted here.
                if (action == 6) {
                    WAProcessorUtils.process(OpeProcessor.this, sessionId, processModels, originalTemplateModel, models, action, detectFacesStatus, args);
                    return;
                }

                // Action 2 runs the similar-image search on this thread; its failures reach the
                // catch below.
                if (action == 2) {
                    searchSimilarImages(sessionId, processModels, models);
                    return;
                }

                // Face extraction needs both a lowest version above 3 and the setting. For
                // example, startFromResult with a lowest step version of 3 gives false.
                boolean extractFaces = lowestVersion > 3
                        && Settings.isPostprocessingFacedetectOriginalPhoto(OpeProcessor.this);
                ProcessorState oState = new ProcessorState(OpeProcessor.this, sessionId, processModels, templateModel, originalTemplateModel, analyticsInfo,
                        models, action, detectFacesStatus, extractFaces, null, null, false, createdAt);

                pair = processState(oState);
            } catch (ProcessingVariantException pve) {
                EventBus.getDefault().postSticky(new ProcessingVariantEvent(sessionId, pve.processorState.stateData));
            } catch (Throwable throwable) {
                AnalyticsUtils.recordException(throwable, OpeProcessor.this);
                throwable.printStackTrace();

                // Failure analytics and the ad preload callback are sent only for action 0 with a
                // parsed template, and not for HttpException or UnknownHostException.
                if (action == 0
                        && templateModel != null && !(throwable instanceof HttpException)
                        && !(throwable instanceof UnknownHostException)) {
                    try {
                        AdPreloadManagerStub apm = AdHelper.getPreloadManager();
                        apm.onProcessingFailed();

                        if (templateModel instanceof CompositionModel) {
                            CompositionModel compositionModel = (CompositionModel) templateModel;
                            AnalyticsEvent.compositionProcessingResult(OpeProcessor.this,
                                    templateModel.getAnalyticId(), false,
                                    compositionModel.tag, compositionModel.source, compositionModel.noAdPosition, null);
                        } else {
                            AnalyticsEvent.processingResult(OpeProcessor.this,
                                    templateModel, false, null, null);
                        }
                    } catch (Throwable e) {
                        AnalyticsUtils.recordException(e, OpeProcessor.this);
                        e.printStackTrace();
                    }
                }

                // Neuro-portrait failures are reported for every action. This reads models[0], so
                // it relies on the crop models having been parsed.
                if (templateModel instanceof NeuroPortraitStyleModel) {
                    String imageSource = models[0].uriPair.getLocalIdentifier(OpeProcessor.this);
                    NeuroPortraitStyleModel npsModel = (NeuroPortraitStyleModel) templateModel;
                    AnalyticsEvent.neuroPortraitProcessingResult(OpeProcessor.this, templateModel.getProcessingLegacyId(), npsModel.mComboId, false, imageSource, null);
                }

                // Interrupted jobs are only logged; any other failure becomes a sticky error
                // event.
                handleError(throwable, sessionId);
            } finally {
                // The service is stopped only if this worker's session is still the current one.
                // The check runs again on the main thread because a newer start may replace
                // sessionId between posting and running.
                if (sessionId == OpeProcessor.this.sessionId) {
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sessionId == OpeProcessor.this.sessionId) {
                                        OpeProcessor.this.stopSelf(startId);
                                    }
                                }
                            });
                }

                // Size analytics cover actions 0, 1 and 3. The source is the first crop rect as
                // "left,top,right,bottom" for action 0, for example "0.0,0.1,1.0,0.9", or "-1"
                // when there is none; it is "construct" for constructor originals and
                // "postprocessing" otherwise.
                if (action == 0 || action == 1 || action == 3) {
                    try {
                        String source = "postprocessing";
                        if (action == 0) {
                            RectF cropRect = UtilsCommon.isEmpty(models) ? null : models[0].cropNRotate.cropRect;
                            source = cropRect == null ? Integer.toString(-1) :
                                    cropRect.left + "," + cropRect.top + "," + cropRect.right + "," + cropRect.bottom;
                        } else if (originalTemplateModel instanceof ConstructorModel) {
                            source = "construct";
                        }
                        ImageProcessModel model = UtilsCommon.isEmpty(processModels) ? null : processModels[0];
                        // pair stays null when the job failed or returned early, so the result
                        // size, id and uri are all reported as null.
                        SizedImageUri uri = (pair == null || pair.second == null) ? null : pair.second.first;
                        Long id = pair == null ? null : pair.first;
                        // When the remote has no size and equals the source, the source size is
                        // reported as the remote size.
                        AnalyticsEvent.processingSizes(OpeProcessor.this, templateModel,
                                model == null ? null : model.source.size,
                                model == null ? null
                                        : (model.remote.size == null && model.source.equals(model.remote)) ? model.source.size : model.remote.size,
                                uri == null ? null : uri.size, source, id, uri == null ? null : uri.uri);
                    } catch (Throwable throwable) {
                        AnalyticsUtils.recordException(throwable, OpeProcessor.this);
                        throwable.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * ensure all images uploaded
     */
    public static ImageProcessModel[] ensureImagesUploaded(OpeProcessor that, double sessionId,
                                                           TemplateModel model, CropNRotateModel[] models, AnalyticsInfo analyticsInfo, int action) {

        // Resolves every crop model to a remote copy, uploading where needed, and then confirms on
        // the server that each remote exists. It returns null when the thread is interrupted.
        // minWait starts at the full budget and shrinks by the time each wait takes: a first wait
        // of 120,000 ms leaves 180,000 for the next, and a wait leaving only 500 ms is raised to
        // 1,000.
        long minWait = uploadTimeoutMillis;

        // look up all images in the recent image source
        ImageProcessModel[] ipm = that.buildImageModels(model, models, null);

        // Remembers whether uploading was needed here, so the UPLOADING event is not posted a
        // second time further down.
        boolean uploadAll = UtilsCommon.isEmpty(ipm);

        if (uploadAll) {
            if (Thread.currentThread().isInterrupted()) {
                Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            Log.v(logTag, "Ok, we have no all images uploaded, let's ask uploader");

            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING, 0, 0));
            // getUploader blocks until the bound service connects. An interrupt there can leave
            // the uploader null, which is why the interrupt check follows at once.
            if (that.uploader == null) {
                that.uploader = that.uploaderConnector.getUploader();
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }
            }
            long startTime = System.currentTimeMillis();
            // A null map is treated as an interrupted wait and reported with the generic
            // cannot-process error.
            Map<Uri, SizedImageUri> uploadedImages = that.uploader.waitForUploads(minWait);
            if (uploadedImages == null) {
                Log.e(logTag, "Waiting for completion of the uploader service has been interrupted");
                throw new IllegalStateException(that.getString(R.string.error_can_not_process_now));
            }

            minWait = minWait + startTime - System.currentTimeMillis();
            minWait = Math.max(minWaitMillis, minWait);

            if (Thread.currentThread().isInterrupted()) {
                Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            // The models are built again with the uploads that were already pending.
            ipm = that.buildImageModels(model, models, uploadedImages);
            if (Thread.currentThread().isInterrupted()) {
                Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            // Images still missing get their own uploads queued, one for each crop model without a
            // remote uri, followed by one more wait. If they are still missing after that, the job
            // fails with NoPhotoUploadedException.
            if (UtilsCommon.isEmpty(ipm)) {
                if (that.uploader == null) {
                    that.uploader = that.uploaderConnector.getUploader();
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return null;
                    }
                }
                for (CropNRotateModel cropModel : models) {
                    if (cropModel.uriPair.remote == null || UtilsCommon.isEmpty(cropModel.uriPair.remote.uri)) {
                        that.uploader.upload(sessionId, cropModel.uriPair, false, analyticsInfo, AnalyticsEvent.ProcessingStage.Upload_1);
                    }
                }

                startTime = System.currentTimeMillis();
                uploadedImages = that.uploader.waitForUploads(minWait);
                if (uploadedImages == null) {
                    Log.e(logTag, "Waiting for completion of the uploader service has been interrupted");
                    throw new IllegalStateException(that.getString(R.string.error_can_not_process_now));
                }

                minWait = minWait + startTime - System.currentTimeMillis();
                minWait = Math.max(minWaitMillis, minWait);

                if (Thread.currentThread().isInterrupted()) {
                    Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }

                ipm = that.buildImageModels(model, models, uploadedImages);
                if (UtilsCommon.isEmpty(ipm)) {
                    throw new NoPhotoUploadedException();
                }
            }
        }

        // Every model is checked on the server, including those found in the recent image source,
        // because a stored remote may no longer exist.
        OkHttpClient client = OkHttpUtils.getClient();
        boolean allExists = true;
        boolean customTabAction = action == 5;
        // check remote server that images really uploaded
        for (ImageProcessModel processModel : ipm) {
            AnalyticsEvent.ProcessingStage processingStage = AnalyticsEvent.ProcessingStage.Check_1;
            boolean exists = false;
            // Up to three attempts are made with 1 s between them, and each is reported under its
            // own stage: Check_1, then Check_2, then Check_3. If the third attempt also throws,
            // exists stays false and the image is treated as missing.
            for (int i = 0; ; ) {
                try {
                    exists = RemoteRecentCheckerService.isRemoteExists(that, client, processModel.remote == null ? null : processModel.remote.uri,
                            analyticsInfo, processingStage);
                    break;
                } catch (Throwable throwable) {
                    if (i < 2) {
                        i++;
                        throwable.printStackTrace();
                        AnalyticsUtils.recordException(throwable, that);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException throwable1) {
                            Thread.currentThread().interrupt();
                            Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                            return null;
                        }
                        switch (processingStage) {
                            case Check_1:
                                processingStage = AnalyticsEvent.ProcessingStage.Check_2;
                                break;
                            case Check_2:
                                processingStage = AnalyticsEvent.ProcessingStage.Check_3;
                                break;
                        }

                        continue;
                    }
                }
                break;
            }
            // A missing remote is dropped from the recent image source and its source is sent to
            // CacheAndUpload again. The loop goes on checking the other images.
            if (!exists) {
                Uri removeUri = processModel.remote == null ? null : processModel.remote.uri;
                if (!UtilsCommon.isEmpty(removeUri)) {
                    that.getImageSource().removeRemote(removeUri);
                }

                if (customTabAction) {
                    // no re-upload for this action, the models are used as they are
                    return ipm;
                }

                ImageUriPair ui = new ImageUriPair(processModel.source, null, null, null);
                Intent cacheIntent = CacheAndUpload.getUploadIntent(that, sessionId,
                        ui, false, analyticsInfo, AnalyticsEvent.ProcessingStage.Upload_1);
                Utils.startServiceSafe(that.getBaseContext(), cacheIntent);

                allExists = false;
            }
        }

        // Returning here avoids a wait when the server holds every image.
        if (allExists) {
            return ipm;
        }

        if (!uploadAll) {
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING, 0, 0));
        }

        if (that.uploader == null) {
            that.uploader = that.uploaderConnector.getUploader();
            if (Thread.currentThread().isInterrupted()) {
                Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }
        }
        // The last wait uses whatever budget is left, but no less than minWaitMillis. If an image
        // is still missing, buildImageModels returns null and the caller fails with
        // NoPhotoUploadedException.
        Map<Uri, SizedImageUri> uploadedImages = that.uploader.waitForUploads(minWait);
        if (uploadedImages == null) {
            Log.e(logTag, "Waiting for completion of the uploader service has been interrupted");
            throw new IllegalStateException(that.getString(R.string.error_can_not_process_now));
        }

        if (Thread.currentThread().isInterrupted()) {
            Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
            return null;
        }
        return that.buildImageModels(model, models, uploadedImages);
    }

    /**
     * Builds ImageProcessModels from CropNRotateModels, mapping source uris to uploaded ones
     */
    public ImageProcessModel[] buildImageModels(TemplateModel model, CropNRotateModel[] models, Map<Uri, SizedImageUri> uploadedImages) {
        // Builds one process model per crop model, or returns null as soon as any image has no
        // remote. The caller's models array is updated in place when a source size is found.
        RecentImageSource imageSource = getImageSource();
        ImageProcessModel[] ipms = new ImageProcessModel[models.length];

        for (int i = 0; i < models.length; i++) {
            CropNRotateModel cropModel = models[i];

            // A source without a size takes its size from the recent image source, and the crop
            // model in the caller's array is replaced by a copy holding it.
            if (cropModel.uriPair.source.size == null) {
                SizedImageUri mappedSource = imageSource.getSource(cropModel.uriPair.source.uri);
                if (mappedSource != null && mappedSource.size != null) {
                    SizedImageUri sourceUri = new SizedImageUri(cropModel.uriPair.source.uri, mappedSource.size);

                    ImageUriPair uriPair = new ImageUriPair(sourceUri, cropModel.uriPair.cache, cropModel.uriPair.remote, cropModel.uriPair.mCelebrity);
                    models[i] = cropModel = new CropNRotateModel(uriPair, cropModel.cropNRotate, cropModel.isResult(), cropModel.isFixed(), cropModel.altMasks);
                }
            }

            // The remote is looked up in this order: the uploaded map, then the recent image
            // source, then the crop model's own remote uri.
            SizedImageUri mappedModel = uploadedImages == null ? null : uploadedImages.get(cropModel.uriPair.source.uri);
            if (mappedModel == null || UtilsCommon.isEmpty(mappedModel.uri)) {
                mappedModel = imageSource.getRemote(cropModel.uriPair.source.uri);
                if (mappedModel == null) {
                    if (cropModel.uriPair.remote == null || UtilsCommon.isEmpty(cropModel.uriPair.remote.uri)) {
                        return null;
                    }

                    // A crop model's own remote is used as it is, without the aspect-based crop
                    // below.
                    ipms[i] = new ImageProcessModel(cropModel.uriPair.source, cropModel.uriPair.remote, cropModel.cropNRotate.cropRect,
                            cropModel.cropNRotate.rotateDegrees, cropModel.cropNRotate.flip, cropModel.altMasks);
                    continue;
                }
            }

            RectF cr = cropModel.cropNRotate.cropRect;
            // A missing crop rect is filled from the remote's size and the closest template
            // aspect. An unknown size or an out-of-range index leaves it null.
            if (cr == null && model.aspects.length > 0
                    && mappedModel.size != null && mappedModel.size.width > 0 && mappedModel.size.height > 0) {
                float[] aspects = model.getAspectInMaxPhoto(i);
                int aspectIndex = Utils.getClosestAspectIndex(aspects, mappedModel.size.width, mappedModel.size.height);
                if (aspectIndex >= 0 && aspectIndex < aspects.length) {
                    float aspect = aspects[aspectIndex];
                    cr = Utils.getCropRect(mappedModel.size, aspect);
                }
            }

            ImageProcessModel ipm = new ImageProcessModel(cropModel.uriPair.source, mappedModel, cr,
                    cropModel.cropNRotate.rotateDegrees, cropModel.cropNRotate.flip, cropModel.altMasks);

            ipms[i] = ipm;
        }

        return ipms;
    }

    /**
     * Lazily creates the recent image source under {@link OpeProcessor#sourceLock}
     */
    public final RecentImageSource getImageSource() {
        // The fast path reads the volatile field without locking; the second null check inside the
        // lock keeps the instance from being created twice.
        if (imageSource != null) return imageSource;
        synchronized (sourceLock) {
            if (imageSource == null) {
                imageSource = RecentImageSource.getInstance(this);
            }
            return imageSource;
        }
    }


    /**
     * Turns the asynchronous service binding into a blocking call for worker threads;
     * onServiceConnected sets uploader and wakes every waiter.
     */
    public static class UploaderServiceConnector implements ServiceConnection {

        public volatile CacheAndUpload uploader;

        /**
         * Blocks until onServiceConnected sets the uploader. An interrupt ends the wait: the
         * interrupt status is kept and the uploader, possibly null, is returned.
         */
        public CacheAndUpload getUploader() {
            // The connector's own monitor is shared with onServiceConnected, so the check and the
            // wait can't miss the notification.
            synchronized (this) {
                Log.i(logTag, "Waiting for connection to uploader service...");
                // The loop waits again after any wakeup that did not set the uploader.
                while (uploader == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return uploader;
                    }
                }
            }
            return uploader;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(logTag, "UploaderServiceConnector connected");
            synchronized (this) {
                // The binder is cast to CacheAndUpload.UploaderBinder; any other binder type would
                // throw ClassCastException here.
                uploader = ((CacheAndUpload.UploaderBinder) service).getService();
                notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public void handleError(Throwable throwable, double sessionId) {
        // The classes must match exactly. Subclasses such as SocketTimeoutException, which extends
        // InterruptedIOException, are posted as errors.
        if (InterruptedException.class.equals(throwable.getClass())
                || InterruptedIOException.class.equals(throwable.getClass())) {
            Log.w(logTag, "Service with sessionId " + sessionId + " was interrupted", throwable);
        } else {
            // While the device is offline, the original error is replaced by an IOException with
            // the no-connection message.
            if (!UtilsCommon.isOnline(this)) {
                throwable = new IOException(getString(R.string.no_connection));
            }
            EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId, throwable));
        }
    }

    /**
     * Perform search images
     */
    public void searchSimilarImages(double sessionId, ImageProcessModel[] models, CropNRotateModel[] cropNRotates) throws Exception {
        // Sends the first image's remote url with its crop, flip and rotation to the
        // similar-search endpoint and posts the results as a ProcessingSimilarResultEvent. Every
        // failure is reported to analytics and rethrown.
        if (models.length < 1) {
            throw new IllegalArgumentException("remoteUris are empty");
        }

        if (Thread.currentThread().isInterrupted()) {
            Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
            return;
        }

        String imageSource = cropNRotates[0].uriPair.getLocalIdentifier(this);
        AnalyticsEvent.similarSearchStart(this, imageSource);
        // Stays 0 when the request throws before a response arrives, and that is the code reported
        // on failure.
        int code = 0;
        try {
            ImageProcessModel imageModel = models[0];
            String url = imageModel.remote.uri.toString();
            String cr = null;
            if (imageModel.cropRect != null) {
                Utils.normalizeRect(imageModel.cropRect);
                // A full-frame crop sends no crop parameter. A rect of 0.1, 0, 1, 1 is sent as
                // "0.1,0.0,1.0,1.0".
                if (imageModel.cropRect.left != 0f
                        || imageModel.cropRect.top != 0f
                        || imageModel.cropRect.right != 1f
                        || imageModel.cropRect.bottom != 1f) {
                    cr = imageModel.cropRect.left + "," + imageModel.cropRect.top + "," + imageModel.cropRect.right + "," + imageModel.cropRect.bottom;
                }
            }
            int flip = imageModel.flip;
            int rotate = imageModel.rotation;

            Response<List<DocModel>> response;
            // Retrofit's execute() is synchronous and blocks this worker thread until the response
            // arrives.
            response = RestClient.getClient(this).searchSimilar(url, cr, flip, rotate).execute();
            code = response.code();

            if (!response.isSuccessful()) { // error
                // 401 becomes UnauthorizedResponse; every other unsuccessful code becomes
                // ErrorServerResponse.
                if (response.code() == 401) {
                    throw new UnauthorizedResponse(response);
                } else {
                    throw new ErrorServerResponse(response);
                }
            }

            List<DocModel> imageModels = response.body();
            if (imageModels == null) {
                throw new IllegalServerAnswer();
            }

            // The returned documents are prepared against the database with an empty template map
            // before they are turned into typed content.
            FeedLoader.prepareTemplates(new DbHelper(this), new HashMap<Integer, TemplateModel>(), imageModels);

            List<TypedContent> typedContents = DocModel.docListToModels(imageModels);
            RepeatModel.fillContentList(typedContents, null, 0);

            // Success is reported before the interrupt check, so an interrupted search is still
            // counted in analytics but posts no event.
            AnalyticsEvent.similarSearchResult(this, true, code, null, Integer.toString(imageModels.size()), imageSource);

            if (Thread.currentThread().isInterrupted()) {
                // Do nothing if task was interrupted
                Log.i(logTag, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return;
            }

            ProcessingSimilarResultEvent event = new ProcessingSimilarResultEvent(sessionId, typedContents,
                    imageSource, cropNRotates);
            EventBus.getDefault().postSticky(event);
        } catch (Throwable throwable) {
            // The failure is reported with the last HTTP code and rethrown, so ProcessRunnable.run
            // passes it to handleError.
            AnalyticsEvent.similarSearchResult(this, false, code, throwable.toString(), null, imageSource);
            throw throwable;
        }
    }

    @SuppressLint("SwitchIntDef")
    public final Notification buildNotification(int action) {
        Intent intent;
        switch (action) {
            case 0:
                intent = ResultActivity.createPortraitIntent(this);
                break;
            case 1:
                intent = PostprocessingActivity.getLaunchIntent(this);
                break;
            case 2:
                intent = SimilarResultActivity.getLaunchIntent(this);
                break;
            case 3:
                intent = ConstructorActivity.createPortraitIntent(this);
                break;
            case 4:
                intent = KbdResultActivity.getLaunchIntent();
                break;
            case 5:
                intent = KbdResultActivity.getLaunchIntent();
                break;
            case 6:
                intent = WAStickersProcessingFragment.getLaunchIntent(this);
                break;
            default:
                throw new IllegalArgumentException("Invalid action type!");
        }

        // These flags bring an existing instance of the screen forward instead of stacking a new
        // one; the extra lets the screen know it was opened from this notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("from_foreground_notification", true);
        // Request code 0 is used for every action, so each start uses one shared PendingIntent
        // slot.
        PendingIntent pendingBackIntent = PendingIntent.getActivity(this, 0, intent, 0);

        String title = getString(R.string.processing_notification_title);
        NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder(this,
                "processing", R.string.processing_notification_channel);
        builder.setContentIntent(pendingBackIntent);
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.ic_notification_processing);
        builder.setWhen(System.currentTimeMillis());
        // An indeterminate progress bar; the notification is never updated with real progress.
        builder.setProgress(100, 0, true);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setAutoCancel(true);
        // Ongoing keeps the notification from being swiped away while the service is in the
        // foreground.
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Starts action 2 with no original template, face status 0 and the template's own version as
     * the lowest version.
     */
    public static void startSimilarSearch(Context context, double sessionId, TemplateModel
            templateModel, Parcelable[] uris) {
        AnalyticsEvent.ProcessingType processingType = AnalyticsEvent.ProcessingType.getProcessingType(context, templateModel);
        launchProcessing(context,
                2, sessionId, templateModel, null, uris, processingType, 0, templateModel.version, null);
    }
}
