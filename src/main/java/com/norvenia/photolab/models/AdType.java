/*
 * Two ad choices that travel in a Parcel by ordinal and are read back through CREATOR, with EXTRA
 * holding the class name as a key.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ad shown around a processing run.
 */
public enum AdType implements Parcelable {
    NONE, INTERSTITIAL;

    public static final String EXTRA = AdType.class.getName();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcelled as its ordinal, so reordering the constants changes what a stored or in-flight
        // parcel reads back as.
        dest.writeInt(ordinal());
    }

    public static final Creator<AdType> CREATOR = new Creator<AdType>() {
        @Override
        public AdType createFromParcel(Parcel in) {
            // An ordinal outside the constants throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };
}
