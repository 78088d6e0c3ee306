package com.norvenia.photolab.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter with a single selected position. Holders of the selected position are shown checked;
 * holders implementing CheckedItemHolder get setChecked, any other holder its selected state.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * While set, each bind refreshes the checked state of the bound holder.
     */
    public boolean selectionEnabled;
    public RecyclerView attachedRecyclerView;

    public static void setChecked(RecyclerView.ViewHolder holder, boolean checked) {
        if (holder instanceof GroupRecyclerViewAdapter.CheckedItemHolder) {
            ((GroupRecyclerViewAdapter.CheckedItemHolder) holder).setChecked(checked);
        } else if (holder != null) {
            holder.itemView.setSelected(checked);
        }
    }

    public void setSelectedPosition(int position) {
        // Choosing a position turns selection on, so later binds keep the checked state.
        selectionEnabled = true;
        if (position == selectedPosition) {
            return;
        }
        int oldPosition = selectedPosition;
        selectedPosition = position;
        updateCheckedState(oldPosition, false);
        updateCheckedState(position, true);
    }

    public void updateCheckedState(int position, boolean checked) {
        if (position == RecyclerView.NO_POSITION || position < 0 || position >= getItemCount()) {
            return;
        }
        RecyclerView.ViewHolder holder = attachedRecyclerView == null ? null
                : attachedRecyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            setChecked(holder, checked);
        } else {
            // Not laid out yet: the next bind applies the state.
            notifyItemChanged(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (attachedRecyclerView == recyclerView) {
            attachedRecyclerView = null;
        }
    }
}
