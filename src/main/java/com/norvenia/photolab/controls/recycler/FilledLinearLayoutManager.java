package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Horizontal list whose items are widened to share the whole width when they are too few to fill
 * it; longer lists scroll as usual.
 */
public class FilledLinearLayoutManager extends LinearLayoutManager {

    public FilledLinearLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        super.measureChildWithMargins(child, widthUsed, heightUsed);
        int count = getItemCount();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (count <= 0 || width <= 0) {
            return;
        }
        int share = width / count;
        if (getDecoratedMeasuredWidth(child) < share) {
            int decorations = getDecoratedMeasuredWidth(child) - child.getMeasuredWidth();
            child.measure(View.MeasureSpec.makeMeasureSpec(share - decorations, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        }
    }
}
