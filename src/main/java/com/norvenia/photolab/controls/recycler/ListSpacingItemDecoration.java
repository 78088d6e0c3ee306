/*
 * Sets list item offsets: every item except the last gets spacing after it along the scroll axis,
 * the first gets the start inset and the last the end inset, and every item gets both cross-axis
 * insets. Orientation is read from a LinearLayoutManager; any other layout manager is treated as
 * vertical.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gaps between the items of a list, plus optional space before the first and after the last
 * item (left/top for the first, right/bottom for the last, by orientation).
 */
public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public final int spacing;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public ListSpacingItemDecoration(int spacing) {
        this(spacing, 0, 0, 0, 0);
    }

    public ListSpacingItemDecoration(int spacing, int left, int top, int right, int bottom) {
        this.spacing = spacing;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Uses the item count known at layout time; with a single item, first and last both hold,
        // so it gets both insets and no spacing.
        int count = state.getItemCount();
        boolean first = position == 0;
        boolean last = position == count - 1;
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        boolean horizontal = lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL;
        if (horizontal) {
            outRect.left = first ? left : 0;
            outRect.right = last ? right : spacing;
            outRect.top = top;
            outRect.bottom = bottom;
        } else {
            // Example: spacing 8, top 16, bottom 24 and three items give tops 16, 0, 0 and bottoms
            // 8, 8, 24.
            outRect.top = first ? top : 0;
            outRect.bottom = last ? bottom : spacing;
            outRect.left = left;
            outRect.right = right;
        }
    }
}
