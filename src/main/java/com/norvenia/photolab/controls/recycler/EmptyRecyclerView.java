/*
 * Keeps an optional empty view and the list itself in opposite visibility, driven by an observer
 * registered on the current adapter and re-checked whenever the adapter or the empty view is set.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view instead of itself while its adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {

    public View mEmptyView;

    /**
     * Recounts items after full changes, insertions and removals, the notifications that can
     * change the item count.
     */
    public final AdapterDataObserver mEmptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // The old adapter is unregistered first so its later changes no longer toggle this view.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mEmptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mEmptyObserver);
        }
        // Applies the state at once for the new adapter, including null.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    public void updateEmptyView() {
        if (mEmptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        // Without an adapter nothing is loaded yet, so the empty view stays hidden.
        boolean empty = adapter != null && adapter.getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        // The list is hidden while empty, so at most one of the two is visible.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
