package com.norvenia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Camera engine stand-in (the camera library is not served): the preview surface of one camera.
 * It draws the frame its camera sees (CameraEngine's input, mirrored for a front camera when
 * asked), and tells its StateCallback when it can show a preview (attached to a window) and when
 * it can't any more.
 */
public class CameraView extends View {

    public interface StateCallback {
        void onReady(CameraView view);

        void onDestroyed(CameraView view);
    }

    private StateCallback stateCallback;
    private boolean mirror;
    private Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        invalidate();
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setStateCallback(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
        if (stateCallback != null && isAvailable()) {
            stateCallback.onReady(this);
        }
    }

    /**
     * A preview can be shown once the view is in a window.
     */
    public boolean isAvailable() {
        return isAttachedToWindow();
    }

    /**
     * Shows a frame of the camera (null clears it).
     */
    public void showFrame(Bitmap frame) {
        this.frame = frame;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (stateCallback != null) {
            stateCallback.onReady(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (stateCallback != null) {
            stateCallback.onDestroyed(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // center crop, like a camera preview
        float scale = Math.max(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - frame.getWidth() * scale) / 2f, (getHeight() - frame.getHeight() * scale) / 2f);
        if (mirror) {
            matrix.postScale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        canvas.drawBitmap(frame, matrix, paint);
    }
}
