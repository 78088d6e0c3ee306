/*
 * Sizes a single preview frame once in setImage and then, on every app bar offset while attached,
 * scales it by the visible share of its height, keeps it at the top and centres it horizontally;
 * the last offset is kept so setImage can place the frame right away.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;

/**
 * Collapsing preview of a single image: the image stays pinned to the top, centred, and scales
 * with the visible height of the app bar.
 */
public class CollapsingImageLayout extends CollapsingToolbarLayout implements AppBarLayout.OnOffsetChangedListener {

    public ViewVisibilitySwitcher switcher;
    public View previewFrame;
    public float previewSide;
    public float aspect;
    public AppBarLayout appBarLayout;
    public int lastOffset;

    public CollapsingImageLayout(Context context) {
        super(context);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImage(ViewVisibilitySwitcher switcher, View previewFrame, float previewSide, float aspect) {
        this.switcher = switcher;
        this.previewFrame = previewFrame;
        this.previewSide = previewSide;
        // A non-positive aspect falls back to square.
        this.aspect = aspect > 0f ? aspect : 1f;
        int width = getResources().getDisplayMetrics().widthPixels;
        // The frame is never wider than the screen, while its height stays previewSide.
        CollapsingCompositionLayout.setFrameSize(previewFrame,
                Math.min(width, Math.round(previewSide * this.aspect)), Math.round(previewSide));
        applyOffset(lastOffset);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            appBarLayout = (AppBarLayout) parent;
            appBarLayout.addOnOffsetChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
            appBarLayout = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        lastOffset = verticalOffset;
        applyOffset(verticalOffset);
    }

    public void applyOffset(int offset) {
        if (previewFrame == null || previewSide <= 0f) {
            return;
        }
        float scale = Math.max(0f, previewSide + offset) / previewSide;
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // The laid-out width is preferred, so a width capped by setImage is centred correctly.
        float frameWidth = previewFrame.getLayoutParams() != null && previewFrame.getLayoutParams().width > 0
                ? previewFrame.getLayoutParams().width : previewSide * aspect;
        // Example: screen 1080, previewSide 900 and aspect 1.5 give a 1080-wide frame; at offset
        // -300 the scale is 600 / 900, about 0.667, so the frame is 720 wide and starts at x 180.
        CollapsingCompositionLayout.placeFrame(previewFrame, (width - frameWidth * scale) / 2f, -offset, scale);
    }
}
