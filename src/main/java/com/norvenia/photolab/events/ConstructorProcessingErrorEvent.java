package com.norvenia.photolab.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.exceptions.NoFace;

/**
 * A failed constructor step, kept in the constructor model next to the step results.
 */
public class ConstructorProcessingErrorEvent extends BaseEvent implements Parcelable {
    public final Throwable error;

    public ConstructorProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }

    // a step without a face is skipped, not a failure of the whole chain
    public boolean isNoFace() {
        return error instanceof NoFace;
    }

    @Override
    public String toString() {
        return "ConstructorProcessingErrorEvent{" + error + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeSerializable(error);
    }

    public static final Creator<ConstructorProcessingErrorEvent> CREATOR = new Creator<ConstructorProcessingErrorEvent>() {
        @Override
        public ConstructorProcessingErrorEvent createFromParcel(Parcel in) {
            return new ConstructorProcessingErrorEvent(in.readDouble(), (Throwable) in.readSerializable());
        }

        @Override
        public ConstructorProcessingErrorEvent[] newArray(int size) {
            return new ConstructorProcessingErrorEvent[size];
        }
    };
}
