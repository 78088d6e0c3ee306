/*
 * Forces the measured height to follow the width by mRatio (width divided by height) and otherwise
 * measures like its base view; the height is only overridden when mRatio is positive and the
 * parent gives the width a real size.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norvenia.photolab.controls.statedview.StatedView;

/**
 * Checkable frame whose height follows its width by an aspect ratio (width / height). A ratio of
 * 0 or less leaves the measured size alone.
 */
public class ProportionalFrameLayout extends StatedView {

    public float mRatio;

    public ProportionalFrameLayout(Context context) {
        super(context);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatio(float ratio) {
        // Skips the relayout when the ratio is unchanged.
        if (mRatio != ratio) {
            mRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width mode the spec's size carries no usable width, so no height can
        // be derived from it.
        if (mRatio > 0f && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // For example, a width of 900 and a ratio of 1.5 give a height of 600, which is then
            // forced with EXACTLY.
            int height = Math.round(width / mRatio);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
