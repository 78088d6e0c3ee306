/*
 * Carries what a processing run is (template analytic id, processing type and photo count) as a
 * Parcelable, and reports errors of that run through AnalyticsEvent.processingStage. The factory
 * methods default the photo count to 1 and accept a null template. from returns an empty info when
 * the parcelable is missing or of another type. The parcel stores the type by name and is read
 * back in the order it was written.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * What a processing run is, for analytics: the template's analytic id, the kind of processing and
 * the number of photos. Travels with the run to the processing service.
 */
public class AnalyticsInfo implements Parcelable {

    public static final String EXTRA = AnalyticsInfo.class.getName();

    public final String legacyId;
    public final AnalyticsEvent.ProcessingType processingType;
    public final int photosCount;

    public AnalyticsInfo(String legacyId, AnalyticsEvent.ProcessingType processingType, int photosCount) {
        this.legacyId = legacyId;
        this.processingType = processingType;
        this.photosCount = photosCount;
    }

    public static AnalyticsInfo create(TemplateModel template, AnalyticsEvent.ProcessingType processingType) {
        return create(template, processingType, 1);
    }

    public static AnalyticsInfo create(TemplateModel template, AnalyticsEvent.ProcessingType processingType, int photosCount) {
        // A null template gives a null legacy id instead of throwing.
        return new AnalyticsInfo(template != null ? template.getAnalyticId() : null, processingType, photosCount);
    }

    public static AnalyticsInfo create(String legacyId, AnalyticsEvent.ProcessingType processingType) {
        return new AnalyticsInfo(legacyId, processingType, 1);
    }

    /**
     * The info passed along with a run; a run started without one gets an empty info.
     */
    public static AnalyticsInfo from(Parcelable parcelable) {
        // The empty info has a null id and type and zero photos, so callers need not null-check.
        return parcelable instanceof AnalyticsInfo ? (AnalyticsInfo) parcelable : new AnalyticsInfo(null, null, 0);
    }

    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, int code, String description) {
        // The numeric code is reported as its decimal string; for example, 500 becomes "500".
        onError(context, stage, Integer.toString(code), description);
    }

    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, String code, String description) {
        // Only the legacy id, stage, code and description are sent; processing type and photo
        // count are not passed, and the outcome label is always "error".
        AnalyticsEvent.processingStage(context, legacyId, null, null, stage, code, description, "error");
    }

    @Override
    public String toString() {
        return "AnalyticsInfo{" + legacyId + ", " + processingType + ", photos=" + photosCount + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(legacyId);
        // Written by name, not ordinal, so reordering the ProcessingType constants does not change
        // what is read back; a null type is written as a null string.
        dest.writeString(processingType != null ? processingType.name() : null);
        dest.writeInt(photosCount);
    }

    public static final Creator<AnalyticsInfo> CREATOR = new Creator<AnalyticsInfo>() {
        @Override
        public AnalyticsInfo createFromParcel(Parcel in) {
            String legacyId = in.readString();
            String type = in.readString();
            // Fields are read in write order: id, type name, then count. valueOf throws
            // IllegalArgumentException for a name no longer in the enum.
            return new AnalyticsInfo(legacyId, type != null ? AnalyticsEvent.ProcessingType.valueOf(type) : null, in.readInt());
        }

        @Override
        public AnalyticsInfo[] newArray(int size) {
            return new AnalyticsInfo[size];
        }
    };
}
