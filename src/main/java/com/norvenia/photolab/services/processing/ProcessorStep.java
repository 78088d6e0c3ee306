/*
 * Records one processing step: the composition step and ids it runs, its input image models, its
 * timing, and the result uri once known. It parcels with the rest of the session state.
 * checkTimeout fails a step that still has no result after 30 seconds, and throttle spaces
 * repeated calls at least 200 ms apart.
 */
package com.norvenia.photolab.services.processing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProcessorStep implements Parcelable {
    public final CompositionStep compositionStep;
    public final String stepId;
    public final String templateId;
    public final ImageProcessModel[] imageModels;
    /**
     * Stays empty until a result arrives; checkTimeout treats an empty value as still pending.
     */
    public Uri resultUri;
    public final long startTimeMs;
    public long durationMs;
    public long lastThrottleTime;

    public ProcessorStep(CompositionStep compositionStep, String stepId, String templateId, ImageProcessModel[] imageModels) {
        this.compositionStep = compositionStep;
        this.stepId = stepId;
        // Uses uptime, which does not jump with wall-clock changes.
        this.startTimeMs = SystemClock.uptimeMillis();
        this.templateId = templateId;
        this.imageModels = imageModels;
    }

    /**
     * Throws IllegalStateException once more than 30000 ms of uptime have passed since
     * construction without a result. Example: a step started at 10000 with no result at 40001
     * gives a difference of 30001 and throws.
     */
    public void checkTimeout() {
        if (UtilsCommon.isEmpty(resultUri)
                && SystemClock.uptimeMillis() - startTimeMs > 30000L) {
            throw new IllegalStateException("Server timeout");
        }
    }

    /**
     * Sleeps so calls land at least 200 ms apart. Example: a last call at 5000 and now 5050 gives
     * delta 50 and a 150 ms sleep. The first call sees lastThrottleTime 0, so it normally does not
     * sleep, and a negative delta also skips the sleep. An interrupt during the sleep throws
     * InterruptedException and leaves lastThrottleTime unchanged.
     */
    public void throttle() throws InterruptedException {
        final long safeTimeDelta = 200;
        final long delta = SystemClock.uptimeMillis() - lastThrottleTime;
        if (delta >= 0 && delta < safeTimeDelta) {
            Thread.sleep(safeTimeDelta - delta);
        }
        lastThrottleTime = SystemClock.uptimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor below.
        dest.writeParcelable(this.compositionStep, flags);
        dest.writeString(this.stepId);
        dest.writeString(this.templateId);
        dest.writeParcelableArray(this.imageModels, flags);
        dest.writeParcelable(this.resultUri, flags);
        // startTimeMs is written as an uptime value, so a restored step keeps its original start
        // for checkTimeout.
        dest.writeLong(this.startTimeMs);
        dest.writeLong(this.durationMs);
        dest.writeLong(this.lastThrottleTime);
    }

    public ProcessorStep(Parcel in, ClassLoader cl) {
        this.compositionStep = in.readParcelable(cl);
        this.stepId = in.readString();
        this.templateId = in.readString();
        this.imageModels = Utils.readParcelableArray(in, cl, ImageProcessModel[].class);
        this.resultUri = in.readParcelable(cl);
        this.startTimeMs = in.readLong();
        this.durationMs = in.readLong();
        this.lastThrottleTime = in.readLong();
    }

    public static final ClassLoaderCreator<ProcessorStep> CREATOR = new ClassLoaderCreator<ProcessorStep>() {
        @Override
        public ProcessorStep createFromParcel(Parcel source, ClassLoader loader) {
            return new ProcessorStep(source, loader);
        }

        @Override
        public ProcessorStep createFromParcel(Parcel source) {
            return createFromParcel(source, ProcessorStep.class.getClassLoader());
        }

        @Override
        public ProcessorStep[] newArray(int size) {
            return new ProcessorStep[size];
        }
    };
}
