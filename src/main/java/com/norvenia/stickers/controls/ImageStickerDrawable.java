/*
 * Shows a bitmap sticker: the constructors and setImageLoader start an asynchronous load of the
 * uri, the loader callbacks store the delivered bitmap in imageBitmap and report a content change,
 * and draw stretches that bitmap over stickerBounds. Until a bitmap arrives, or for a
 * sticker-scheme uri, draw paints nothing.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;

/**
 * A sticker showing the image of its uri, loaded through the image loader and stretched over the
 * sticker bounds. Uris of the "sticker" scheme name built-in stickers and load nothing.
 */
public class ImageStickerDrawable extends StickerDrawable {

    /**
     * Null until a load delivers a bitmap, and set back to null when the loader shows a
     * placeholder; draw skips a null or recycled bitmap.
     */
    public Bitmap imageBitmap;
    /**
     * Reused on each draw call rather than allocated per frame.
     */
    public final RectF imageBounds = new RectF();
    public final Matrix imageMatrix = new Matrix();

    public ImageStickerDrawable(Context context, Uri uri, IAsyncImageLoader imageLoader) {
        super(context, uri);
        // Assigned before loadStickerImage, which returns early while imageLoader is null.
        this.imageLoader = imageLoader;
        loadStickerImage();
    }

    public ImageStickerDrawable(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        super(context, state);
        this.imageLoader = imageLoader;
        loadStickerImage();
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.Image;
    }

    @Override
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        // The same loader skips the reload, so setting an unchanged loader does not load the uri
        // twice.
        if (this.imageLoader == imageLoader) {
            return;
        }
        super.setImageLoader(imageLoader);
        loadStickerImage();
    }

    public final void loadStickerImage() {
        // Nothing is loaded without a loader or a uri, and sticker-scheme uris name built-in
        // content rather than a loadable image.
        if (imageLoader == null || uri == null || "sticker".equals(uri.getScheme())) {
            return;
        }
        imageLoader.load(uri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public void onPlaceholder(Uri uri, Drawable drawable) {
                imageBitmap = null;
            }

            @Override
            public boolean handleBitmap(Uri uri, Bitmap bitmap) {
                return false;
            }

            @Override
            public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                imageBitmap = bitmap;
                // A content change (what 1) lets the listening view redraw with the new bitmap.
                notifyChanged(1);
            }

            @Override
            public void onDrawableLoaded(Uri uri, Drawable drawable) {
                // Only a BitmapDrawable yields a bitmap; any other drawable clears the image, so
                // nothing is drawn.
                imageBitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
                notifyChanged(1);
            }
        });
    }

    @Override
    public void draw(Canvas canvas, Matrix unzoomMatrix, Matrix zoomAndPanMatrix, PointF imageSize) {
        if (imageBitmap == null || imageBitmap.isRecycled()) {
            return;
        }
        imageBounds.set(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
        // FILL scales each axis on its own and does not keep the aspect ratio: a 200x100 bitmap on
        // bounds 0.2 wide and 0.4 high gets scale 0.001 by 0.004, mapping it into the relative
        // unit square.
        imageMatrix.setRectToRect(imageBounds, stickerBounds, Matrix.ScaleToFit.FILL);
        // Save and restore keep the concatenated matrix from reaching the stickers drawn after
        // this one.
        canvas.save();
        canvas.concat(imageMatrix);
        canvas.drawBitmap(imageBitmap, 0f, 0f, paint);
        canvas.restore();
    }
}
