/*
 * Adds a circular hole to an overlay path. It turns x and y into the top-left corner of the
 * circle's bounding square, using the horizontal and vertical parts of the gravity separately, and
 * then adds a circle centred in that square.
 */
package com.norvenia.photolab.controls.tutorial;

import android.graphics.Path;
import android.view.Gravity;

/**
 * A circular hole: x and y place the circle's bounding box (2 * radius square) from the sides
 * named by the gravity.
 */
public class CircleEntry extends Entry {

    public final float radius;

    public CircleEntry(float radius, float x, float y, int gravity) {
        super(x, y, gravity);
        this.radius = radius;
    }

    @Override
    public void addToPath(Path path, int width, int height) {
        float size = radius * 2;
        float left;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.RIGHT) {
            // Example: overlay width 1000, radius 50 and x 20 with RIGHT give left 880 and centre
            // 930; with CENTER_HORIZONTAL they give left 470, so x shifts the centred box.
            left = width - x - size;
        } else if (horizontal == Gravity.CENTER_HORIZONTAL) {
            left = (width - size) / 2 + x;
        } else {
            // Any other horizontal gravity, including none, measures x from the left edge.
            left = x;
        }
        float top;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.BOTTOM) {
            top = height - y - size;
        } else if (vertical == Gravity.CENTER_VERTICAL) {
            top = (height - size) / 2 + y;
        } else {
            top = y;
        }
        path.addCircle(left + radius, top + radius, radius, Path.Direction.CW);
    }
}
