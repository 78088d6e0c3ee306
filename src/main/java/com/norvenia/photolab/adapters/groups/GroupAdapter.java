package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.SelectableAdapter;

/**
 * One group of rows. It works alone as a RecyclerView adapter, or inside a
 * GroupRecyclerViewAdapter, which then forwards its notifications at combined positions.
 */
public abstract class GroupAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * The combined adapter this group is shown in, or null.
     */
    public GroupRecyclerViewAdapter groupViewAdapter;
    /**
     * Items of a checkable group show the combined adapter's selection.
     */
    public boolean checkable;

    public abstract String getLogTag();

    /**
     * True when the row at this position holds an item that can be used.
     */
    public abstract boolean isValidPosition(int position);

    /**
     * Section letter of a row, 0 when the group has none.
     */
    public char getSectionChar(int position) {
        return 0;
    }

    /**
     * Announces a replaced list: rows that exist in both the old and the new count change, the
     * rest are inserted or removed.
     */
    public void notifyDataChanged(int oldCount) {
        int newCount = getItemCount();
        int common = Math.min(oldCount, newCount);
        if (common > 0) {
            notifyItemRangeChanged(0, common);
        }
        if (newCount > oldCount) {
            notifyItemRangeInserted(oldCount, newCount - oldCount);
        } else if (newCount < oldCount) {
            notifyItemRangeRemoved(newCount, oldCount - newCount);
        }
    }

    /**
     * Rebinds every row without a change in count.
     */
    public void notifyGroupChanged() {
        int count = getItemCount();
        if (count > 0) {
            notifyItemRangeChanged(0, count);
        }
    }

    public void onItemRangeInserted(int position, int count) {
        notifyItemRangeInserted(position, count);
    }
}
