package com.norvenia.photolab.events;

import android.os.Parcel;

import com.norvenia.photo.opeapi.exceptions.NoFace;

/**
 * A failed constructor step, kept in the constructor model next to the step results.
 */
public class ConstructorProcessingErrorEvent extends ProcessingErrorEvent {

    public ConstructorProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId, error);
    }

    // a step without a face is skipped, not a failure of the whole chain
    public boolean isNoFace() {
        return error instanceof NoFace;
    }

    @Override
    public String toString() {
        return "ConstructorProcessingErrorEvent{" + error + "}";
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
