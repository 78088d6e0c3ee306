/*
 * Holds one input image of a processing request and carries it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order, because the Parcel
 * holds no field names; index, though set after construction, travels with the rest.
 */
package com.norvenia.photo.opeapi;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.SizedImageUri;

import java.util.HashMap;

/**
 * One input image of a processing request: the user's photo, its uploaded copy that the server
 * fetches, the crop rect, rotation, flip flags and the alternative masks sent with it.
 */
public class ImageProcessModel implements Parcelable {
    public final SizedImageUri source;
    public final SizedImageUri remote;
    public final RectF cropRect;
    public final Integer rotation;
    public final int flip;
    public final HashMap<String, String> masks;
    /**
     * Index of the input among several, shared by models with the same remote image.
     */
    public Integer index;

    public ImageProcessModel(SizedImageUri source, SizedImageUri remote, RectF cropRect, Integer rotation,
                             int flip, HashMap<String, String> masks) {
        this.source = source;
        this.remote = remote;
        this.cropRect = cropRect;
        this.rotation = rotation;
        this.flip = flip;
        this.masks = masks;
    }

    @Override
    public String toString() {
        // Shows the remote uri, or the text "null" when there is no remote copy.
        return String.valueOf(remote != null ? remote.uri : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeParcelable(remote, flags);
        dest.writeParcelable(cropRect, flags);
        // writeValue is used for the Integer fields so that a null rotation or index comes back as
        // null, which writeInt could not carry.
        dest.writeValue(rotation);
        dest.writeInt(flip);
        // The masks map travels as a Serializable and is cast back to a HashMap on reading.
        dest.writeSerializable(masks);
        dest.writeValue(index);
    }

    @SuppressWarnings("unchecked")
    protected ImageProcessModel(Parcel in) {
        ClassLoader cl = ImageProcessModel.class.getClassLoader();
        source = in.readParcelable(cl);
        remote = in.readParcelable(cl);
        cropRect = in.readParcelable(cl);
        rotation = (Integer) in.readValue(cl);
        flip = in.readInt();
        masks = (HashMap<String, String>) in.readSerializable();
        index = (Integer) in.readValue(cl);
    }

    /**
     * Required by the Parcelable contract; createFromParcel builds the model through the Parcel
     * constructor above.
     */
    public static final Creator<ImageProcessModel> CREATOR = new Creator<ImageProcessModel>() {
        @Override
        public ImageProcessModel createFromParcel(Parcel in) {
            return new ImageProcessModel(in);
        }

        @Override
        public ImageProcessModel[] newArray(int size) {
            return new ImageProcessModel[size];
        }
    };
}
