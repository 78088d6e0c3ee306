package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * A rectangular hole of the given size (MATCH_PARENT spans the overlay), placed from the right or
 * bottom side when the gravity names it, else from the left and top.
 */
public class RectEntry extends Entry {

    public final int width;
    public final int height;

    public RectEntry(int width, int height, float x, float y, int gravity) {
        super(x, y, gravity);
        this.width = width;
        this.height = height;
    }

    @Override
    public void addToPath(Path path, int parentWidth, int parentHeight) {
        float w = width == ViewGroup.LayoutParams.MATCH_PARENT ? parentWidth : width;
        float h = height == ViewGroup.LayoutParams.MATCH_PARENT ? parentHeight : height;
        float left = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? parentWidth - x - w : x;
        float top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? parentHeight - y - h : y;
        path.addRect(left, top, left + w, top + h, Path.Direction.CW);
    }
}
