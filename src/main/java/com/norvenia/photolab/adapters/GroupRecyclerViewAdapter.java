/*
 * Lays several GroupAdapters end to end in one RecyclerView. The constructor links each group back
 * to this adapter and registers a GroupObserver on it, so a group's own notifications come out at
 * combined positions. Every lookup walks the groups in list order and adds up their current item
 * counts, so offsets always follow the groups' present sizes. Combined view types are handed out
 * lazily by getItemViewType and looked up again in onCreateViewHolder and the holder callbacks.
 * Selection from SelectableAdapter is drawn after each group's bind, only for groups marked
 * checkable.
 */
package com.norvenia.photolab.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several GroupAdapters one after another in a single RecyclerView. Positions, view types,
 * ids and change notifications of each group are mapped to and from the combined list.
 */
public class GroupRecyclerViewAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    public final String tag;
    /**
     * Copied from the constructor argument; the order here is the order of the groups in the
     * combined list.
     */
    public final List<GroupAdapter> groups;
    /**
     * Matched to groups by index: observers.get(i) is the observer registered on groups.get(i),
     * which release relies on.
     */
    public final List<GroupObserver> observers;
    /**
     * Combined view type is the index in this list, which holds the group and its own view type.
     */
    public final List<ViewTypeInfo> viewTypes = new ArrayList<>();

    public GroupRecyclerViewAdapter(String tag, List<? extends GroupAdapter> groups) {
        this.tag = tag;
        this.groups = new ArrayList<>(groups);
        this.observers = new ArrayList<>(groups.size());
        for (GroupAdapter group : this.groups) {
            // Lets a group, or a controller holding it, map its own positions through this
            // adapter.
            group.groupViewAdapter = this;
            GroupObserver observer = new GroupObserver(group);
            group.registerAdapterDataObserver(observer);
            observers.add(observer);
        }
    }

    /**
     * Unhooks every group from this adapter.
     */
    public void release() {
        // Walks by index so each group is unhooked from exactly the observer that was registered
        // on it.
        for (int i = 0; i < groups.size(); i++) {
            GroupAdapter group = groups.get(i);
            group.unregisterAdapterDataObserver(observers.get(i));
            // The link is cleared only while it still points here, so a group already handed to
            // another combined adapter keeps that link.
            if (group.groupViewAdapter == this) {
                group.groupViewAdapter = null;
            }
        }
        observers.clear();
    }

    /**
     * Sum of the item counts of the groups before this one, matched by identity. With groups of 3
     * and 5 items the second starts at 3; a group not in the list gives NO_POSITION.
     */
    public int getGroupOffset(GroupAdapter group) {
        int offset = 0;
        for (GroupAdapter g : groups) {
            if (g == group) {
                return offset;
            }
            offset += g.getItemCount();
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Maps a combined position to its group and the position inside it, or null when out of range.
     */
    public PositionInfo getPositionInfo(int position) {
        // Walks the groups, subtracting each one's count. With counts 3 and 5, position 4 lands in
        // the second group at local 1; position 8 or more gives null. An empty group is passed
        // over, since position < offset + 0 never holds.
        if (position < 0) {
            return null;
        }
        int offset = 0;
        for (GroupAdapter group : groups) {
            int count = group.getItemCount();
            if (position < offset + count) {
                return new PositionInfo(group, position - offset, position);
            }
            offset += count;
        }
        return null;
    }

    /**
     * Maps a position inside a group to the combined list, or null when the group is not here.
     */
    public PositionInfo getPositionInfo(GroupAdapter group, int localPosition) {
        // Unlike getGlobalPosition, the local position is not checked against the group's item
        // count here.
        int offset = getGroupOffset(group);
        if (offset == RecyclerView.NO_POSITION || localPosition < 0) {
            return null;
        }
        return new PositionInfo(group, localPosition, offset + localPosition);
    }

    /**
     * Combined position of an item of a group, or NO_POSITION when it is not shown.
     */
    public int getGlobalPosition(GroupAdapter group, int localPosition) {
        int offset = getGroupOffset(group);
        if (offset == RecyclerView.NO_POSITION || localPosition < 0 || localPosition >= group.getItemCount()) {
            return RecyclerView.NO_POSITION;
        }
        return offset + localPosition;
    }

    @Override
    public int getItemCount() {
        // Recomputed on every call from the groups' current counts; nothing is cached.
        int count = 0;
        for (GroupAdapter group : groups) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        PositionInfo info = getPositionInfo(position);
        if (info == null) {
            return RecyclerView.INVALID_TYPE;
        }
        // A combined type is the index of the (group, local type) pair. A new pair is appended on
        // first sight, so group A type 0 seen first becomes 0 and group B type 0 then becomes 1.
        // The list only grows.
        int localType = info.adapter.getItemViewType(info.localPosition);
        for (int i = 0; i < viewTypes.size(); i++) {
            ViewTypeInfo type = viewTypes.get(i);
            if (type.group == info.adapter && type.viewType == localType) {
                return i;
            }
        }
        viewTypes.add(new ViewTypeInfo(info.adapter, localType));
        return viewTypes.size() - 1;
    }

    @Override
    public long getItemId(int position) {
        PositionInfo info = getPositionInfo(position);
        if (info == null) {
            return RecyclerView.NO_ID;
        }
        // A group without stable ids falls back to the local position. For example, group index 1
        // with local id 7 gives (1 << 48) ^ 7 = 281474976710663.
        long id = info.adapter.hasStableIds() ? info.adapter.getItemId(info.localPosition) : RecyclerView.NO_ID;
        if (id == RecyclerView.NO_ID) {
            id = info.localPosition;
        }
        // The group index goes into the top bits, so equal ids of two groups stay apart.
        return ((long) groups.indexOf(info.adapter) << 48) ^ id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The index was handed out by getItemViewType, which RecyclerView calls for a position
        // before it creates a holder for that type.
        ViewTypeInfo type = viewTypes.get(viewType);
        return type.group.onCreateViewHolder(parent, type.viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PositionInfo info = getPositionInfo(position);
        if (info == null) {
            return;
        }
        // The group binds first; applySelection then runs last, so it has the final say on the
        // checked state.
        info.adapter.onBindViewHolder(holder, info.localPosition);
        applySelection(holder, info, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        PositionInfo info = getPositionInfo(position);
        if (info == null) {
            return;
        }
        info.adapter.onBindViewHolder(holder, info.localPosition, payloads);
        applySelection(holder, info, position);
    }

    public void applySelection(RecyclerView.ViewHolder holder, PositionInfo info, int position) {
        // selectedPosition is compared with the combined position, not the position inside the
        // group.
        if (selectionEnabled && info.adapter.checkable) {
            setChecked(holder, position == selectedPosition);
        }
    }

    public GroupAdapter getHolderGroup(RecyclerView.ViewHolder holder) {
        // The holder's view type is the combined index, so it leads back to its group;
        // INVALID_TYPE (-1) or an unknown index gives null.
        int viewType = holder.getItemViewType();
        return viewType >= 0 && viewType < viewTypes.size() ? viewTypes.get(viewType).group : null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        GroupAdapter group = getHolderGroup(holder);
        if (group != null) {
            group.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        GroupAdapter group = getHolderGroup(holder);
        // Without a known group the default RecyclerView answer is used.
        return group != null ? group.onFailedToRecycleView(holder) : super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        GroupAdapter group = getHolderGroup(holder);
        if (group != null) {
            group.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        GroupAdapter group = getHolderGroup(holder);
        if (group != null) {
            group.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Every group is told of the attach, in list order, after this adapter.
        for (GroupAdapter group : groups) {
            group.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (GroupAdapter group : groups) {
            group.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /**
     * Passes a group's own notifications on at combined positions.
     */
    public class GroupObserver extends RecyclerView.AdapterDataObserver {
        /**
         * The offset is recomputed on each notification from the current counts; a group that is
         * no longer in the list has its notifications dropped.
         */
        public final GroupAdapter group;

        public GroupObserver(GroupAdapter group) {
            this.group = group;
        }

        @Override
        public void onChanged() {
            // A full change in any one group refreshes the whole combined list.
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            int offset = getGroupOffset(group);
            if (offset == RecyclerView.NO_POSITION) return;
            notifyItemRangeChanged(offset + positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            int offset = getGroupOffset(group);
            if (offset == RecyclerView.NO_POSITION) return;
            notifyItemRangeChanged(offset + positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            int offset = getGroupOffset(group);
            if (offset == RecyclerView.NO_POSITION) return;
            notifyItemRangeInserted(offset + positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            int offset = getGroupOffset(group);
            if (offset == RecyclerView.NO_POSITION) return;
            notifyItemRangeRemoved(offset + positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            int offset = getGroupOffset(group);
            if (offset == RecyclerView.NO_POSITION) return;
            // Each item of the range is reported as its own move. At offset 3, moving 2 items from
            // 2 to 5 sends 5→8 and then 6→9.
            for (int i = 0; i < itemCount; i++) {
                notifyItemMoved(offset + fromPosition + i, offset + toPosition + i);
            }
        }
    }

    /**
     * One entry of viewTypes: the group that creates the holder and its own view type.
     */
    public static class ViewTypeInfo {
        public final GroupAdapter group;
        public final int viewType;

        public ViewTypeInfo(GroupAdapter group, int viewType) {
            this.group = group;
            this.viewType = viewType;
        }
    }

    /**
     * A row of the combined list: its group (adapter and group name the same object), the
     * position inside the group (positionInGroup and localPosition alike) and the combined
     * position.
     */
    public static class PositionInfo {
        public final GroupAdapter adapter;
        public final GroupAdapter group;
        public final int localPosition;
        public final int positionInGroup;
        public final int position;

        /**
         * Both name pairs are filled from the same two arguments.
         */
        public PositionInfo(GroupAdapter adapter, int localPosition, int position) {
            this.adapter = adapter;
            this.group = adapter;
            this.localPosition = localPosition;
            this.positionInGroup = localPosition;
            this.position = position;
        }
    }

    /**
     * A holder that shows the selected state of its item.
     */
    public interface CheckedItemHolder {
        void setChecked(boolean checked);
    }
}
