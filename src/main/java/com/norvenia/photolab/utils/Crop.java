/*
 * Glide bitmap transformation that rotates, flips and crops in a single draw. One matrix maps the
 * source into the rotated and flipped frame, the crop rect is converted into that frame, and the
 * source is drawn through the matrix shifted by the crop's corner. The model's values are copied
 * at construction. equals, hashCode and the disk cache key all derive from them, so Glide caches
 * one result per distinct setting.
 */
package com.norvenia.photolab.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.norvenia.photolab.models.CropNRotateBase;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Applies a crop-and-rotate model to an image: rotation by rotateDegrees, flip (bit 1
 * horizontal, bit 2 vertical) and the crop rect, which is relative (0..1). With cropAfterRotate
 * the rect is relative to the rotated and flipped image, else to the source image.
 */
public class Crop extends BitmapTransformation {

    private static final String ID = "com.norvenia.photolab.utils.Crop";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;

    private final RectF cropRect;
    private final int rotateDegrees;
    private final int flip;
    private final boolean cropAfterRotate;

    public Crop(CropNRotateBase cropNRotate, boolean cropAfterRotate) {
        // The rect is copied, so later changes to the model's rect don't change this
        // transformation or its cache key.
        this.cropRect = cropNRotate == null || cropNRotate.cropRect == null ? null : new RectF(cropNRotate.cropRect);
        this.rotateDegrees = cropNRotate == null ? 0 : cropNRotate.rotateDegrees;
        this.flip = cropNRotate == null ? 0 : cropNRotate.flip;
        this.cropAfterRotate = cropAfterRotate;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        // Brings any angle into 0..359: -90 gives 270 and 450 gives 90. Angles that aren't
        // multiples of 90 still rotate but keep the unrotated width and height.
        int degrees = ((rotateDegrees % 360) + 360) % 360;
        boolean swap = degrees == 90 || degrees == 270;
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        // For 90 and 270 degrees the output frame swaps sides: a 400x300 source gives a 300x400
        // frame.
        int rotW = swap ? srcH : srcW;
        int rotH = swap ? srcW : srcH;

        // Maps the source into the rotated and flipped frame (0, 0, rotW, rotH).
        Matrix transform = new Matrix();
        // Rotates and flips about the source's center, then moves that center to the frame's
        // center. With 90 degrees on a 400x300 source, corner (0,0) goes to (-200,-150), rotates
        // to (150,-200) and ends at (300,0), the frame's top-right.
        transform.postTranslate(-srcW / 2f, -srcH / 2f);
        transform.postRotate(degrees);
        transform.postScale((flip & FLIP_HORIZONTAL) != 0 ? -1f : 1f, (flip & FLIP_VERTICAL) != 0 ? -1f : 1f);
        transform.postTranslate(rotW / 2f, rotH / 2f);

        RectF crop; // in the rotated frame, pixels
        RectF rel = cropRect != null ? cropRect : new RectF(0f, 0f, 1f, 1f);
        if (cropAfterRotate) {
            // The relative rect is scaled by the rotated frame's size: (0, 0, 0.5, 1) on a 300x400
            // frame gives 150x400 pixels.
            crop = new RectF(rel.left * rotW, rel.top * rotH, rel.right * rotW, rel.bottom * rotH);
        } else {
            // Otherwise the rect is scaled by the source size, and mapRect moves it into the
            // rotated frame as the bounding box of its mapped corners.
            crop = new RectF(rel.left * srcW, rel.top * srcH, rel.right * srcW, rel.bottom * srcH);
            transform.mapRect(crop);
        }
        // Trims an overlapping crop to the frame, so a rect reaching outside 0..1 doesn't enlarge
        // the output.
        crop.intersect(0f, 0f, rotW, rotH);
        // At least 1x1 pixel, since a bitmap can't be empty.
        int width = Math.max(1, Math.round(crop.width()));
        int height = Math.max(1, Math.round(crop.height()));
        // No rotation, no flip and a full-size crop: the source is returned as it is, without a
        // new bitmap.
        if (degrees == 0 && flip == 0 && width == srcW && height == srcH) {
            return source;
        }

        // A source without a known config is drawn into ARGB_8888.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        // Shifts the crop's corner to the output's origin, so only the cropped region lands inside
        // result.
        transform.postTranslate(-crop.left, -crop.top);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, transform, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Detaches the canvas from the bitmap before it is handed back to Glide.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Crop)) {
            return false;
        }
        Crop other = (Crop) o;
        // Equal when every model value matches; RectF.equals compares the four coordinates.
        return rotateDegrees == other.rotateDegrees && flip == other.flip
                && cropAfterRotate == other.cropAfterRotate
                && (cropRect == null ? other.cropRect == null : cropRect.equals(other.cropRect));
    }

    @Override
    public int hashCode() {
        return (ID + key()).hashCode();
    }

    private String key() {
        // One string of all four values, e.g. null;90;1;true without a rect, feeds hashCode and
        // the disk cache key, so both change together with equals.
        return cropRect + ";" + rotateDegrees + ";" + flip + ";" + cropAfterRotate;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(key().getBytes(Charset.forName("UTF-8")));
    }
}
