package com.norvenia.photolab.controls;

import android.view.Gravity;
import android.view.View;

/**
 * A view inside a collapsing preview that keeps its own size while the preview is scaled: it is
 * scaled back around the corner or edge its gravity names, so it stays anchored there.
 */
public class CollapsingView {
    public final View view;
    public final int gravity;

    public CollapsingView(View view, int gravity) {
        this.view = view;
        this.gravity = gravity;
    }

    /**
     * parentScale is the current scale of the preview that holds the view.
     */
    public void applyParentScale(float parentScale) {
        if (parentScale <= 0f) {
            return;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        view.setPivotX(horizontal == Gravity.LEFT ? 0f : horizontal == Gravity.RIGHT ? view.getWidth() : view.getWidth() / 2f);
        view.setPivotY(vertical == Gravity.TOP ? 0f : vertical == Gravity.BOTTOM ? view.getHeight() : view.getHeight() / 2f);
        view.setScaleX(1f / parentScale);
        view.setScaleY(1f / parentScale);
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }
}
