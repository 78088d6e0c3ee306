/*
 * Wraps an emotion source name and passes it between screens as a Parcelable that holds only that
 * string.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The emotion a result was made for, by the name its source gave.
 */
public class Emotion implements Parcelable {
    /**
     * The intent extra key, which is the class's full name.
     */
    public static final String EXTRA = Emotion.class.getName();

    public final String source;

    public Emotion(String source) {
        this.source = source;
    }

    /**
     * Null when there is no emotion source.
     */
    public static Emotion getFrom(String source) {
        // A null source and an empty source both give null.
        return TextUtils.isEmpty(source) ? null : new Emotion(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
    }

    public static final Creator<Emotion> CREATOR = new Creator<Emotion>() {
        @Override
        public Emotion createFromParcel(Parcel in) {
            // Reads back the single string that writeToParcel wrote.
            return new Emotion(in.readString());
        }

        @Override
        public Emotion[] newArray(int size) {
            return new Emotion[size];
        }
    };
}
