/*
 * Computes per-item offsets for a grid so that columns share the horizontal spacing evenly. As a
 * side effect, it sets each item's layout height to the computed column width times heightRatio,
 * unless the item spans the whole row. Span index and size come from GridLayoutManager's layout
 * params when present, otherwise from the adapter position. Full-span items get only vertical
 * offsets and keep their size.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing for a grid. Every column gets the same width, and cells are sized to width *
 * heightRatio. Rows of full-span items get vertical spacing only and keep their own size.
 */
public class FullSpanProportionalGridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Must be non-zero, since it divides the adapter position and every horizontal offset.
     */
    public final int spanCount;
    public final int horizontalSpacing;
    public final boolean includeHorizontalEdge;
    public final int verticalSpacing;
    public final boolean includeVerticalEdge;
    /**
     * Zero or negative leaves item heights untouched.
     */
    public final float heightRatio;

    public FullSpanProportionalGridSpacingItemDecoration(int spanCount, int horizontalSpacing, boolean includeHorizontalEdge,
                                                         int verticalSpacing, boolean includeVerticalEdge, float heightRatio) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.includeHorizontalEdge = includeHorizontalEdge;
        this.verticalSpacing = verticalSpacing;
        this.includeVerticalEdge = includeVerticalEdge;
        this.heightRatio = heightRatio;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Fallback for layout params that carry no span data: position 4 with 3 spans gives index
        // 1.
        int spanIndex = position % spanCount;
        int spanSize = 1;
        if (params instanceof GridLayoutManager.LayoutParams) {
            spanIndex = ((GridLayoutManager.LayoutParams) params).getSpanIndex();
            spanSize = ((GridLayoutManager.LayoutParams) params).getSpanSize();
        }

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // The span group index counts rows, so a full-span header at position 0 fills row 0 alone,
        // and position 1 is already in row 1.
        boolean firstRow = layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanGroupIndex(position, spanCount) == 0
                : position < spanCount;
        // With the edge, the first row gets spacing above and every row gets spacing below.
        // Without it, only rows after the first get spacing above, so no gap lies outside the
        // grid.
        if (includeVerticalEdge) {
            outRect.top = firstRow ? verticalSpacing : 0;
            outRect.bottom = verticalSpacing;
        } else {
            outRect.top = firstRow ? 0 : verticalSpacing;
        }

        if (spanSize >= spanCount) {
            // full-span rows keep their width and height
            return;
        }

        if (includeHorizontalEdge) {
            // Each column's left plus right is spacing*(spanCount+1)/spanCount, so all cells
            // shrink by the same amount: spacing 12 with 3 spans gives (12,4), (8,8), (4,12).
            outRect.left = horizontalSpacing - spanIndex * horizontalSpacing / spanCount;
            outRect.right = (spanIndex + 1) * horizontalSpacing / spanCount;
        } else {
            // Without edges each column takes spacing*(spanCount-1)/spanCount: spacing 12 with 3
            // spans gives (0,8), (4,4), (8,0).
            outRect.left = spanIndex * horizontalSpacing / spanCount;
            outRect.right = horizontalSpacing - (spanIndex + 1) * horizontalSpacing / spanCount;
        }

        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (width > 0 && heightRatio > 0f && params != null) {
            int edges = includeHorizontalEdge ? spanCount + 1 : spanCount - 1;
            // Example: inner width 1080, 3 spans and spacing 12 with edges gives (1080 - 4*12) / 3
            // = 344, and heightRatio 1.5 then makes the height 516.
            int cellWidth = (width - edges * horizontalSpacing) / spanCount;
            int height = Math.round(cellWidth * heightRatio);
            if (params.height != height) {
                params.height = height;
            }
        }
    }
}
