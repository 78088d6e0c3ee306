/*
 * Immutable pixel width and height, compared by value and passed through a Parcel as two ints.
 * writeToParcel writes width and then height, and the Parcel constructor reads them back in the
 * same order.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Integer width and height of an image, in pixels.
 */
public class Size implements Parcelable {

    public static final String EXTRA = Size.class.getName();

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The fields are read in the order writeToParcel wrote them: width first, then height.
     */
    protected Size(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;
        Size that = (Size) o;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        // A size of 4x3 hashes to 127, and so does 3x34; equals tells such sizes apart.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        // For example, "1920x1080".
        return width + "x" + height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel source) {
            return new Size(source);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
