/*
 * Represents one photo slot of a template step: a URI pair, a crop, and role flags for result,
 * fixed and locked. Copies made with the role constructor get their own crop and mask map but keep
 * the same URI pair object. setFromImageProcessModel writes the state of the processing input back
 * into the slot, and toImageProcessModel builds a processing input from it. equals compares the
 * roles, URIs and crop but not the lock or the masks.
 */
package com.norvenia.photolab.models;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;

/**
 * A photo slot of a template step: the photo, how it is cut, and its role. A result slot takes the
 * previous step's result, a fixed slot keeps the photo it was posted with, and a locked slot keeps
 * the user's original. altMasks are the alternative masks the server found for the photo.
 */
public class CropNRotateModel implements Parcelable {

    /**
     * The log tag for this class.
     */
    public static final String TAG = UtilsCommon.getTag(CropNRotateModel.class);

    // stands for "the previous result" until a step has run
    public static final Uri RESULT_STUB_URI = Uri.parse("stub://result");
    /**
     * A single shared instance: a result slot with the stub URI and no crop.
     */
    public static final CropNRotateModel RESULT_STUB_MODEL = new CropNRotateModel(
            new ImageUriPair(RESULT_STUB_URI, null, null, null), new CropNRotateBase(), true, false);

    public final ImageUriPair uriPair;
    public final CropNRotateBase cropNRotate;
    /**
     * Null when no masks are known.
     */
    public HashMap<String, String> altMasks;
    private boolean result;
    private boolean fixed;
    private boolean locked;

    /**
     * A plain slot with no crop, no role and no masks.
     */
    public CropNRotateModel(ImageUriPair uriPair) {
        this(uriPair, new CropNRotateBase(), false, false);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate, boolean result, boolean fixed) {
        this(uriPair, cropNRotate, result, fixed, null);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate, boolean result, boolean fixed,
                            HashMap<String, String> altMasks) {
        this.uriPair = uriPair;
        // A null crop becomes an empty one, so cropNRotate is never null.
        this.cropNRotate = cropNRotate != null ? cropNRotate : new CropNRotateBase();
        this.result = result;
        this.fixed = fixed;
        this.altMasks = altMasks;
    }

    /**
     * A copy with its own crop and the given roles; the lock is not copied.
     */
    public CropNRotateModel(CropNRotateModel src, boolean result, boolean fixed) {
        // The URI pair is shared with src, so later changes to remote through either slot show in
        // both.
        this(src.uriPair, new CropNRotateBase(src.cropNRotate), result, fixed,
                src.altMasks != null ? new HashMap<>(src.altMasks) : null);
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLockedOrResult() {
        // True for locked slots and result slots alike.
        return locked || result;
    }

    public ImageProcessModel toImageProcessModel() {
        // Passes altMasks along with the photo's source and remote URIs and the crop.
        return new ImageProcessModel(uriPair.source, uriPair.remote, cropNRotate.cropRect,
                cropNRotate.rotateDegrees, cropNRotate.flip, altMasks);
    }

    /**
     * Takes over what the processing input ended with: the uploaded copy, the crop and the masks.
     */
    public void setFromImageProcessModel(ImageProcessModel model) {
        // A null model leaves the slot unchanged.
        if (model == null) {
            return;
        }
        // Keeps the existing remote URI when the model has none.
        if (model.remote != null) {
            uriPair.remote = model.remote;
        }
        // The rect is copied, and a null rotation becomes 0.
        cropNRotate.cropRect = model.cropRect != null ? new RectF(model.cropRect) : null;
        cropNRotate.rotateDegrees = model.rotation != null ? model.rotation : 0;
        cropNRotate.flip = model.flip;
        // The masks are replaced even when the model's map is null.
        altMasks = model.masks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CropNRotateModel)) return false;
        CropNRotateModel that = (CropNRotateModel) o;
        // The lock and altMasks are not compared.
        return result == that.result && fixed == that.fixed
                && UtilsCommon.isEqual(uriPair, that.uriPair)
                && UtilsCommon.isEqual(cropNRotate, that.cropNRotate);
    }

    @Override
    public int hashCode() {
        // Uses only uriPair, which equals also compares.
        return uriPair != null ? uriPair.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uriPair, flags);
        dest.writeParcelable(cropNRotate, flags);
        dest.writeInt(result ? 1 : 0);
        dest.writeInt(fixed ? 1 : 0);
        // The lock is written even though equals ignores it, so it survives a round trip through a
        // parcel.
        dest.writeInt(locked ? 1 : 0);
        dest.writeSerializable(altMasks);
    }

    @SuppressWarnings("unchecked")
    public static final Creator<CropNRotateModel> CREATOR = new Creator<CropNRotateModel>() {
        @Override
        public CropNRotateModel createFromParcel(Parcel in) {
            ClassLoader loader = CropNRotateModel.class.getClassLoader();
            ImageUriPair uriPair = in.readParcelable(loader);
            CropNRotateBase cropNRotate = in.readParcelable(loader);
            boolean result = in.readInt() == 1;
            boolean fixed = in.readInt() == 1;
            boolean locked = in.readInt() == 1;
            CropNRotateModel model = new CropNRotateModel(uriPair, cropNRotate, result, fixed,
                    (HashMap<String, String>) in.readSerializable());
            // Set directly because no constructor takes the lock.
            model.locked = locked;
            return model;
        }

        @Override
        public CropNRotateModel[] newArray(int size) {
            return new CropNRotateModel[size];
        }
    };
}
