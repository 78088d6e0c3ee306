/*
 * Forwards DiffUtil list updates from a GroupAdapter either to its enclosing
 * GroupRecyclerViewAdapter or to the group adapter itself. When an outer adapter exists, each
 * local position is mapped through getPositionInfo to a position in that adapter. If a position
 * cannot be mapped, the outer adapter falls back to a full notifyDataSetChanged. Without an outer
 * adapter, the group adapter is notified directly with the unchanged positions.
 */
package com.norvenia.photolab.diffutil;

import androidx.recyclerview.widget.ListUpdateCallback;

import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;

public class GroupAdapterListUpdateCallback implements ListUpdateCallback {

    public final GroupAdapter adapter;

    public GroupAdapterListUpdateCallback(GroupAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        GroupRecyclerViewAdapter gAdapter = adapter.groupViewAdapter;
        if (gAdapter != null){
            // Both ends must map. A move whose source or target has no outer position cannot be
            // expressed as one move, so the whole list is refreshed instead.
            GroupRecyclerViewAdapter.PositionInfo from = gAdapter.getPositionInfo(adapter, fromPosition);
            GroupRecyclerViewAdapter.PositionInfo to = adapter.groupViewAdapter
                    .getPositionInfo(adapter, toPosition);
            if (from != null && to != null){
                gAdapter.notifyItemMoved(from.position, to.position);
            } else {
                gAdapter.notifyDataSetChanged();
            }
        } else {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onRemoved(int position, int count) {
        GroupRecyclerViewAdapter gAdapter = adapter.groupViewAdapter;
        if (gAdapter != null){
            GroupRecyclerViewAdapter.PositionInfo pos = gAdapter.getPositionInfo(adapter, position);
            if (pos != null){
                // Only the first position is mapped and count is kept, so the range is treated as
                // contiguous in the outer adapter as well.
                gAdapter.notifyItemRangeRemoved(pos.position, count);
            } else {
                gAdapter.notifyDataSetChanged();
            }
        } else {
            adapter.notifyItemRangeRemoved(position, count);
        }
    }

    @Override
    public void onInserted(int position, int count) {
        // Insertions skip the mapping here and go straight to the group adapter's own
        // onItemRangeInserted.
        adapter.onItemRangeInserted(position, count);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        GroupRecyclerViewAdapter gAdapter = adapter.groupViewAdapter;
        if (gAdapter != null){
            GroupRecyclerViewAdapter.PositionInfo pos = gAdapter.getPositionInfo(adapter, position);
            if (pos != null){
                gAdapter.notifyItemRangeChanged(pos.position, count, payload);
            } else {
                gAdapter.notifyDataSetChanged();
            }
        } else {
            adapter.notifyItemRangeChanged(position, count, payload);
        }
    }
}
