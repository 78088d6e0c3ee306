/*
 * Pairs an image uri with its pixel size, which is null when unknown. Instances are compared and
 * hashed by both parts. In a Parcel an instance travels as the uri's string followed by the size
 * as a nested Parcelable.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * An image uri with its pixel size, when known (null otherwise).
 */
public class SizedImageUri implements Parcelable {

    public final Uri uri;
    public final Size size;

    public SizedImageUri(Uri uri, Size size) {
        this.uri = uri;
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SizedImageUri)) return false;
        SizedImageUri that = (SizedImageUri) o;
        // Equal only when both the uri and the size match, so one uri with a known size and with
        // an unknown size gives two unequal values.
        return UtilsCommon.isEqual(uri, that.uri) && UtilsCommon.isEqual(size, that.size);
    }

    @Override
    public int hashCode() {
        // Mixes both parts' hashes so that equal instances hash alike; a null part adds 0, so no
        // size gives uri.hashCode() * 31.
        return (uri != null ? uri.hashCode() : 0) * 31 + (size != null ? size.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SizedImageUri{" + uri + (size != null ? ", " + size.width + "x" + size.height : "") + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.uriToString(uri));
        dest.writeParcelable(size, flags);
    }

    public static final Creator<SizedImageUri> CREATOR = new Creator<SizedImageUri>() {
        @Override
        public SizedImageUri createFromParcel(Parcel in) {
            // Reads the uri string and then the size, in the order writeToParcel wrote them; the
            // size is read with Size's class loader.
            return new SizedImageUri(Utils.parseUri(in.readString()),
                    (Size) in.readParcelable(Size.class.getClassLoader()));
        }

        @Override
        public SizedImageUri[] newArray(int size) {
            return new SizedImageUri[size];
        }
    };
}
