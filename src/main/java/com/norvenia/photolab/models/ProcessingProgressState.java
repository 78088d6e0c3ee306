/*
 * Lists the stages of a processing run in the order they happen, and passes a stage through a
 * Parcel as its ordinal.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stages of a processing run, in order.
 */
public enum ProcessingProgressState implements Parcelable {
    PREPARING, UPLOADING, PROCESSING, DOWNLOADING, DONE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is stored, so adding or reordering constants changes which stage an
        // already written int maps back to.
        dest.writeInt(ordinal());
    }

    public static final Creator<ProcessingProgressState> CREATOR = new Creator<ProcessingProgressState>() {
        @Override
        public ProcessingProgressState createFromParcel(Parcel in) {
            // Maps the int back by its position in values(); for example, 2 gives PROCESSING.
            return values()[in.readInt()];
        }

        @Override
        public ProcessingProgressState[] newArray(int size) {
            return new ProcessingProgressState[size];
        }
    };
}
