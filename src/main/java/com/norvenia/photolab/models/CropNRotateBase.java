/*
 * Holds the crop, rotation and flip applied to a photo as one value type. The copy constructor
 * copies the rect. isEmpty tells whether any change is applied at all. equals and hashCode compare
 * all three fields. The parcel order is the rect, then degrees, then flip.
 */
package com.norvenia.photolab.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a photo is cut before processing: the crop rect in relative units (0..1, null for the whole
 * photo), the rotation in degrees and the flip bits.
 */
public class CropNRotateBase implements Parcelable {

    public RectF cropRect;
    /**
     * Any int is allowed; isEmpty reduces it modulo 360.
     */
    public int rotateDegrees;
    /**
     * 0 means no flip.
     */
    public int flip;

    public CropNRotateBase() {
    }

    public CropNRotateBase(CropNRotateBase src) {
        // The rect is copied, so editing the copy's crop does not change src.
        this.cropRect = src.cropRect != null ? new RectF(src.cropRect) : null;
        this.rotateDegrees = src.rotateDegrees;
        this.flip = src.flip;
    }

    /**
     * True when the photo is taken as it is.
     */
    public boolean isEmpty() {
        // 360 and -360 both count as no rotation, because each leaves a remainder of 0.
        return cropRect == null && rotateDegrees % 360 == 0 && flip == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CropNRotateBase)) return false;
        CropNRotateBase that = (CropNRotateBase) o;
        // Compares the raw degrees, so 0 and 360 are not equal here even though both are empty.
        return rotateDegrees == that.rotateDegrees && flip == that.flip
                && (cropRect == null ? that.cropRect == null : cropRect.equals(that.cropRect));
    }

    @Override
    public int hashCode() {
        return (cropRect != null ? cropRect.hashCode() : 0) * 31 + rotateDegrees * 7 + flip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null rect is written as a null entry and reads back as null.
        dest.writeParcelable(cropRect, flags);
        dest.writeInt(rotateDegrees);
        dest.writeInt(flip);
    }

    public static final Creator<CropNRotateBase> CREATOR = new Creator<CropNRotateBase>() {
        @Override
        public CropNRotateBase createFromParcel(Parcel in) {
            CropNRotateBase base = new CropNRotateBase();
            // Read in the same order as writeToParcel.
            base.cropRect = in.readParcelable(RectF.class.getClassLoader());
            base.rotateDegrees = in.readInt();
            base.flip = in.readInt();
            return base;
        }

        @Override
        public CropNRotateBase[] newArray(int size) {
            return new CropNRotateBase[size];
        }
    };
}
