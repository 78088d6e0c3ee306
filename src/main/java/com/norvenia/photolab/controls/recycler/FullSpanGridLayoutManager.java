/*
 * Extends GridLayoutManager so that any position added to fullSpanPositions spans all columns
 * while every other position takes one column, and remembers its RecyclerView while attached.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Grid whose listed positions take a whole row.
 */
public class FullSpanGridLayoutManager extends GridLayoutManager {

    /**
     * Adapter positions; the span lookup reads the set on each call.
     */
    public final Set<Integer> fullSpanPositions = new HashSet<>();
    public RecyclerView mRecyclerView;

    public FullSpanGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span count is read on each call, so a later change of span count is
                // followed.
                return isFullSpan(position) ? getSpanCount() : 1;
            }
        });
    }

    public void addFullSpanPosition(int position) {
        fullSpanPositions.add(position);
        // The set may also have been cleared directly, so cached span indexes are always dropped.
        getSpanSizeLookup().invalidateSpanIndexCache();
    }

    public boolean isFullSpan(int position) {
        return fullSpanPositions.contains(position);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held only between attach and detach, and null otherwise.
        mRecyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        mRecyclerView = null;
    }
}
