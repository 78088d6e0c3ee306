package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A hole cut into a tutorial overlay. Its position is relative to the side(s) of the overlay
 * that its gravity names (e.g. BOTTOM | LEFT: x from the left edge, y from the bottom edge).
 */
public abstract class Entry {

    public final float x;
    public final float y;
    public final int gravity;

    public Entry(float x, float y, int gravity) {
        this.x = x;
        this.y = y;
        this.gravity = gravity;
    }

    public static float dpToPx(float dp, DisplayMetrics metrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /** Adds the hole to the path of an overlay of the given size. */
    public abstract void addToPath(Path path, int width, int height);
}
