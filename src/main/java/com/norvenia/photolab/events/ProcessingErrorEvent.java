/*
 * Holds the failure of a processing run with its session id and flattens both into a Parcel, so a
 * paused screen can rebuild an equal event.
 */
package com.norvenia.photolab.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A processing run failed. Parcelable so a screen can keep it in its saved state while paused.
 */
public class ProcessingErrorEvent extends BaseEvent implements Parcelable {
    public final Throwable error;

    public ProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        // The error is written with Java serialization, so every object it references must be
        // serializable for the write to succeed.
        dest.writeSerializable(error);
    }

    public static final Creator<ProcessingErrorEvent> CREATOR = new Creator<ProcessingErrorEvent>() {
        @Override
        public ProcessingErrorEvent createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: the session id first, then the serialized
            // error.
            return new ProcessingErrorEvent(in.readDouble(), (Throwable) in.readSerializable());
        }

        @Override
        public ProcessingErrorEvent[] newArray(int size) {
            return new ProcessingErrorEvent[size];
        }
    };
}
