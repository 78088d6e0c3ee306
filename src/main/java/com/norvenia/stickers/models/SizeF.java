/*
 * Immutable float width and height, compared by value and passed through a Parcel as two floats.
 * The Parcel constructor reads width and then height, in the order writeToParcel writes them.
 * equals and hashCode both work on the floats' bit patterns, so they agree with each other.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Float width and height, e.g. a sticker size as a fraction of its parent.
 */
public class SizeF implements Parcelable {

    public final float width;
    public final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The fields are read in the order writeToParcel wrote them: width first, then height.
     */
    protected SizeF(Parcel in) {
        this.width = in.readFloat();
        this.height = in.readFloat();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SizeF)) return false;
        SizeF that = (SizeF) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the floatToIntBits hash below.
        return Float.compare(width, that.width) == 0 && Float.compare(height, that.height) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        // For example, "0.5x0.25".
        return width + "x" + height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    public static final Creator<SizeF> CREATOR = new Creator<SizeF>() {
        @Override
        public SizeF createFromParcel(Parcel source) {
            return new SizeF(source);
        }

        @Override
        public SizeF[] newArray(int size) {
            return new SizeF[size];
        }
    };
}
