package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;

/**
 * A sticker placed over the collage image. Its bounds are relative to the image (0..1 on each
 * axis), so it keeps its place at any display or output size. draw gets a canvas that maps the
 * unit square onto the image.
 */
public abstract class StickerDrawable {

    public interface OnChangedListener {
        /** what: 1 content changed, 2 bounds changed. */
        void onStickerChanged(StickerDrawable sticker, int what);
    }

    public final Context context;
    public Uri uri;
    public final RectF stickerBounds = new RectF(0f, 0f, 1f, 1f);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** Size of the image in pixels, null until the sticker is placed on an image. */
    public PointF parentSize;
    public IAsyncImageLoader imageLoader;
    public OnChangedListener changedListener;
    public boolean selected;

    public StickerDrawable(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public StickerDrawable(Context context, Bundle state) {
        this.context = context;
        Object uri = state.get("uri");
        if (uri instanceof Uri) {
            this.uri = (Uri) uri;
        }
        RectF bounds = state.getParcelable("bounds");
        if (bounds != null) {
            stickerBounds.set(bounds);
        }
        paint.setAlpha(state.getInt("alpha", 255));
    }

    public abstract StickerKind getKind();

    /**
     * Draws into a canvas whose unit square is the image; imageSize is the image's size on that
     * canvas in pixels. The matrices are the view's zoom (identity when rendering to a file).
     */
    public abstract void draw(Canvas canvas, Matrix unzoomMatrix, Matrix zoomAndPanMatrix, PointF imageSize);

    /** Recomputes the bounds from the parent size; returns 0 when nothing changed. */
    public int layout(boolean onlyRotate) {
        return 0;
    }

    public void setParentSize(PointF parentSize) {
        if (parentSize == null || this.parentSize == null || !this.parentSize.equals(parentSize.x, parentSize.y)) {
            this.parentSize = parentSize == null ? null : new PointF(parentSize.x, parentSize.y);
            layout(false);
        }
    }

    public void setImageLoader(IAsyncImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            layout(false);
            notifyChanged(1);
        }
    }

    /** Whether the relative point lies on the sticker. */
    public boolean contains(float x, float y) {
        return stickerBounds.contains(x, y);
    }

    /** Moves the sticker by a relative offset. */
    public void offset(float dx, float dy) {
        stickerBounds.offset(dx, dy);
        notifyChanged(2);
    }

    public void notifyChanged(int what) {
        if (changedListener != null) {
            changedListener.onStickerChanged(this, what);
        }
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putString("kind", getKind().name());
        state.putParcelable("uri", uri);
        state.putParcelable("bounds", new RectF(stickerBounds));
        state.putInt("alpha", paint.getAlpha());
        return state;
    }

    public static StickerKind getKind(Bundle state) {
        String kind = state == null ? null : state.getString("kind");
        if (kind == null) {
            return null;
        }
        try {
            return StickerKind.valueOf(kind);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Recreates a sticker from saveState's bundle; null for an unknown kind. */
    public static StickerDrawable fromState(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        StickerKind kind = getKind(state);
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case Watermark:
                return new WatermarkStickerDrawable(context, state, imageLoader);
            case Image:
                return new ImageStickerDrawable(context, state, imageLoader);
            case Text:
                return new TextStickerDrawable(context, state);
            default:
                return null;
        }
    }
}
