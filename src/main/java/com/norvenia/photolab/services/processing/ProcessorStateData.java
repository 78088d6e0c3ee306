/*
 * Holds the input and progress of one image processing session and carries them across process
 * boundaries and restarts as a Parcelable. The main constructor checks the image models, fills in
 * missing image indexes, and works out whether face detection is needed. It also fixes size and
 * retry limits from device and latency settings. The mutable fields (result id, result uri and
 * event, processed count, current step index, uri and the steps list) are filled in as processing
 * goes on, and writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ProcessorStateData implements Parcelable {
    public final static String TAG = ProcessorStateData.class.getSimpleName();

    public final double sessionId;
    public final ImageProcessModel[] imageProcessModels;
    public final TemplateModel templateModel;
    public final TemplateModel extraTemplateModel;
    public final AnalyticsInfo analyticsInfo;
    public final CropNRotateModel[] cropModels;

    public final int action;
    public final int detectFacesStatus;

    public final boolean extractFaces;
    public final boolean faceDetection;
    public final int displayWidth;
    /**
     * Set to 1080 only when high resolution is enabled on a high-end device; any other combination
     * gives 720.
     */
    public final int maxSize;
    public final int stepCount;
    /**
     * Starts empty with room for stepCount entries; steps are appended later, and the last one
     * supplies the result variants.
     */
    public final ArrayList<ProcessorStep> steps;
    public final int retryLimit;
    public final int retryDelayMs;

    public final long createdAt;

    public String resultId;
    public SizedImageUri resultImageUri;
    public ProcessingResultEvent resultEvent;

    /**
     * processedCount and currentStepIndex start at zero and survive parceling.
     */
    public int processedCount = 0;
    public int currentStepIndex = 0;

    public Uri uri;

    public ProcessorStateData(Context context, double sessionId, ImageProcessModel[] imageProcessModels,
                              TemplateModel templateModel, TemplateModel extraTemplateModel, AnalyticsInfo analyticsInfo, CropNRotateModel[] cropModels,
                              int action, int detectFacesStatus, boolean extractFaces, boolean lowLatency, long createdAt) {
        // At least one image model is required: an empty array throws IllegalArgumentException,
        // and a null array throws NullPointerException on length.
        if (imageProcessModels.length < 1) {
            throw new IllegalArgumentException("remoteUris are empty");
        }
        this.sessionId = sessionId;
        this.imageProcessModels = imageProcessModels;
        this.templateModel = templateModel;
        this.extraTemplateModel = extraTemplateModel;
        this.analyticsInfo = analyticsInfo;
        this.cropModels = cropModels;
        this.action = action;
        this.detectFacesStatus = detectFacesStatus;

        // With a single model, its index is left as given, possibly null.
        if (imageProcessModels.length>1){
            int length = imageProcessModels.length;
            for (int i=0;i<length;i++){
                ImageProcessModel image = imageProcessModels[i];
                // Models are visited in order, so every earlier model already has an index by now.
                // Example: indexes [2, null, null], where the second remote equals the first's and
                // the third is unique, become [2, 2, 0].
                if (image.index==null){
                    // reuse the value of an earlier model with the same remote uri
                    for (int j=0;j<i;j++){
                        ImageProcessModel image2 = imageProcessModels[j];
                        // image.remote must be non-null here, since equals is called on it.
                        if (image.remote.equals(image2.remote)){
                            image.index = image2.index;
                            break;
                        }
                    }
                    if (image.index==null) {
                        image.index = 0;
                    }
                }
            }
        }
        this.extractFaces = extractFaces;
        final boolean isComposition = this.templateModel instanceof CompositionModel;
        // A composition needs face detection if any of its steps asks for it; a plain template
        // uses its own flag.
        if (isComposition){
            boolean oneStepWithFaceDetection = false;
            for (CompositionStep step : ((CompositionModel) this.templateModel).templateModels) {
                if (step.faceDetection){
                    oneStepWithFaceDetection = true;
                    break;
                }
            }
            this.faceDetection = oneStepWithFaceDetection;
        } else {
            this.faceDetection = this.templateModel.faceDetection;
        }



        // Called only in this constructor, so a state rebuilt from a Parcel does not repeat it.
        if (analyticsInfo.processingType == AnalyticsEvent.ProcessingType.Teaser) {
            Utils.onTeaserProcessing();
        }

        displayWidth = Utils.getDisplayWidth(context);
        maxSize = Utils.isHighResolutionEnabled(context) && UtilsCommon.isHighEndDevice() ? 1080 : 720;

        // One step per composition template model, or a single step otherwise.
        stepCount = isComposition
                ? ((CompositionModel) this.templateModel).templateModels.size()
                : 1;

        steps = new ArrayList<>(stepCount);
        // Low latency gives retryLimit 5 and retryDelayMs 5000, instead of 2 and 1000.
        retryLimit = lowLatency ? 5 : 2;
        retryDelayMs = lowLatency ? 5000 : 1000;

        this.createdAt = createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null while no step has been recorded; otherwise it returns the list stored under
     * ResultVariant.EXTRA in the last step's output options, which may itself be null.
     */
    @Nullable
    public ArrayList<ResultVariant> getResultVariants() {
        return UtilsCommon.isEmpty(steps)
                ? null
                : steps.get(steps.size() - 1).compositionStep.outOptions.getParcelableArrayList(ResultVariant.EXTRA);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field, so a new field has to go
        // at the same place in both.
        dest.writeDouble(this.sessionId);
        dest.writeParcelableArray(this.imageProcessModels, flags);
        dest.writeParcelable(this.templateModel, flags);
        dest.writeParcelable(this.extraTemplateModel, flags);
        dest.writeParcelable(this.analyticsInfo, flags);
        dest.writeParcelableArray(this.cropModels, flags);
        dest.writeInt(this.action);
        dest.writeInt(this.detectFacesStatus);
        dest.writeString(this.resultId);
        dest.writeParcelable(this.resultImageUri, flags);
        dest.writeParcelable(this.resultEvent, flags);
        dest.writeInt(this.processedCount);
        UtilsCommon.writeBoolean(dest, this.extractFaces);
        // faceDetection is written as 1 or 0 and read back through toBoolean.
        dest.writeInt(this.faceDetection ? 1 : 0);
        dest.writeInt(this.displayWidth);
        dest.writeInt(this.maxSize);
        dest.writeInt(this.currentStepIndex);
        dest.writeInt(this.stepCount);
        UtilsCommon.writeList(dest, this.steps, flags);
        dest.writeParcelable(this.uri, flags);
        dest.writeInt(this.retryLimit);
        dest.writeInt(this.retryDelayMs);
        dest.writeLong(this.createdAt);
    }

    /**
     * Skips the main constructor's checks and teaser hook, and restores derived values such as
     * displayWidth and maxSize exactly as they were written.
     */
    public ProcessorStateData(Parcel in, ClassLoader cl) {
        this.sessionId = in.readDouble();
        this.imageProcessModels = Utils.readParcelableArray(in, cl, ImageProcessModel[].class);
        this.templateModel = in.readParcelable(cl);
        this.extraTemplateModel = in.readParcelable(cl);
        this.analyticsInfo = in.readParcelable(cl);
        this.cropModels = Utils.readParcelableArray(in, cl, CropNRotateModel[].class);
        this.action = in.readInt();
        this.detectFacesStatus = in.readInt();
        this.resultId = in.readString();
        this.resultImageUri = in.readParcelable(cl);
        this.resultEvent = in.readParcelable(cl);
        this.processedCount = in.readInt();
        this.extractFaces = UtilsCommon.toBoolean(in.readInt());
        this.faceDetection = UtilsCommon.toBoolean(in.readInt());
        this.displayWidth = in.readInt();
        this.maxSize = in.readInt();
        this.currentStepIndex = in.readInt();
        this.stepCount = in.readInt();
        this.steps = UtilsCommon.readList(in, cl);
        this.uri = in.readParcelable(cl);
        this.retryLimit = in.readInt();
        this.retryDelayMs = in.readInt();
        this.createdAt = in.readLong();
    }

    public static final ClassLoaderCreator<ProcessorStateData> CREATOR = new ClassLoaderCreator<ProcessorStateData>() {
        @Override
        public ProcessorStateData createFromParcel(Parcel source, ClassLoader loader) {
            return new ProcessorStateData(source, loader);
        }

        @Override
        public ProcessorStateData createFromParcel(Parcel source) {
            // Falls back to this class's own loader when the caller gives none.
            return createFromParcel(source, ProcessorStateData.class.getClassLoader());
        }

        @Override
        public ProcessorStateData[] newArray(int size) {
            return new ProcessorStateData[size];
        }
    };
}
