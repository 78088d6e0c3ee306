/*
 * Places a watermark in one corner of a photo, optionally over a small blurred and tinted patch
 * sampled from the photo beneath it. layout() turns gravity, size and margin (fractions of the
 * parent) into relativeRect and stickerBounds, correcting for the parent's aspect ratio. The photo
 * arrives through setDrawable or setBitmap, and the watermark bitmap arrives from the asynchronous
 * loader. draw() rebuilds the thumbnail patch whenever thumbDirty is set, derives a Style once,
 * then paints the patch, the tinted image bitmap and the watermark bitmap onto the bounds.
 * setBitmap and layout set thumbDirty, and draw clears it after a rebuild; saveState and the
 * Bundle constructor round-trip the configuration under matching keys.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.palette.graphics.Palette;

import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.stickers.models.SizeF;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class WatermarkStickerDrawable extends ImageStickerDrawable {

    public static final String TAG = UtilsCommon.getTag(WatermarkStickerDrawable.class);
    public static final StickerKind KIND = StickerKind.Watermark;
    /**
     * isNoWatermark compares against this URI; such a sticker draws nothing and
     * findWatermarkDrawable skips it.
     */
    public static Uri NO_WATERMARK_URI = Uri.parse("sticker://watermark/no_watermark");

    public String gravity; // right-top, right-bottom, left-bottom, left-top
    /**
     * Fractions of the parent; when null or non-positive in either dimension, layout uses
     * 0.19444445 for both sides.
     */
    public SizeF size;
    /**
     * Distance from the edges chosen by gravity, in parent fractions; null counts as zero.
     */
    public PointF margin;
    public PointF blurPadding; // optional inset of the blurred background, relative to its size
    public boolean hasBlur;
    /**
     * Changes how layout corrects for a non-square parent; see the ratio branches there.
     */
    public boolean noCropSquare;
    public Uri imageUri; // Watermark bitmap overlay
    /**
     * Set by the loader callback when a bitmap arrives, and cleared when a plain drawable is
     * delivered instead, so draw only paints bitmap results.
     */
    public Bitmap watermarkBitmap; // Watermark bitmap
    public Drawable drawable; // Last drawable passed to setDrawable
    public Bitmap sourceBitmap;
    public Bitmap thumbBitmap; // Downscaled copy used for the palette and the blur
    /**
     * Derived once in draw from the first thumbnail, or restored from state; draw does not
     * recompute it while it is non-null, even after the source changes.
     */
    public Style style;
    public boolean animated; // Is the drawable animated?
    /**
     * Starts true so the first draw with a usable source builds the thumbnail.
     */
    public boolean thumbDirty = true;

    /**
     * Scratch rectangles reused on every draw; bitmapDstRect first holds the sampled source region
     * in pixels, then the blur destination.
     */
    public Rect bitmapDstRect = new Rect();
    public Rect bitmapSrcRect = new Rect();
    public RectF bitmapBounds = new RectF();

    /**
     * The watermark rectangle in parent fractions without the selection enlargement; draw maps it
     * onto the source bitmap to pick the region to sample.
     */
    public RectF relativeRect = new RectF(stickerBounds);
    public Matrix drawMatrix = new Matrix();
    public float scale = 1.0f;
    /**
     * Starts as a copy of paint; draw gives it a MULTIPLY filter in the style's tint and copies
     * paint's alpha into it before use.
     */
    public Paint watermarkPaint = new Paint(paint);


    /**
     * Stores the placement settings and starts the asynchronous watermark load right away.
     */
    public WatermarkStickerDrawable(Context context, Uri uri,
                                    Uri imageUri, String gravity, SizeF size, PointF margin,
                                    PointF blurPadding, boolean hasBlur, boolean noCropSquare,
                                    IAsyncImageLoader imageLoader) {
        super(context, uri, imageLoader);
        this.imageUri = imageUri;
        this.gravity = gravity;
        this.size = size;
        this.margin = margin;
        this.blurPadding = blurPadding;
        this.hasBlur = hasBlur;
        this.noCropSquare = noCropSquare;

        loadImage();
    }

    /**
     * Reads the keys written by saveState; a missing or wrong-typed value leaves its field null,
     * gravity defaults to right-bottom, hasBlur to true and noCropSquare to false.
     */
    public WatermarkStickerDrawable(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        super(context, state, imageLoader);
        Object imageUri = state.get("extra_image_uri");
        if (imageUri instanceof Uri) {
            this.imageUri = (Uri) imageUri;
        }
        Object gravity = state.get("gravity");
        this.gravity = gravity instanceof String ? (String) gravity : "right-bottom";
        Object size = state.get("size");
        if (size instanceof SizeF) {
            this.size = (SizeF) size;
        }
        Object margin = state.get("margin");
        if (margin instanceof PointF) {
            this.margin = (PointF) margin;
        }
        Object blurPadding = state.get("blur_padding");
        if (blurPadding instanceof PointF) {
            this.blurPadding = (PointF) blurPadding;
        }
        hasBlur = state.getBoolean("has_blur", true);
        noCropSquare = state.getBoolean("no_crop_square", false);

        // Style is restored only when both keys are present; otherwise draw derives a new one from
        // the photo.
        if(state.containsKey("bg_light") && state.containsKey("tint_color")) {
            this.style = new Style(state.getBoolean("bg_light"), state.getInt("tint_color"));
        }

        loadImage();
    }

    /**
     * Does nothing unless both a loader and imageUri exist, so a missing loader simply defers
     * loading until setImageLoader supplies one.
     */
    public final void loadImage() {
        if (imageLoader != null && imageUri != null) {
            imageLoader.load(imageUri, this, new IAsyncImageLoader.OnLoaded() {
                @Override
                public void onDrawableLoaded(Uri uri, Drawable drawable) {
                    watermarkBitmap = null;
                }

                @Override
                public boolean handleBitmap(Uri uri, Bitmap bitmap) {
                    return false;
                }

                @Override
                public void onPlaceholder(Uri uri, Drawable drawable) {

                }

                @Override
                public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
                    watermarkBitmap = bitmap;
                }
            });
        }
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    /**
     * Both conditions are needed: a sticker with the sentinel URI but a non-empty imageUri still
     * draws.
     */
    public boolean isNoWatermark() {
        return NO_WATERMARK_URI.equals(this.uri) && UtilsCommon.isEmpty(imageUri);
    }

    /**
     * Skipping the same loader avoids starting a second load for the same image; a different
     * loader triggers a reload.
     */
    @Override
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        if (this.imageLoader == imageLoader) {
            return;
        }
        this.imageLoader = imageLoader;
        loadImage();
    }

    /**
     * Passes onlyRotate false so a bounds change caused by the new scale notifies listeners.
     */
    public void setScale(float scale) {
        this.scale = scale;
        layout(false);
    }

    public void setDrawable(Drawable drawable, Uri drawableUri) {
        if (this.drawable == drawable) {
            return;
        }

        // The previous flag is ORed in, so once a drawable was animated the sticker stays marked
        // animated.
        this.animated = animated || (drawable instanceof pl.droidsonroids.gif.GifDrawable) ||
                ShareHelper.isAnimatedMimeType(ShareHelper.getMimeType(drawableUri));

        this.drawable = drawable;

        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();

        } else if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
            try {
                bitmap = ((pl.droidsonroids.gif.GifDrawable) drawable).getCurrentFrame();
            } catch (Throwable t) {
                t.printStackTrace();
                // A failed frame grab falls back to a 1x1 bitmap so the rest of the method still
                // has a bitmap to store.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
        if (bitmap == null) {
            Log.i(TAG, "Drawable To Bitmap SLOW");

            // Drawables with no intrinsic size are rasterized into a 1x1 bitmap rather than
            // failing on a zero-sized allocation.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            // The drawable's bounds are saved and restored so rendering it into the temporary
            // canvas leaves its own layout untouched.
            Rect bounds = drawable.getBounds();
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            drawable.setBounds(bounds);
        }

        setBitmap(bitmap);
    }

    public void setBitmap(Bitmap bitmap) {
        // The identity check keeps a repeated call from forcing a thumbnail rebuild; a new bitmap
        // marks the thumbnail dirty.
        if (sourceBitmap == bitmap) return;
        this.sourceBitmap = bitmap;
        this.thumbDirty = true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void draw(Canvas canvas, Matrix unzoomMatrix,
                     Matrix zoomAndPanMatrix, PointF imageSize) {

        if (isNoWatermark()) return;

        // The thumbnail can only be built with a known parent size and a live, non-empty source;
        // otherwise draw uses whatever thumbnail already exists.
        if (parentSize != null && sourceBitmap != null && !sourceBitmap.isRecycled() &&
                sourceBitmap.getWidth() != 0 && sourceBitmap.getHeight() != 0)
        {
            if (thumbDirty || thumbBitmap == null || thumbBitmap.isRecycled()) {
                // Maps the relative rectangle onto source pixels and clamps it: a 1000x800 source
                // with relativeRect (0.78, 0.78, 0.98, 0.98) gives (780, 624, 980, 784).
                bitmapDstRect.set((int) (sourceBitmap.getWidth() * relativeRect.left),
                        (int) (sourceBitmap.getHeight() * relativeRect.top),
                        (int) (sourceBitmap.getWidth() * relativeRect.right),
                        (int) (sourceBitmap.getHeight() * relativeRect.bottom));
                bitmapDstRect.intersect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

                /*
                 * Preparing a bitmap for providing palette and blur without the need to rebuild
                 *  this of previously calculated
                 */
                final float MAX_SIDE_SIZE = 70f;

                // Shrinks so the longer side is at most 70 and never enlarges: the 200x160 region
                // gives 0.35, so a 70x56 thumbnail; a zero-sized region yields a 1x1 thumbnail
                // through the max(1, ...) guards.
                float scaleQuality = Math.min(1f, MAX_SIDE_SIZE / Math.max(
                        bitmapDstRect.width(),
                        bitmapDstRect.height()));
                int scaledWidth = Math.max(1, (int)(scaleQuality * bitmapDstRect.width()));
                int scaleHeight = Math.max(1, (int)(scaleQuality * bitmapDstRect.height()));

                // A thumbnail of the same size is reused after clearing; otherwise the old one is
                // recycled before a new one is allocated.
                if (thumbBitmap == null || thumbBitmap.isRecycled() ||
                        thumbBitmap.getWidth() != scaledWidth || thumbBitmap.getHeight() != scaleHeight) {
                    if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
                        thumbBitmap.recycle();
                    }
                    thumbBitmap = Bitmap.createBitmap(scaledWidth, scaleHeight, Bitmap.Config.ARGB_8888);
                } else {
                    thumbBitmap.eraseColor(Color.TRANSPARENT);
                }

                Canvas bbCanvas = new Canvas(thumbBitmap);
                // Only still images are copied into the thumbnail and blurred with radius 4; for
                // an animated source it stays transparent apart from the overlay below.
                if(!animated) {
                    bbCanvas.drawBitmap(
                            sourceBitmap,
                            bitmapDstRect,
                            new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight()),
                            null
                    );

                    if (hasBlur) {
                        ShareHelper.blur(thumbBitmap, 4); // blur is not applied to animated images
                    }
                }
                if (style == null) {
                    // For an animated source the region is copied in only so the palette has
                    // pixels to sample, then erased again after the Style is built.
                    if(animated) {
                        bbCanvas.drawBitmap(
                                sourceBitmap,
                                bitmapDstRect,
                                new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight()),
                                null
                        );

                    }

                    style = new Style(sourceBitmap, thumbBitmap);

                    if(animated) {
                        thumbBitmap.eraseColor(Color.TRANSPARENT);
                    }
                }
                if(hasBlur) {
                    // Adds a faint layer (alpha 0x1a, about 10%) of white on light backgrounds or
                    // black on dark ones.
                    bbCanvas.drawColor(style.lightBackground ? 0x1affffff : 0x1a000000);
                }

                watermarkPaint.setColorFilter(new PorterDuffColorFilter(style.tintColor, PorterDuff.Mode.MULTIPLY));

                thumbDirty = false;
            }
        }

        // With a 0.2 by 0.15 sticker in an 800x600 parent this gives (0.2/800)/(0.15/600) = 1.0;
        // fitBitmapInRect uses it to size both overlay bitmaps.
        final float watermarkRatio = parentSize != null
                ? (stickerBounds.width() / parentSize.x) / (stickerBounds.height() / parentSize.y)
                : stickerBounds.width() / stickerBounds.height();

        if (thumbBitmap != null && hasBlur) {
            bitmapBounds.set(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
            // Maps thumbnail pixels onto stickerBounds, so the small patch is stretched over the
            // whole sticker.
            drawMatrix.setRectToRect(bitmapBounds, stickerBounds, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(drawMatrix);

            final int watermarkAlpha = paint.getAlpha();

            // Fades the patch as scale moves away from 1: scale 1 gives 255, 1.2 gives (1 - 0.44)
            // * 255 = 142, and any scale at or above about 1.414 gives 0; the result is capped by
            // the paint's own alpha, which is restored afterwards.
            int alpha = Math.max(0, (int) (255 * (1f - Math.abs(scale * scale - 1f))));
            paint.setAlpha(Math.min(watermarkAlpha, alpha));

            bitmapDstRect.set(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
            bitmapSrcRect.set(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());

            // Source and destination are inset by the same fractions, so the patch shrinks without
            // rescaling: a 70x56 thumbnail with padding (0.1, 0.1) is inset 7 and 5 per side,
            // leaving 56x42.
            if (blurPadding != null && (blurPadding.x != 0 || blurPadding.y != 0)) {
                bitmapDstRect.inset((int) (bitmapDstRect.width() * blurPadding.x), (int) (bitmapDstRect.height() * blurPadding.y));
                bitmapSrcRect.inset((int) (bitmapSrcRect.width() * blurPadding.x), (int) (bitmapSrcRect.height() * blurPadding.y));
            }

            canvas.drawBitmap(thumbBitmap, bitmapSrcRect, bitmapDstRect, paint);

            paint.setAlpha(watermarkAlpha);
            canvas.restore();
        }

        // The inherited image bitmap is fitted to the sticker ratio and drawn with the tint filter
        // at the paint's current alpha.
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            fitBitmapInRect(watermarkRatio, bitmapBounds, imageBitmap);
            drawMatrix.setRectToRect(bitmapBounds, stickerBounds, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(drawMatrix);

            watermarkPaint.setAlpha(paint.getAlpha());
            canvas.drawBitmap(imageBitmap, 0f, 0f, watermarkPaint);
            canvas.restore();
        }

        // The watermark bitmap is drawn with the plain paint, so it is neither tinted nor given
        // the blur fade.
        if (watermarkBitmap != null) {
            fitBitmapInRect(watermarkRatio, bitmapBounds, watermarkBitmap);
            drawMatrix.setRectToRect(bitmapBounds, stickerBounds, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(drawMatrix);

            canvas.drawBitmap(watermarkBitmap, 0f, 0f, paint);
            canvas.restore();
        }
    }

    /**
     * Starts from the bitmap's full rectangle and then grows one axis equally on both sides (the
     * insets are never positive) until width divided by height equals the requested ratio, so the
     * whole bitmap stays centred when the rect is stretched onto the sticker: a 200x100 bitmap
     * with ratio 1 becomes (0, -50, 200, 150).
     */
    public static void fitBitmapInRect(float heightDivWidthRatio, RectF outRect, Bitmap bitmap) {
        outRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float targetHeightDivWidthRatio = outRect.width() / outRect.height();
        if(heightDivWidthRatio > targetHeightDivWidthRatio) {
            outRect.inset(outRect.width() * (1f - (heightDivWidthRatio / targetHeightDivWidthRatio)) / 2f, 0);
        }
        else {
            outRect.inset(0, outRect.height() * (1f - (targetHeightDivWidthRatio / heightDivWidthRatio)) / 2f);
        }
    }

    @Override
    public int layout(boolean onlyRotate) {
        // Example with defaults, a square parent and no margin: right-bottom gives relativeRect
        // (0.80555555, 0.80555555, 1, 1).
        boolean customSize = size != null && size.width > 0 && size.height > 0;
        // width x height are in parent coordinates
        float widthSize = customSize ? size.width : 0.19444445f;
        float heightSize = customSize ? size.height : 0.19444445f;
        float marginX = margin != null ? margin.x : 0f;
        float marginY = margin != null ? margin.y : 0f;

        if(parentSize != null) {
            final float ratio = parentSize.x / parentSize.y;
            // Portrait parent 600x800 (ratio 0.75) with noCropSquare false: width becomes 0.1458,
            // and marginX is scaled by 0.75 and then offset by 0.125; with noCropSquare true,
            // height grows to 0.2593 and no offset is added.
            if(ratio < 1.0f) {
                if(noCropSquare) {
                    heightSize /= ratio;
                } else  {
                    widthSize *= ratio;
                }

                marginX *= ratio;

                if(!noCropSquare) {
                    marginX += (1f - ratio) / 2f;
                }
            } else if(ratio > 1.0f) {
                heightSize /= ratio;
                marginY /= ratio;
                if(!noCropSquare) {
                    marginY += (1f - 1f / ratio) / 2f;
                }
            }
        }

        final float left, top, right, bottom;

        // A null or unrecognised gravity falls through to right-bottom.
        switch (gravity != null ? gravity : "right-bottom") {
            case "right-top":
                left  = 1.0f - marginX - widthSize;
                top = marginY;
                right = 1.0f - marginX;
                bottom = marginY + heightSize;
                break;
            case "left-top":
                left  = marginX;
                top = marginY;
                right = marginX + widthSize;
                bottom = marginY + heightSize;
                break;
            case "left-bottom":
                left  = marginX;
                top = 1.0f - marginY - heightSize;
                right = marginX + widthSize;
                bottom = 1.0f - marginY;
                break;
            case "right-bottom":
            default:
                left  = 1.0f - marginX - widthSize;
                top = 1.0f - marginY - heightSize;
                right = 1.0f - marginX;
                bottom = 1.0f - marginY;
                break;
        }

        if(relativeRect != null) {
            // A moved rectangle samples a different part of the photo, so the thumbnail is marked
            // for rebuild on the next draw.
            if (relativeRect.left != left || relativeRect.top != top
                    || relativeRect.right != right || relativeRect.bottom != bottom) {
                thumbDirty = true;
            }
            relativeRect.set(left, top, right, bottom);
        }

        float deltaX = 0, deltaY = 0;
        // A selected, scaled sticker grows by (scale - 1) times its size in total, 1.5 parts
        // toward top-left and 0.5 toward bottom-right: scale 1.2 on width 0.1944 moves left by
        // 0.0292 and right by 0.0097.
        if (scale != 1.0f && isSelected()) {
            deltaX = (scale - 1.0f) * widthSize / 2f;
            deltaY = (scale - 1.0f) * heightSize / 2f;
        }

        // Returns 2, and notifies unless onlyRotate is set, only when the bounds actually changed;
        // an unchanged layout returns 0 without notifying.
        if (left - 1.5f * deltaX != stickerBounds.left
                || top - 1.5f * deltaY != stickerBounds.top
                || right + 0.5f * deltaX != stickerBounds.right
                || bottom + 0.5f * deltaY != stickerBounds.bottom) { // The bounds have changed since the last update
            stickerBounds.set(left - 1.5f * deltaX, top - 1.5f * deltaY,
                    right + 0.5f * deltaX, bottom + 0.5f * deltaY);

            if (!onlyRotate) {
                notifyChanged(2);
            }
            return 2;
        }

        return 0;
    }

    @Override
    public Bundle saveState() {
        // When scaled or degenerate, the bounds are reset to the unit rectangle before the
        // superclass saves them, so the selection enlargement is never written out.
        if (scale != 1.0f || stickerBounds.right - stickerBounds.left <= 0 || stickerBounds.bottom - stickerBounds.top <= 0) {
            stickerBounds.set(0, 0, 1, 1);
        }

        final Bundle state = super.saveState();

        state.putParcelable("extra_image_uri", imageUri);
        state.putString("gravity", gravity);
        state.putParcelable("size", size);
        state.putParcelable("margin", margin);
        state.putParcelable("blur_padding", blurPadding);
        state.putBoolean("has_blur", hasBlur);
        state.putBoolean("no_crop_square", noCropSquare);

        // Style is written only once derived; the Bundle constructor needs both keys to restore
        // it.
        if(style != null) {
            state.putBoolean("bg_light", style.lightBackground);
            state.putInt("tint_color", style.tintColor);
        }

        return state;
    }

    /**
     * Returns the first watermark sticker in list order that is not the no-watermark sentinel, or
     * null when there is none.
     */
    public static WatermarkStickerDrawable findWatermarkDrawable(List<StickerDrawable> drawables) {
        for (StickerDrawable drawable : drawables) {
            if (drawable instanceof WatermarkStickerDrawable) {
                WatermarkStickerDrawable watermarkDrawable = (WatermarkStickerDrawable) drawable;
                if (watermarkDrawable.isNoWatermark()) {
                    continue;
                }

                return watermarkDrawable;
            }
        }

        return null;
    }

    /**
     * Immutable pair of background lightness and tint colour used for the overlay and the MULTIPLY
     * filter.
     */
    public static class Style {

        public final boolean lightBackground;
        public final int tintColor;

        public Style(boolean lightBackground, int tintColor) {
            this.lightBackground = lightBackground;
            this.tintColor = tintColor;
        }

        /**
         * Picks the background lightness from the dominant color of bbBitmap
         * and the tint color from the swatches of bitmap
         */
        public Style(Bitmap bitmap, Bitmap bbBitmap) {
            // White and black are the fallbacks kept if the palette yields no swatches or throws
            // before updating them.
            boolean lightBackground = false;
            int lightColor = Color.WHITE;
            int darkColor = Color.BLACK;

            StringBuilder sb = new StringBuilder();
            try {
                double lightL = 1.0d;
                double darkL = 0.0d;

                // Lightness comes from the dominant swatch of the blurred thumbnail (darkness
                // below 0.5 means light), falling back to Utils.isDark on the whole thumbnail when
                // no dominant swatch exists.
                Palette palette = Palette.from(bbBitmap).generate();
                Palette.Swatch dominantSwatch = palette.getDominantSwatch();
                if (dominantSwatch == null) {
                    sb.append("dominantSwatch=null;");
                    lightBackground = !Utils.isDark(bbBitmap);
                } else {
                    int dominantColor = dominantSwatch != null ? dominantSwatch.getRgb() : Color.BLACK;
                    sb.append("dominantColor=#").append(Integer.toHexString(dominantColor)).append(";");
                    lightBackground = Utils.getDarkness(dominantColor) < 0.5d;
                }
                palette = new Palette.Builder(bitmap).generate();
                List<Palette.Swatch> swatches = palette.getSwatches();
                sb.append("swatches:");
                    /* Looking for the lightest and darkest colors
                    */
                for (Palette.Swatch swatch : swatches) {
                    final int color = swatch.getRgb();
                    double l = Utils.getDarkness(color);
                    sb.append("#").append(Integer.toHexString(color)).append(" ");
                    // Because of the else, a swatch that sets a new lightest colour is not checked
                    // as darkest, so with a single swatch of darkness 0.3 the light colour is
                    // updated and darkColor stays black.
                    if(l < lightL) {
                        lightColor = color;
                        lightL = l;
                    }
                    else if(l > darkL) {
                        darkColor = color;
                        darkL = l;
                    }
                }
            } catch (Throwable t) {
                // Failures are logged and swallowed; whatever lightBackground held when the
                // exception was thrown is kept.
                ShareHelper.logException(t);
                t.printStackTrace();
            }

            this.lightBackground = lightBackground;
            // The tint contrasts with the background: the darkest swatch on a light background,
            // the lightest on a dark one.
            this.tintColor = lightBackground ? darkColor : lightColor;

            Log.i(TAG, "Find Style: " + (this.lightBackground ? "Light" : "Dark") + " background. Tint color: #" + Integer.toHexString(this.tintColor) + " Info[" + sb.toString() + "]");
        }
    }
}
