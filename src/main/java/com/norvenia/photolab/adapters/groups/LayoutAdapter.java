/*
 * Shows one fixed row inflated from a layout resource, as a group with either one row or none.
 * setVisible flips the enabled flag and reports the change through notifyDataChanged as a single
 * insertion or removal, so the list animates the row in or out. Subclasses can supply their own
 * holder through createLayoutHolder or fill the row in the typed onBindViewHolder. Clicks reach
 * the listener only when one was given.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A single row inflated from a layout, shown while enabled. A click on it goes to the listener.
 */
public class LayoutAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(LayoutAdapter.class);

    public final LayoutInflater inflater;
    public final int layoutId;
    public final OnItemClickListener clickListener;
    /**
     * Starts visible. getItemCount returns 1 while this is true and 0 while it is false.
     */
    public boolean enabled = true;

    public LayoutAdapter(Context context, int layoutId, OnItemClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.clickListener = clickListener;
    }

    public void setVisible(boolean visible) {
        if (enabled != visible) {
            // The old count is read before the flag changes so notifyDataChanged can compare the
            // two. For example, hiding a shown row turns 1 into 0 and gives a removal at position
            // 0.
            int oldCount = getItemCount();
            enabled = visible;
            notifyDataChanged(oldCount);
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isValidPosition(int position) {
        return enabled && position == 0;
    }

    @Override
    public int getItemCount() {
        return enabled ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLayoutHolder(parent, viewType);
    }

    /**
     * Hook for subclasses that need a holder of their own type. onBindViewHolder casts to
     * LayoutAdapterHolder, so any holder made here must extend it.
     */
    public LayoutAdapterHolder createLayoutHolder(ViewGroup parent, int viewType) {
        return new LayoutAdapterHolder(inflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((LayoutAdapterHolder) holder, position);
    }

    public void onBindViewHolder(LayoutAdapterHolder holder, int position) {
        // The row is static: the layout shows as inflated.
    }

    public class LayoutAdapterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LayoutAdapterHolder(View itemView) {
            super(itemView);
            // Without a listener the view gets no click handler, so it is not made clickable.
            if (clickListener != null) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(this, view);
            }
        }
    }
}
