/*
 * Displays an image with stickers on top and turns touches into focus changes, sticker drags and
 * zoom/pan. updateImageRect maps the drawable through the image matrix, padding and zoomMatrix to
 * get imageRect in view pixels, and pushes its size to the stickers as parentSize; findSticker,
 * onTouchEvent and onDraw use that rect to convert between view pixels and relative coordinates.
 * onDraw paints the zoomed image, scales the canvas so the unit square covers imageRect, calls
 * each sticker's draw, then frames the focused sticker. Sticker changes arrive through
 * onStickerChanged, while list and focus changes are reported to stickerListener.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An image with stickers drawn over it. Stickers are kept in relative image coordinates; a tap
 * focuses the sticker under the finger, a drag moves the focused one (when editable), and with
 * zoom support the image can be pinched and panned.
 */
public class StickersImageView extends AppCompatImageView implements StickerDrawable.OnChangedListener {

    public static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    public static final String EXTRA_STICKERS = "stickers";

    public interface OnStickerListener {
        void onStickerFocused(StickerDrawable sticker);

        void onStickerTapped(StickerDrawable sticker);

        void onStickersChanged();
    }

    /**
     * Draw order is list order; findSticker scans from the end, so the last added sticker wins the
     * hit test.
     */
    public final ArrayList<StickerDrawable> stickers = new ArrayList<>();
    /**
     * Only changed through setFocusedSticker, which keeps the sticker's selected flag in step with
     * this field.
     */
    public StickerDrawable focusedSticker;
    public OnStickerListener stickerListener;

    public boolean editable = true;
    public boolean supportZoom = true;
    public boolean drawBackground = true;
    public boolean clipImageBounds;
    public boolean activeCornerEnable;

    /**
     * Applied over the image matrix: scale from pinches, translation from drags; clampZoom keeps
     * its x scale between 1 and 4.
     */
    public final Matrix zoomMatrix = new Matrix();
    /**
     * Inverse of zoomMatrix, recomputed in each onDraw and passed to the stickers.
     */
    public final Matrix unzoomMatrix = new Matrix();
    /**
     * The displayed image in view pixels after zoom, recomputed by updateImageRect; empty when
     * there is no drawable with a positive size.
     */
    public final RectF imageRect = new RectF();
    /**
     * Size of imageRect, kept so stickers get setParentSize only when the size actually changes.
     */
    public final PointF imageSize = new PointF();
    public final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint();

    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    /**
     * Last pointer position, used to turn MOVE events into deltas.
     */
    public float lastX, lastY;
    /**
     * True when the gesture began on the focused sticker; moves then shift the sticker instead of
     * panning.
     */
    public boolean dragging;

    public StickersImageView(Context context) {
        this(context, null);
    }

    public StickersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setColor(Color.WHITE);
        // A 2 dp stroke converted to pixels.
        focusPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        backgroundPaint.setColor(Color.BLACK);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on empty space or on a watermark finds null, which clears the focus.
                StickerDrawable sticker = findSticker(e.getX(), e.getY());
                setFocusedSticker(sticker);
                if (sticker != null && stickerListener != null) {
                    stickerListener.onStickerTapped(sticker);
                }
                return sticker != null;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!supportZoom) {
                    return false;
                }
                // Scales about the pinch focus so the point under the fingers stays in place;
                // clampZoom then limits the result.
                zoomMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                clampZoom();
                invalidate();
                return true;
            }
        });
    }

    public StickerDrawable getFocusedSticker() {
        return focusedSticker;
    }

    public Drawable getImageDrawable() {
        return getDrawable();
    }

    public int getStickersCount() {
        return stickers.size();
    }

    public List<StickerDrawable> getStickers() {
        return Collections.unmodifiableList(stickers);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Leaving edit mode drops the focus, which also deselects the sticker.
        if (!editable) {
            setFocusedSticker(null);
        }
    }

    public void setSupportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
        if (!supportZoom) {
            // Turning zoom off returns to the unzoomed image; turning it on keeps the current
            // matrix.
            zoomMatrix.reset();
            invalidate();
        }
    }

    /** Whether the area around the image is painted; off while a video plays under the view. */
    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
        invalidate();
    }

    public void setClipImageBounds(boolean clipImageBounds) {
        this.clipImageBounds = clipImageBounds;
        invalidate();
    }

    /** Whether the focused sticker shows its frame. */
    public void setActiveCornerEnable(boolean activeCornerEnable) {
        this.activeCornerEnable = activeCornerEnable;
        invalidate();
    }

    public void setFocusedSticker(StickerDrawable sticker) {
        // The same sticker again, null included, causes no deselect/select cycle and no listener
        // call.
        if (focusedSticker == sticker) {
            return;
        }
        if (focusedSticker != null) {
            focusedSticker.setSelected(false);
        }
        // When not editable every request ends as null, so the listener is told that no sticker is
        // focused.
        focusedSticker = editable ? sticker : null;
        if (focusedSticker != null) {
            focusedSticker.setSelected(true);
        }
        if (stickerListener != null) {
            stickerListener.onStickerFocused(focusedSticker);
        }
        invalidate();
    }

    public void addSticker(StickerDrawable sticker) {
        if (sticker == null) {
            return;
        }
        // The view becomes the sticker's listener, so the sticker's changes trigger a redraw.
        sticker.changedListener = this;
        stickers.add(sticker);
        // Refreshes imageRect so the new sticker gets the current image size; a zero width is
        // passed as null, meaning the sticker is not yet placed.
        updateImageRect();
        sticker.setParentSize(imageSize.x > 0 ? imageSize : null);
        onStickersChanged();
    }

    public void removeSticker(StickerDrawable sticker) {
        // remove returns false for a sticker not in the list, so such a call does nothing and
        // notifies no one.
        if (stickers.remove(sticker)) {
            sticker.changedListener = null;
            if (focusedSticker == sticker) {
                setFocusedSticker(null);
            }
            onStickersChanged();
        }
    }

    public void clearStickers() {
        // Focus is cleared first, while the focused sticker is still listed, then every sticker's
        // listener is detached.
        setFocusedSticker(null);
        for (StickerDrawable sticker : stickers) {
            sticker.changedListener = null;
        }
        stickers.clear();
        onStickersChanged();
    }

    public void onStickersChanged() {
        invalidate();
        if (stickerListener != null) {
            stickerListener.onStickersChanged();
        }
    }

    @Override
    public void onStickerChanged(StickerDrawable sticker, int what) {
        // postInvalidate may be called from any thread, so a change reported outside the UI thread
        // still schedules a redraw.
        postInvalidate();
    }

    /** The sticker on top at the view point, or null. */
    public StickerDrawable findSticker(float x, float y) {
        // Refreshed first because layout or zoom may have moved the image since the last draw.
        updateImageRect();
        if (imageRect.width() <= 0 || imageRect.height() <= 0) {
            return null;
        }
        // View point to relative image point: with the image at left 100 and 400 px wide, x 300
        // gives rx 0.5.
        float rx = (x - imageRect.left) / imageRect.width();
        float ry = (y - imageRect.top) / imageRect.height();
        for (int i = stickers.size() - 1; i >= 0; i--) {
            StickerDrawable sticker = stickers.get(i);
            // Watermarks are never hit, so they cannot be focused or dragged.
            if (sticker.getKind() != com.norvenia.stickers.models.StickerKind.Watermark && sticker.contains(rx, ry)) {
                return sticker;
            }
        }
        return null;
    }

    /** Puts the image uri into a collage bundle. */
    public static void putImageUri(Bundle bundle, Uri uri) {
        if (bundle != null) {
            bundle.putParcelable(EXTRA_IMAGE_URI, uri);
        }
    }

    public static Uri getImageUri(Bundle bundle) {
        return bundle == null ? null : (Uri) bundle.getParcelable(EXTRA_IMAGE_URI);
    }

    /** Rect of the displayed image in view coordinates, zoom included. */
    public final RectF updateImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            imageRect.setEmpty();
        } else {
            imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The image matrix holds the FIT_CENTER scaling and centering inside the padded area,
            // so padding is added next; zoom comes last, as in onDraw.
            getImageMatrix().mapRect(imageRect);
            imageRect.offset(getPaddingLeft(), getPaddingTop());
            zoomMatrix.mapRect(imageRect);
        }
        PointF size = new PointF(imageRect.width(), imageRect.height());
        // Stickers are laid out again only when the size changes; an empty rect is sent as null.
        if (!size.equals(imageSize.x, imageSize.y)) {
            imageSize.set(size);
            for (StickerDrawable sticker : stickers) {
                sticker.setParentSize(size.x > 0 ? size : null);
            }
        }
        return imageRect;
    }

    public final void clampZoom() {
        // Only the x scale is read, since pinches scale both axes by the same factor. Below 1 the
        // whole matrix is reset, translation included; above 4 it is scaled back about the view
        // center, e.g. scale 5 gets a 0.8 post-scale to reach 4.
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        if (scale < 1f) {
            zoomMatrix.reset();
        } else if (scale > 4f) {
            zoomMatrix.postScale(4f / scale, 4f / scale, getWidth() / 2f, getHeight() / 2f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view's own press handling still runs; its result is ignored.
        super.onTouchEvent(event);
        if (!isEnabled()) {
            return false;
        }
        // The scale detector sees each event first, so isInProgress is current when MOVE is
        // handled below.
        scaleDetector.onTouchEvent(event);
        boolean handled = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // A drag only starts on the focused sticker; a press elsewhere pans when zoomed
                // and leaves focus to the tap handler.
                dragging = editable && focusedSticker != null && focusedSticker == findSticker(lastX, lastY);
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch only the position is tracked, so the end of the pinch does not
                // jump the sticker or the pan.
                if (scaleDetector.isInProgress()) {
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                }
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                if (dragging && imageRect.width() > 0 && imageRect.height() > 0) {
                    // Pixel deltas become relative offsets: 40 px on a 400 px wide image moves the
                    // sticker by 0.1.
                    focusedSticker.offset(dx / imageRect.width(), dy / imageRect.height());
                } else if (supportZoom && !zoomMatrix.isIdentity()) {
                    zoomMatrix.postTranslate(dx, dy);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When a pointer lifts, another one is tracked: index 0 lifting leaves index 1,
                // otherwise index 0; this keeps the next MOVE delta from jumping.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Always consumes the stream so the later MOVE and UP events arrive.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background fills the whole view unzoomed, and only when there is an image.
        if (drawBackground && getDrawable() != null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        }
        int save = canvas.save();
        // The image is drawn under zoomMatrix; updateImageRect applies the same matrix, so
        // stickers line up with it.
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(save);

        updateImageRect();
        if (imageRect.width() <= 0 || imageRect.height() <= 0) {
            return;
        }
        zoomMatrix.invert(unzoomMatrix);
        save = canvas.save();
        if (clipImageBounds) {
            canvas.clipRect(imageRect);
        }
        // After these two steps (0,0)-(1,1) is imageRect, matching the stickers' relative bounds.
        canvas.translate(imageRect.left, imageRect.top);
        canvas.scale(imageRect.width(), imageRect.height());
        for (StickerDrawable sticker : stickers) {
            sticker.draw(canvas, unzoomMatrix, zoomMatrix, imageSize);
        }
        canvas.restoreToCount(save);

        // The frame is drawn after the restore, in view pixels, so its stroke width is not scaled
        // by the unit-square transform.
        if (focusedSticker != null && (activeCornerEnable || editable)) {
            RectF frame = new RectF(focusedSticker.stickerBounds);
            canvas.drawRect(imageRect.left + frame.left * imageRect.width(),
                    imageRect.top + frame.top * imageRect.height(),
                    imageRect.left + frame.right * imageRect.width(),
                    imageRect.top + frame.bottom * imageRect.height(), focusPaint);
        }
    }
}
