/*
 * Runs one server-side processing session for a template or a multi-step composition, from the
 * signed queue request through to the downloaded result file. createStep builds each step's image
 * and method XML, signs it with HMAC-SHA1 and pushes it to the queue. processNext creates, polls
 * and advances steps one unit at a time, and returns null while the caller should wait.
 * runProcessing adds error analytics around it, and processAll loops until a result uri appears.
 * All progress lives in stateData (steps, currentStepIndex, processedCount, uri, resultEvent) plus
 * the timing counters. buildResultEvent needs stateData.uri to be set, joins the face detection
 * thread started by the constructor, and its event is then recorded by saveResult.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.OpeApi;
import com.norvenia.photo.opeapi.exceptions.BadImage;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.methods.AnimationAvailableMethod;
import com.norvenia.photo.opeapi.methods.Avatar;
import com.norvenia.photo.opeapi.methods.BaseMethod;
import com.norvenia.photo.opeapi.methods.Caricature;
import com.norvenia.photo.opeapi.methods.Collage;
import com.norvenia.photo.opeapi.methods.WhiteMark;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photo.opeapi.retrofit.ProcessQueueResult;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * Holds the progress of one processing run together with the clients it uses, so a caller can stop
 * and resume it through repeated processNext calls.
 */
public class ProcessorState {
    /**
     * Pause in milliseconds that processAll takes after each null result; it is also added to
     * throttleMs.
     */
    private static final long RETRY_TIMEOUT = 400;
    public final Context context;
    public final ProcessorStateData stateData;
    public final OpeApi opeApi;
    public final OkHttpClient client;
    public final OriginalFaceDetectThread faceDetectThread;
    /**
     * Number of fetchResult calls made across all steps.
     */
    public int requestCount;
    /**
     * Consecutive socket timeouts for the current step. It is reset when a step is created and
     * after each fetchResult call that returns.
     */
    public int retryCount;
    /**
     * Total time spent inside fetchResult calls, in milliseconds of uptime.
     */
    public long processingTotalMs;
    /**
     * Total time spent inside createStep, which includes the synchronous queue push.
     */
    public long stepCreateTotalMs;
    /**
     * Time spent inside buildResultEvent, which covers the download, decode and face checks.
     */
    public long resultTotalMs;
    /**
     * Time spent sleeping or in step.throttle, including retry delays for downloads and socket
     * timeouts.
     */
    public long throttleMs;
    /**
     * Uptime at which the most recent createStep call returned.
     */
    public long stepCreateMs;

    /**
     * Packs the session arguments into a new ProcessorStateData and delegates to the main
     * constructor.
     */
    public ProcessorState(Context context, double sessionId, ImageProcessModel[] imageProcessModels, TemplateModel templateModel,
                          TemplateModel extraTemplateModel, AnalyticsInfo analyticsInfo, CropNRotateModel[] cropModels,
                          int action, int detectFacesStatus, boolean extractFaces,
                          OkHttpClient apiClient, OkHttpClient client, boolean lowLatency, long createdAt)
    {
        this(new ProcessorStateData(context, sessionId, imageProcessModels,
                templateModel, extraTemplateModel, analyticsInfo, cropModels, action, detectFacesStatus, extractFaces,
                lowLatency, createdAt),
                context, apiClient, client);
    }

    /**
     * apiClient is used only by OpeApi for queue and result calls. client is kept for
     * downloadDirect in buildResultEvent.
     */
    public ProcessorState(ProcessorStateData stateData, Context context,
                          OkHttpClient apiClient, OkHttpClient client) {
        this.stateData = stateData;
        this.context = context;
        this.client = client;

        // Extra face detection on the original runs only when faceDetection is off, extractFaces is
        // set, action is 0, 1 or 3, detectFacesStatus is 0, and this is not a Teaser. It
        // starts immediately, so it runs in parallel with server processing; buildResultEvent
        // reads its result.
        this.faceDetectThread = (!this.stateData.faceDetection && this.stateData.extractFaces
                && (this.stateData.action == 0 || this.stateData.action == 1 || this.stateData.action == 3)
                && this.stateData.detectFacesStatus == 0
                && this.stateData.analyticsInfo.processingType != AnalyticsEvent.ProcessingType.Teaser) ?
                new OriginalFaceDetectThread(this.context, Thread.currentThread(), this.stateData.cropModels) : null;

        if (faceDetectThread != null) {
            faceDetectThread.start();
        }

        // If the signature lookup below fails, the exception is printed and OpeApi receives this
        // initial value.
        String bundle = "";
        try {
            int sign = 64;
            Context appContext = context;
            // Both method names are stored Base64-encoded and are called by reflection: the first
            // on the context, the second on what the first returns, with the package name and the
            // flag value above.
            String firstMethodName = new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", Base64.DEFAULT));
            String secondMethodName = new String(Base64.decode("Z2V0UGFja2FnZUluZm8=", Base64.DEFAULT));
            Object firstResult = appContext.getClass().getMethod(firstMethodName).invoke(appContext);
            Object packageInfo = firstResult.getClass().getMethod(secondMethodName, String.class, int.class).invoke(firstResult, appContext.getPackageName(), sign);
            Signature[] signatures = ((PackageInfo) packageInfo).signatures;
            // Only the first signature is hashed. An empty array throws here, and the catch below
            // handles it.
            Signature signature = signatures[0];

            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            // The SHA digest is Base64 encoded with DEFAULT flags, so on Android the string ends
            // with a line break.
            bundle = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // The digest string reaches the server through api.appSignature on every queue push in
        // createStep.
        this.opeApi = new OpeApi(this.context, apiClient, bundle, null);
    }

    /**
     * Builds the inputs for step stepIndex, submits the signed request and returns the new
     * ProcessorStep that holds the server request id. For compositions it relies on earlier steps
     * already being in stateData.steps, which processNext guarantees by creating steps in index
     * order.
     */
    public final ProcessorStep createStep(int stepIndex) {
        // checked exceptions are passed on undeclared
        try {
            final TemplateModel stepModel;
            final ImageProcessModel[] imageProcessModels;
            ProcessorStep previousStep = null;
            boolean isComposition = stateData.templateModel instanceof CompositionModel;

            Uri previousStepUri = null;
            ImageProcessModel previousResultImageModel = null;
            ArrayList<CropNRotateModel> content = null;

            if (isComposition) {
                final CompositionModel compositionModel = (CompositionModel) stateData.templateModel;
                final CompositionStep compositionStep = compositionModel.templateModels.get(stepIndex);
                stepModel = compositionStep;

                // Step 0 has no previous step. Later steps read the entry that processNext stored
                // for stepIndex - 1.
                previousStep = (stepIndex > 0) ? stateData.steps.get(stepIndex - 1) : null;
                if (previousStep != null) {
                    previousStepUri = previousStep.resultUri;
                }

                // The previous result becomes an input only once that step has a resultUri. Its
                // alternative masks carry forward only when it had images and
                // EditableMask.checkVersion accepts its composition step version.
                if (previousStepUri != null) {
                    final HashMap<String, String> alternativeMasks = (previousStep.imageModels.length > 0 &&
                            EditableMask.checkVersion(previousStep.compositionStep.version)) ? previousStep.imageModels[0].masks : null;

                    // The image takes its source from the first original image and has no crop
                    // rect, rotation or flip, so the whole previous result is sent as is.
                    previousResultImageModel = new ImageProcessModel(
                            stateData.imageProcessModels[0].source,
                            new SizedImageUri(previousStepUri, null), // image
                            null,  // faceRectF
                            0,  // rotation
                            0,  // flipFlags
                            alternativeMasks  //mask
                    );
                }

                // Copying the list lets add and set below leave compositionStep.contents
                // untouched. The crop model objects are shared, though, so the remote assignment
                // in the loop changes them too.
                content = new ArrayList<>(compositionStep.contents);
                // A step with no declared contents takes the previous result as its only image. If
                // that result is missing, the array holds null and the XML loop below throws with
                // index 0.
                if (UtilsCommon.isEmpty(content)) {
                    if (stepIndex > 0) {
                        imageProcessModels = new ImageProcessModel[]{previousResultImageModel};
                        if (previousResultImageModel != null) {
                            // The stub crop model points at RESULT_STUB_URI locally and at the
                            // previous result remotely, so the stored step content still describes
                            // where its input came from.
                            final CropNRotateModel stubCropModel = new CropNRotateModel(
                                    new ImageUriPair(new SizedImageUri(CropNRotateModel.RESULT_STUB_URI, null), null,
                                            previousResultImageModel.remote, null), new CropNRotateBase(), true, true);
                            content.add(stubCropModel);
                        } else {
                            content.add(CropNRotateModel.RESULT_STUB_MODEL);
                        }
                    } else {
                        // A first step with no declared contents uses all original images, with
                        // content built from their crop models.
                        imageProcessModels = stateData.imageProcessModels;
                        content.addAll(CompositionStep.initStepContent(stateData.cropModels, imageProcessModels));
                    }
                } else {
                    ArrayList<ImageProcessModel> preparedImageProcessModels = new ArrayList<>();

                    // Each content entry resolves to one image model, in order: a result
                    // placeholder, a fixed image carried by the entry, or the next original image
                    // not yet used.
                    for (ListIterator<CropNRotateModel> iter = content.listIterator(); iter.hasNext(); ) {
                        final ImageProcessModel imageProcessModel;
                        final CropNRotateModel cropModel = iter.next();
                        // Result placeholders take the previous step's output, and its remote uri
                        // is copied into the placeholder's uri pair.
                        if (cropModel.isResult()) {
                            imageProcessModel = previousResultImageModel;
                            if (imageProcessModel != null) {
                                cropModel.uriPair.remote = imageProcessModel.remote;
                            }
                        } else if (cropModel.isFixed()) {
                            imageProcessModel = cropModel.toImageProcessModel();
                        } else {
                            // processedCount lives in stateData, so originals are consumed across
                            // steps and clamped to the last one. With 2 originals and 3 free slots
                            // in total, the indices used are 0, 1, 1.
                            int srcIndex = Math.min(stateData.imageProcessModels.length - 1, stateData.processedCount++);
                            imageProcessModel = stateData.imageProcessModels[srcIndex];
                            final CropNRotateModel srcCropModel = stateData.cropModels[srcIndex];
                            srcCropModel.setFromImageProcessModel(imageProcessModel);
                            // The placeholder entry is replaced by the source crop model after it
                            // is synced from the image model, so the step content records the
                            // actual original.
                            iter.set(srcCropModel);
                        }
                        preparedImageProcessModels.add(imageProcessModel);
                    }

                    imageProcessModels = preparedImageProcessModels.toArray(new ImageProcessModel[preparedImageProcessModels.size()]);
                }

                // Progress reports a 1-based step number against the total step count.
                EventBus.getDefault().post(new ProcessingProgressEvent(stateData.sessionId, ProcessingProgressState.PROCESSING, stepIndex + 1, stateData.stepCount));
                AnalyticsEvent.compositionStepStarted(context, stateData.templateModel.getAnalyticId(), stepModel.getProcessingLegacyId(), stepIndex);
            } else {
                // A plain template sends one progress event without step numbers and uses all
                // original images with content from their crop models.
                EventBus.getDefault().post(new ProcessingProgressEvent(stateData.sessionId, ProcessingProgressState.PROCESSING));
                imageProcessModels = stateData.imageProcessModels;
                stepModel = stateData.templateModel;

                content = CompositionStep.initStepContent(stateData.cropModels, imageProcessModels);
            }

            // Only the last step of the run counts as lastStep. For a plain template, stepCount is
            // expected to be 1.
            final boolean lastStep = stepIndex == stateData.stepCount - 1;
            int resultWidth;
            // With action 6, the last step asks for 512 px, or for video -1. A non-positive
            // width leaves out the result_size tag, so the server keeps its own size.
            if (stateData.action == 6 && lastStep) {
                if (stepModel.isVideoResult()) {
                    resultWidth = -1; //keep size server-side
                } else {
                    resultWidth = 512;
                }
            } else if (stepModel.isGifResult()) {
                // GIF results use the size set in Settings, with 540 as the default passed in.
                resultWidth = Settings.getProcessingResultSizeGif(context, 540);
            } else if (stepModel.isVideoResult()) {
                resultWidth = stateData.maxSize;
            } else {
                resultWidth = stateData.displayWidth;
            }

            // Only video results pass args, so only the Collage method gets a result_size entry.
            // With action 6, the last video step puts -1 there.
            Bundle args = null;
            if (stepModel.isVideoResult()) {
                args = new Bundle();
                args.putInt("result_size", resultWidth);
            }

            final ProcessingModel processingModel = new ProcessingModel(context, stepModel);
            String requestId = null;
            ProcessingModel.ApiType apiType = processingModel.getApiType();

            final String res;
            final OpeApi api = opeApi;
            final Context ctx = this.context;
            // The composition legacy id and the 1-based sub-step index go with the queue push.
            // Both are null for a plain template.
            final String templateId = isComposition ? stateData.templateModel.legacyId : null;
            final Integer subTemplateIndex = isComposition ? (stepIndex + 1) : null;

            final List<BaseMethod> methods;
            AnimationAvailableMethod mainMethod;

            // Selection is by enum ordinal: 1 gives Caricature with the template's animated flag,
            // 2 gives a non-animated Avatar, and every other ordinal gives Collage with the user
            // text and args.
            switch (processingModel.getApiType().ordinal()) {
                case 1:
                    mainMethod = new Caricature(processingModel.templateModel.getProcessingLegacyId(), processingModel.templateModel.animated);
                    break;
                case 2:
                    mainMethod = new Avatar(processingModel.templateModel.getProcessingLegacyId(), false);
                    break;
                default:
                    mainMethod = new Collage(processingModel.templateModel.getProcessingLegacyId(), processingModel.user_text, processingModel.templateModel.animated, args);
                    break;
            }

            // From Nougat on, the display-category locale supplies the language code; earlier
            // versions use the default locale.
            final String language = (UtilsCommon.hasNougat() ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).getLanguage();
            final String watermark = processingModel.watermark;

            methods = new LinkedList<>();
            methods.add(mainMethod);
            // A WhiteMark method runs second, and only when there is watermark text and the main
            // method is not animated.
            if (!TextUtils.isEmpty(watermark) && !mainMethod.animated) {
                methods.add(new WhiteMark(watermark));
            }

            Locale locale = Locale.US;
            final Object[] formatArgs = new Object[6];
            formatArgs[0] = "YOUR_OWNER_ID";
            formatArgs[1] = language;
            StringBuilder sb = new StringBuilder();
            {
                StringBuilder imagesXml = new StringBuilder(50 * 5);
                // Each image yields one element, e.g. <image_url order="1" rectf="(0.0, 0.0, 1.0,
                // 1.0)">uri</image_url> when there is no crop rect, rotation, flip or mask. Order
                // values start at 1.
                for (int imageIndex = 0; imageIndex < imageProcessModels.length; imageIndex++) {
                    ImageProcessModel imageProcessModel = imageProcessModels[imageIndex];
                    // A null model or a missing or empty remote uri stops the step with a
                    // NullPointerException naming the index. createStep rethrows it to the caller.
                    if (imageProcessModel == null) {
                        throw new NullPointerException("images[" + imageIndex + "] is null");
                    }

                    SizedImageUri sizedImageUri = imageProcessModel.remote;
                    if (sizedImageUri == null || Uri.EMPTY.equals(sizedImageUri.uri)) {
                        throw new NullPointerException("imageUri[" + imageIndex + "] is null");
                    }
                    Uri imageUri = sizedImageUri.uri;
                    imagesXml.append("<image_url");
                    imagesXml.append(" order=\"").append(imageIndex + 1).append('\"');
                    // A present crop rect is passed through Utils.normalizeRect; a missing one
                    // means the whole image.
                    RectF faceRect = imageProcessModel.cropRect;
                    if (faceRect != null) {
                        Utils.normalizeRect(faceRect);
                    } else {
                        faceRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
                    }
                    imagesXml.append(" rectf=\"(")
                            .append(faceRect.left).append(", ")
                            .append(faceRect.top).append(", ")
                            .append(faceRect.right).append(", ")
                            .append(faceRect.bottom).append(")\"");

                    // Rotation and flip attributes are written only when non-zero, so the default
                    // case adds nothing.
                    if (imageProcessModel.rotation != null && imageProcessModel.rotation != 0) {
                        imagesXml.append(" rotation=\"").append(imageProcessModel.rotation).append('\"');
                    }
                    if (imageProcessModel.flip != 0) {
                        imagesXml.append(" flip=\"").append(imageProcessModel.flip).append('\"');
                    }

                    // Every mask entry with both a non-empty key and value becomes an extra
                    // attribute named after its key.
                    if (!UtilsCommon.isEmpty(imageProcessModel.masks)) {
                        Iterator<String> iter = imageProcessModel.masks.keySet().iterator();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String attr = imageProcessModel.masks.get(key);
                            if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(attr))) {
                                imagesXml.append(" ").append(key).append("=\"").append(attr).append('\"');
                            }
                        }
                    }

                    imagesXml.append('>');
                    imagesXml.append(imageUri.toString());
                    imagesXml.append("</image_url>\n");
                }
                sb.append(imagesXml.toString());
            }
            formatArgs[2] = sb.append("").toString();
            // A positive width gives a tag, e.g. 512 becomes <result_size>512</result_size>. Zero
            // or -1 gives an empty string, so the server keeps its own size.
            formatArgs[3] = resultWidth > 0 ? String.format(Locale.US, "<result_size>%d</result_size>", resultWidth) : "";
            // Result quality is fixed at 80 and fills the %d placeholder.
            formatArgs[4] = 80;
            StringBuilder methodsXml = new StringBuilder(5 * 50);
            // Methods are numbered from 1 in list order, so a watermark, when present, is method 2
            // after the main method.
            int i = 1;
            for (Iterator iterator = methods.iterator(); iterator.hasNext(); i++) {
                BaseMethod method = (BaseMethod) iterator.next();
                methodsXml.append("<method").append(" order=\"").append(i).append('\"').append(">\n");
                methodsXml.append(method.toXml()).append("</method>\n");
            }
            formatArgs[5] = methodsXml.toString();
            // The placeholders consume formatArgs in order: owner, language, image tags,
            // result_size tag, quality and methods. formatArgs[4] must stay an integer for %d.
            // Locale.US keeps the number formatting independent of the device locale.
            res = String.format(locale, "<image_process_call>\n" + "<owner>%s</owner><lang>%s</lang>\n%s%s\n<result_quality>%d</result_quality>\n<methods_list>\n" + "%s" + "</methods_list>\n" + "<template_watermark>0</template_watermark>\n" + "<abort_methods_chain_on_error>1</abort_methods_chain_on_error>\n</image_process_call>", formatArgs);

            // HMAC-SHA1 signature of the request, hex encoded
            final String key = OpeApi.SECRET_KEY;
            // Both the request body and the key must be non-empty before signing; otherwise an
            // IllegalArgumentException names the missing one.
            if (TextUtils.isEmpty(res)) {
                throw new IllegalArgumentException("value");
            }
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("key");
            }
            // key.getBytes and res.getBytes use the platform default charset, so the signature is
            // computed over those bytes.
            final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            final String sign;
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(keySpec);
                byte[] digest = mac.doFinal(res.getBytes());
                StringBuilder hex = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    // Each digest byte is masked to 0..255 and used as an index into
                    // OpeApi.HEX_CHARS. HMAC-SHA1 yields 20 bytes, so 20 lookups are appended.
                    hex.append(OpeApi.HEX_CHARS[b & 0xff]);
                }
                sign = hex.toString();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }

            // The push runs synchronously on the calling thread. It sends the XML, its signature,
            // the API key and the app signature from the constructor.
            Response<ProcessQueueResult> response = api.service.pushToQueue(templateId, subTemplateIndex,
                    OpeApi.API_KEY, res, sign, api.appSignature).execute();
            // A non-2xx response becomes an HttpException carrying the status code and message.
            // runProcessing records that code for analytics.
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            ProcessQueueResult processQueueResult = response.body();

            // The body goes through ProcessQueueResult.throwException before the request id is
            // read from it.
            ProcessQueueResult.throwException(ctx, processQueueResult);

            requestId = processQueueResult.getRequestId();

            //noinspection UnnecessaryLocalVariable
            final String stepStubId = apiType.name() + " #" + processingModel.templateModel.getProcessingLegacyId();

            // The composition step pairs the step template with the resolved content list, and
            // that pair is later returned in the result event.
            return new ProcessorStep(
                    new CompositionStep(stepModel, content), requestId, stepStubId, imageProcessModels
            );
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Each call does at most one unit of work and returns null when the caller should wait and
     * call again. Null means a step was just queued, its result is not ready yet, or a socket
     * timeout is being retried. stateData.currentStepIndex is the index of the current step.
     */
    public Uri processNext() throws OpeApiException, IOException, InterruptedException {
        // Once the last step finishes, its uri is cached in stateData, so any further call returns
        // at once without network work.
        if (!UtilsCommon.isEmpty(stateData.uri)) {
            // all processing is done
            return stateData.uri;
        }

        if (stateData.currentStepIndex >= stateData.stepCount) {
            throw new IllegalStateException("currentStepIndex >= processorStepsCount");
        }

        final ProcessorStep step;
        try {
            // A step is created only when no entry exists at the current index. Creation includes
            // the queue push, and the call then returns null so the caller waits before the first
            // poll.
            if (!Utils.isValidIndex(stateData.steps, stateData.currentStepIndex)) {
                final long start = SystemClock.uptimeMillis();
                final ProcessorStep newStep = createStep(stateData.currentStepIndex);
                stepCreateMs = SystemClock.uptimeMillis();
                stepCreateTotalMs += (stepCreateMs - start);
                retryCount = 0;
                stateData.steps.add(newStep);
                return null;
            }

            step = stateData.steps.get(stateData.currentStepIndex);
            // A step that already has a result skips polling and goes straight to advancing.
            if (UtilsCommon.isEmpty(step.resultUri)) {
                try {
                    long t = SystemClock.uptimeMillis();
                    // Time spent in step.throttle counts as throttling, and only the fetchResult
                    // call counts as processing time.
                    step.throttle();
                    throttleMs += (SystemClock.uptimeMillis() - t);
                    t = SystemClock.uptimeMillis();
                    final Bundle outOptions = step.compositionStep.outOptions;
                    final Uri uri = opeApi.fetchResult(context, step.stepId, outOptions);
                    requestCount++;
                    processingTotalMs += (SystemClock.uptimeMillis() - t);
                    retryCount = 0;

                    if (uri != null) {
                        // Alternative masks from the step's image models are merged into
                        // outOptions before the variant check reads them.
                        Mask.addAltMasksToOutOptions(outOptions, step.imageModels);

                        if (outOptions.containsKey(ResultVariant.EXTRA)) {
                            @SuppressWarnings("unchecked")
                            final ArrayList<ResultVariant> variants = stateData.getResultVariants();
                            if (!UtilsCommon.isEmpty(variants) &&
                                    (stateData.action == 0 || stateData.action == 1 || stateData.action == 3)) {
                                ProcessingVariantDialogFragment.preloadVariantImages(context, variants);
                                // Variants only interrupt action 0, 1 and 3. The step's
                                // resultUri stays empty, and the exception carries this state for
                                // the caller.
                                throw new ProcessingVariantException(this);
                            }
                        }

                        // Setting resultUri marks the step finished, so later calls never poll it
                        // again.
                        step.resultUri = uri;
                        // getStepsDurationMs sums these durations.
                        step.durationMs = SystemClock.uptimeMillis() - step.startTimeMs;
                    } else {
                        // A null uri means the result is not ready. checkTimeout runs before the
                        // null return so a long wait can end the run with an exception.
                        step.checkTimeout();
                        return null;
                    }
                } catch (final BadImage badImage) {
                    // BadImage is tagged with the step's image models and NoSuchTemplate with its
                    // template id before being rethrown.
                    badImage.uri = Arrays.toString(step.imageModels);
                    throw badImage;
                } catch (final NoSuchTemplate noSuchTemplate) {
                    noSuchTemplate.effectName = step.templateId;
                    throw noSuchTemplate;
                }
                if (stateData.templateModel instanceof CompositionModel) {
                    AnalyticsEvent.compositionStepTime(context, stateData.templateModel.getAnalyticId(), step.compositionStep.getProcessingLegacyId(), stateData.currentStepIndex, step.durationMs);
                }
            }
        } catch (final java.net.SocketTimeoutException ste) {
            if (retryCount++ < stateData.retryLimit) {
                throttleMs += stateData.retryDelayMs;
                Thread.sleep(stateData.retryDelayMs);
                return null;
            } else {
                throw ste;
            }
        }

        // A finished step that is not the last moves the index forward and recurses at once. The
        // next call creates the following step, so a finished step and the next creation happen in
        // one call.
        if (stateData.currentStepIndex < stateData.stepCount - 1) {
            stateData.currentStepIndex++;
            return processNext();
        } else {
            // The last step's result becomes the session result for buildResultEvent and
            // saveResult.
            stateData.uri = step.resultUri;
            return stateData.uri;
        }
    }

    /**
     * Runs one processNext unit and reports failures to analytics before rethrowing. Compositions
     * report per step; plain templates report through analyticsInfo.
     */
    public Uri runProcessing() throws OpeApiException, IOException, InterruptedException {
        if (stateData.templateModel instanceof CompositionModel) {
            // This start time is used for the step duration when the failing step was never added
            // to stateData.steps.
            long time = SystemClock.uptimeMillis();
            try {
                return processNext();
            } catch (Throwable t) {
                final CompositionModel compositionModel = (CompositionModel) stateData.templateModel;
                final TemplateModel model = compositionModel.templateModels.get(stateData.currentStepIndex);

                if (t instanceof HttpException || t instanceof OpeApiException) {
                    // Code and description come from whichever of the two exception types was
                    // thrown, and the numeric HTTP code is turned into a string.
                    String description = t instanceof HttpException
                            ? ((HttpException) t).description
                            : ((OpeApiException) t).description;

                    String code = t instanceof HttpException
                            ? String.valueOf(((HttpException) t).code) :
                            ((OpeApiException) t).code;

                    // action 4 is reported as "emotion" and 5 as "composition" through the
                    // step-error event. Other widths use the composition event.
                    if (stateData.action == 5 || stateData.action == 4) { //kbd or emotions
                        AnalyticsEvent.processingStepError(context, stateData.templateModel.getAnalyticId(), model.getProcessingLegacyId(),
                                Integer.toString(stateData.currentStepIndex), AnalyticsEvent.ProcessingStage.Request,
                                code, description, stateData.action == 4 ? "emotion" : "composition");
                    } else {
                        AnalyticsEvent.compositionStepError(context, stateData.templateModel.getAnalyticId(), model.getProcessingLegacyId(),
                                stateData.currentStepIndex, AnalyticsEvent.ProcessingStage.Request,
                                code, description);
                    }
                }

                // Every failure, of any type, also reports the time the failing step ran until now
                // before the throwable is rethrown unchanged.
                final long end = SystemClock.uptimeMillis();
                final long start = Utils.isValidIndex(stateData.steps, stateData.currentStepIndex) ?
                        stateData.steps.get(stateData.currentStepIndex).startTimeMs : time;
                AnalyticsEvent.compositionStepTime(context, stateData.templateModel.getAnalyticId(), model.getProcessingLegacyId(),
                        stateData.currentStepIndex, end - start);
                throw t;
            }
        } else {
            // Only HttpException and OpeApiException are recorded for plain templates; any other
            // exception passes through without analytics.
            try {
                return processNext();
            } catch (final HttpException post) {
                stateData.analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, post.code, post.description);
                throw post;
            } catch (final OpeApiException postApi) {
                stateData.analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, postApi.code, postApi.description);
                throw postApi;
            }
        }
    }

    /**
     * Stores a record of the finished run (template, result uris, timings) in the
     * "processing_results" preferences under the next id, and returns that id; null while there
     * is no result uri.
     */
    public Long saveResult() {
        if (UtilsCommon.isEmpty(stateData.uri)) {
            return null;
        }
        final android.content.SharedPreferences prefs = context.getSharedPreferences("processing_results", Context.MODE_PRIVATE);
        // Locking on the class keeps two instances in this process from reading the same last_id.
        // For example, last_id 4 stores the record under result_5 and advances last_id to 5.
        synchronized (ProcessorState.class) {
            final long id = prefs.getLong("last_id", 0) + 1;
            // A missing template or result event is written as null in the record. The counters
            // are the totals gathered by this instance.
            final String record = String.format(Locale.US, "legacy_id=%s;remote=%s;local=%s;steps=%d;requests=%d;"
                            + "steps_ms=%d;processing_ms=%d;step_create_ms=%d;result_ms=%d;throttle_ms=%d",
                    stateData.templateModel == null ? null : stateData.templateModel.legacyId, stateData.uri,
                    stateData.resultEvent == null ? null : stateData.resultEvent.resultUri, stateData.steps.size(),
                    requestCount, getStepsDurationMs(), processingTotalMs, stepCreateTotalMs, resultTotalMs, throttleMs);
            // apply writes the preferences asynchronously. The id is returned without waiting for
            // the write.
            prefs.edit().putLong("last_id", id).putString("result_" + id, record).apply();
            return id;
        }
    }

    /**
     * Sums the per-step durations. A step without a result adds whatever durationMs holds.
     */
    public long getStepsDurationMs() {
        long sum = 0;
        for (ProcessorStep step : stateData.steps) {
            sum += step.durationMs;
        }
        return sum;
    }

    /**
     * Blocks until runProcessing returns a uri, sleeping RETRY_TIMEOUT after each null. Any
     * throwable, including an interruption during the sleep, is rethrown unchecked.
     */
    public void processAll() {
        try {
            Uri result;
            do {
                result = runProcessing();
                if (result == null) {
                    throttleMs += RETRY_TIMEOUT;
                    Thread.sleep(RETRY_TIMEOUT);
                }
            } while (result == null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Downloads the final result into the results directory, measures it, computes face flags and
     * stores the new ProcessingResultEvent in stateData. Without stateData.uri it throws
     * IllegalStateException.
     */
    public ProcessingResultEvent buildResultEvent() {
        try {
            if (UtilsCommon.isEmpty(stateData.uri)) {
                throw new IllegalStateException("resultRemoteUri is null");
            }
            long start = SystemClock.uptimeMillis();
            final boolean isKbd = stateData.action == 4 || stateData.action == 5;
            final boolean isWatermarkResult = stateData.action == 6;

            String prefix;
            // A constructor model supplies the file prefix. Otherwise keyboard and watermark
            // results use the first crop model's local identifier, and all others use none.
            final TemplateModel constructor = stateData.extraTemplateModel;
            if (constructor instanceof ConstructorModel) {
                prefix = ((ConstructorModel) constructor).getResultFilePrefix();
            } else if (isKbd || isWatermarkResult) {
                prefix = stateData.cropModels[0].uriPair.getLocalIdentifier(context);
            } else {
                prefix = "";
            }

            // action 0 always writes to "cache", so each result replaces the previous one.
            // Otherwise the id is the type prefix, then the file prefix, then the sanitized legacy
            // id; e.g. legacyId "Neon glow!" with no file prefix gives "pp_Neon_glow".
            final String resultFileDownloadId = stateData.action == 0 ? "cache" :
                    new StringBuilder(isWatermarkResult ? "wastkr_" : isKbd ? "kbd_" : "pp_")
                            .append(prefix)
                            .append(stateData.templateModel.legacyId.replace(' ', '_').replaceAll("[^A-Za-z0-9_]", ""))
                            .toString();

            File resultFile = null;
            AnalyticsEvent.ProcessingStage stage = AnalyticsEvent.ProcessingStage.Download_1;
            // Keyboard and watermark results try the Glide cache first. Any failure there leaves
            // resultFile null, so the direct download below runs.
            if (isKbd || isWatermarkResult) {
                try {
                    resultFile = downloadFromGlideCache(stateData.uri, Utils.getResultsDir(context).getAbsolutePath(), resultFileDownloadId);
                } catch (Throwable e) {
                }
            }

            if (resultFile == null) {
                // Up to retryLimit + 1 direct attempts are made. With retryLimit 2 they run as
                // stages Download_1, Download_2 and Download_3, and later attempts stay at
                // Download_3. An IllegalArgumentException or the last failure is rethrown.
                final int retryCount = stateData.retryLimit;
                for (int i = 0; i < retryCount + 1; i++) {
                    try {
                        resultFile = downloadDirect(stateData.uri, Utils.getResultsDir(context).getAbsolutePath(),
                                resultFileDownloadId, stateData.analyticsInfo, stage, client);
                        break;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.logCrashlyticsLog("DownloadStage=" + stage.name() + ", Uri to download: " + stateData.uri);
                        AnalyticsUtils.recordException(e, context);

                        if (e instanceof IllegalArgumentException || i >= retryCount) {
                            throw e;
                        }

                        throttleMs += stateData.retryDelayMs;
                        Thread.sleep(stateData.retryDelayMs);

                        switch (stage) {
                            case Download_1:
                                stage = AnalyticsEvent.ProcessingStage.Download_2;
                                break;
                            case Download_2:
                                stage = AnalyticsEvent.ProcessingStage.Download_3;
                                break;
                        }
                    }
                }
            }

            // A result file that does not exist ends the run with ExternalStorageAbsent when
            // external storage is unavailable, and with CouldNotOpenImageException otherwise.
            if (!resultFile.exists()) {
                throw UtilsCommon.isExternalStorageAvailable() ?
                        new CouldNotOpenImageException() : new ExternalStorageAbsent();
            }

            Uri fileUri = Uri.fromFile(resultFile);

            // Without a template the result is treated as an image. Otherwise its kind comes from
            // the file extension.
            final ProcessingResultEvent.Kind kind = stateData.templateModel == null
                    ? ProcessingResultEvent.Kind.IMAGE
                    : ProcessingResultEvent.Kind.getKindByFileExtension(resultFile.getName());

            // The last path segment of the remote uri becomes the result id. It is also the Glide
            // signature, so a new result is not served from an older cached decode.
            stateData.resultId = stateData.uri.getLastPathSegment();

            Size size = null;
            int resultFlags = 0;
            // action 3 only measures the file. 4, 5 and 6 skip decoding, and only 5 and 6
            // read a size. All other widths decode the result for face detection.
            if (stateData.action == 3) {
                size = GlideUtils.getImageSize(context, fileUri);
            } else if (stateData.action == 4 || stateData.action == 5 || stateData.action == 6) {
                if (stateData.action == 5 || isWatermarkResult) {
                    try {
                        // A failure to read the size is only recorded. The result then carries a
                        // null size.
                        size = GlideUtils.getSizeRequestBuilder(context).load(fileUri).submit().get();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.recordException(e, context);
                    }
                    stateData.resultImageUri = new SizedImageUri(stateData.uri, size);
                } else {
                    stateData.resultImageUri = new SizedImageUri(stateData.uri, null);
                }
            } else {

                Drawable resultDrawable = null;

                try {
                    final RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                            .load(fileUri)
                            .skipMemoryCache(false)
                            .signature(new ObjectKey(stateData.resultId));
                    // Animated results are decoded in full, and their size comes from the
                    // drawable's intrinsic dimensions.
                    if (ShareHelper.isAnimatedMimeType(ShareHelper.getMimeType(fileUri))) {
                        // no downsampling: take the size from the decoded drawable
                        resultDrawable = requestBuilder.submit().get();
                        size = resultDrawable == null ? null
                                : new Size(resultDrawable.getIntrinsicWidth(), resultDrawable.getIntrinsicHeight());
                    } else {
                        // Static results are decoded at most maxImageSize on each side and only
                        // ever scaled down. The size is the one the downsample strategy saw, or
                        // else the size read from the file.
                        final int maxImageSize = SimpleAsyncImageLoader.getMaxImageSize(context);
                        final com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale downscale = new com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale();
                        final com.norvenia.stickers.utils.GlideUtils.SizedDownsampleStrategy downsampleStrategy = new com.norvenia.stickers.utils.GlideUtils.SizedDownsampleStrategy(DownsampleStrategy.CENTER_INSIDE);
                        FutureTarget<Drawable> futureTarget = requestBuilder
                                .downsample(downsampleStrategy)
                                .transform(downscale)
                                .submit(maxImageSize, maxImageSize);
                        resultDrawable = futureTarget.get();
                        size = downsampleStrategy.decodedSize != null ? downsampleStrategy.decodedSize :
                                GlideUtils.getImageSize(context, fileUri);
                    }
                    stateData.resultImageUri = new SizedImageUri(stateData.uri, size);
                } catch (Throwable e) {
                    // After a decode failure the result keeps a null size. Only video results
                    // continue, with the failure logged; any other kind rethrows.
                    stateData.resultImageUri = new SizedImageUri(stateData.uri, null);

                    if (kind == ProcessingResultEvent.Kind.VIDEO) {
                        AnalyticsUtils.logCrashlyticsLog("Glide decode MP4 failed " + stateData.analyticsInfo);
                        AnalyticsUtils.recordException(e, context);
                        e.printStackTrace();
                    } else {
                        throw e;
                    }
                }

                // Bit 1 means a face on the input. It comes from the parallel detection thread,
                // which gets up to 5000 ms, or from faceDetection, or from detectFacesStatus 1.
                if (stateData.extractFaces) {
                    if (faceDetectThread != null) {
                        try {
                            faceDetectThread.join(5000);
                            // If the join times out, faceFound is read as the thread has left it
                            // so far.
                            resultFlags = faceDetectThread.faceFound ? 1 : 0;
                        } catch (final Throwable t) {
                            t.printStackTrace();
                        }
                    } else if (stateData.faceDetection) {
                        resultFlags = 1;
                    } else {
                        if (stateData.detectFacesStatus == 1) {
                            resultFlags = 1;
                        }
                    }
                }

                // Bit 2 means a face on the decoded result. Only BitmapDrawable results are
                // checked, so a failed decode adds no bit.
                if (resultDrawable instanceof BitmapDrawable) {
                    Bitmap resultBitmap = ((BitmapDrawable)resultDrawable).getBitmap();
                    if (resultBitmap != null) {
                        // call true face detection on the final result
                        if (FaceFinderService.hasFace(context, resultBitmap)) {
                            resultFlags |= 2;
                        }
                    }
                }

                // Without extractFaces, a face found only on the result also sets bit 1, giving 3.
                if (!stateData.extractFaces && resultFlags == 2) {
                    resultFlags |= 1;
                }
            }

            // The collected steps go into the event. When a size is known, it is also stored in
            // the last step's outOptions under Size.EXTRA.
            final ArrayList<CompositionStep> compositionSteps = new ArrayList<>(stateData.stepCount);
            for (ProcessorStep step : stateData.steps) {
                compositionSteps.add(step.compositionStep);
            }
            if (size != null && !UtilsCommon.isEmpty(compositionSteps)) {
                final CompositionStep lastCompositionStep = compositionSteps.get(compositionSteps.size() - 1);
                lastCompositionStep.outOptions.putParcelable(Size.EXTRA, size);
            }

            resultTotalMs += (SystemClock.uptimeMillis() - start);

            // The event is kept in stateData so saveResult can log its local uri.
            stateData.resultEvent = new ProcessingResultEvent(stateData.sessionId, kind, fileUri,
                    stateData.uri, stateData.resultId, compositionSteps, resultFlags);

            return stateData.resultEvent;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies the cached download for uri into outputPathFolder/outputName plus the uri's
     * extension. It reads only from cache, so a cache miss fails the future and throws.
     */
    public final File downloadFromGlideCache(Uri uri, String outputPathFolder, String outputName) throws IOException, InterruptedException, ExecutionException {
        File cacheFile = Glide.with(context).downloadOnly().load(uri).onlyRetrieveFromCache(true)
                .signature(com.norvenia.stickers.utils.GlideUtils.getCacheKey(uri)).submit().get();
        FileInputStream is = null;
        try {
            is = new FileInputStream(cacheFile);
            final String ext = ShareHelper.getExtension(uri, null);
            final String outPath = outputPathFolder + File.separator + outputName + ext;

            // The copy goes to a .tmp file first and is then renamed, so the destination name
            // appears only after the copy completes. A failed rename throws
            // CouldNotOpenImageException.
            File tmp = new File(outPath + ".tmp");
            UtilsCommon.copyToFile(is, tmp);
            File dst = new File(outPath);

            if (!tmp.renameTo(dst)) {
                throw new CouldNotOpenImageException();
            }
            return dst;
        } finally {
            UtilsCommon.closeSilently(is);
        }
    }

    /**
     * Fetches the result with a synchronous GET, using the given client or, when it is null,
     * OkHttpUtils.getClient(). It writes the body next to the other results through a .tmp file
     * and rename, like downloadFromGlideCache.
     */
    public final File downloadDirect(Uri resultRemoteUri, String outputPathFolder, String outputName,
                                     AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage, OkHttpClient client) throws IOException {
        final Request request = new Request.Builder().url(resultRemoteUri.toString()).build();
        final okhttp3.Response response = (client != null ? client : OkHttpUtils.getClient())
                .newCall(request).execute();
        InputStream is = null;
        BufferedInputStream bis = null;

        try {
            final ResponseBody body = response.body();
            if (response.isSuccessful()) {
                is = body.byteStream();
                bis = new BufferedInputStream(is);

                // The extension is taken from the uri and the response content type together.
                final String ext = ShareHelper.getExtension(resultRemoteUri, body.contentType());
                final String outPath = outputPathFolder + File.separator + outputName + ext;

                File tmp = new File(outPath + ".tmp");
                UtilsCommon.copyToFile(bis, tmp);
                File dst = new File(outPath);

                if (!tmp.renameTo(dst)) {
                    throw new CouldNotOpenImageException();
                }
                return dst;
            } else {
                // A non-2xx response is reported to analytics for this download stage and thrown
                // as HttpException. buildResultEvent then decides whether to retry.
                analyticsInfo.onError(context, stage, response.code(), response.message());
                AnalyticsUtils.logCrashlyticsLog(stage + ", " + analyticsInfo);
                throw new HttpException(response.code(), response.message());
            }
        } finally {
            // The response and both streams are closed whether or not the copy succeeded.
            UtilsCommon.closeSilently(response);
            UtilsCommon.closeSilently(bis);
            UtilsCommon.closeSilently(is);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it: the cast to the erased type
     * parameter is unchecked, so nothing wraps it. It never returns normally, and callers write
     * throw sneakyThrow(t) only so the compiler sees the method end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
