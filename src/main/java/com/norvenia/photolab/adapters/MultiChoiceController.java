package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.statedview.StatedView;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice mode of a list: a long click checks the first item and starts the mode, then clicks
 * toggle items until none is checked. Checked positions are positions inside the adapter.
 */
public class MultiChoiceController<VH extends MultiChoiceController.MultiChoiceViewHolder> {

    public final RecyclerView.Adapter adapter;
    public final OnMultiChoiceListener listener;
    public final List<Integer> checkedPositions = new ArrayList<>();

    public MultiChoiceController(RecyclerView.Adapter adapter, OnMultiChoiceListener listener, List<Integer> checkedPositions) {
        this.adapter = adapter;
        this.listener = listener;
        if (checkedPositions != null) {
            this.checkedPositions.addAll(checkedPositions);
        }
    }

    public boolean isActive() {
        return !checkedPositions.isEmpty();
    }

    /**
     * Routes the holder's clicks through the controller. With clickStartsSelection a plain click
     * also starts the mode; otherwise only a long click does.
     */
    public void attachHolder(final RecyclerView recyclerView, final VH holder, final boolean clickStartsSelection) {
        holder.clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getLocalPosition(holder);
                if (holder.isLocked()) {
                    if (listener != null) {
                        listener.onLockedItemClick();
                    }
                } else if (position != RecyclerView.NO_POSITION && holder.isCheckable()
                        && (isActive() || clickStartsSelection)) {
                    toggle(holder, position);
                } else {
                    holder.onClick(v);
                }
            }
        });
        holder.clickTarget.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (holder.onLongClick(v)) {
                    return true;
                }
                int position = getLocalPosition(holder);
                if (position == RecyclerView.NO_POSITION || holder.isLocked() || !holder.isCheckable()) {
                    return false;
                }
                toggle(holder, position);
                return true;
            }
        });
    }

    /**
     * The holder's position inside the adapter, mapped back from a combined list when the adapter
     * is a group in one.
     */
    public int getLocalPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        if (adapter instanceof GroupAdapter && ((GroupAdapter) adapter).groupViewAdapter != null) {
            GroupRecyclerViewAdapter.PositionInfo info = ((GroupAdapter) adapter).groupViewAdapter.getPositionInfo(position);
            return info == null || info.adapter != adapter ? RecyclerView.NO_POSITION : info.localPosition;
        }
        return position;
    }

    public int getGlobalPosition(int localPosition) {
        if (adapter instanceof GroupAdapter && ((GroupAdapter) adapter).groupViewAdapter != null) {
            return ((GroupAdapter) adapter).groupViewAdapter.getGlobalPosition((GroupAdapter) adapter, localPosition);
        }
        return localPosition;
    }

    public void toggle(VH holder, int position) {
        boolean wasActive = isActive();
        Integer boxed = position;
        boolean checked = !checkedPositions.contains(boxed);
        if (checked) {
            checkedPositions.add(boxed);
        } else {
            checkedPositions.remove(boxed);
        }
        if (holder.checkable != null) {
            holder.checkable.setChecked(checked);
        }
        if (listener == null) {
            return;
        }
        if (checked) {
            listener.onItemChecked();
        }
        if (!wasActive && isActive()) {
            listener.onSelectionStarted();
        }
        listener.onCheckedCountChanged(checkedPositions.size());
        if (wasActive && !isActive()) {
            listener.onSelectionFinished();
        }
    }

    /**
     * Unchecks every item and ends the mode.
     */
    public void clearSelection(RecyclerView recyclerView) {
        if (!isActive()) {
            return;
        }
        List<Integer> positions = new ArrayList<>(checkedPositions);
        checkedPositions.clear();
        for (Integer position : positions) {
            int global = getGlobalPosition(position);
            RecyclerView.ViewHolder holder = recyclerView == null || global == RecyclerView.NO_POSITION ? null
                    : recyclerView.findViewHolderForAdapterPosition(global);
            if (holder instanceof MultiChoiceViewHolder && ((MultiChoiceViewHolder) holder).checkable != null) {
                ((MultiChoiceViewHolder) holder).checkable.setChecked(false);
            } else if (position >= 0 && position < adapter.getItemCount()) {
                adapter.notifyItemChanged(position);
            }
        }
        if (listener != null) {
            listener.onSelectionCleared();
            listener.onCheckedCountChanged(0);
            listener.onSelectionFinished();
        }
    }

    public interface OnMultiChoiceListener {
        void onSelectionStarted();

        void onSelectionFinished();

        void onCheckedCountChanged(int count);

        default void onItemChecked() {
        }

        default void onSelectionCleared() {
        }

        /**
         * A click on an item that can't be checked now.
         */
        default void onLockedItemClick() {
        }
    }

    /**
     * Holder of a multi-choice list: clickTarget takes the clicks, checkable shows the checked
     * state. Clicks outside the mode reach onClick and onLongClick.
     */
    public abstract static class MultiChoiceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public final View clickTarget;
        public final StatedView checkable;

        public MultiChoiceViewHolder(View itemView, View clickTarget, StatedView checkable) {
            super(itemView);
            this.clickTarget = clickTarget;
            this.checkable = checkable;
        }

        /**
         * A locked item can't be checked; a click on it is reported as onLockedItemClick.
         */
        public boolean isLocked() {
            return false;
        }

        /**
         * False for a row without an item to check.
         */
        public boolean isCheckable() {
            return true;
        }
    }
}
