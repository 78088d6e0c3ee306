/*
 * Shows the photo slots of a multi-photo template in a RecyclerView. The constructor pads the
 * given photos with null up to the slot count and restores checked positions into a
 * MultiChoiceController. Each holder hands its clicks to that controller: a tap on a chosen photo
 * checks it, a tap on a locked photo is reported as locked, and a tap on an empty slot does
 * nothing. The ItemTouchHelper callback swaps slots while a drag is under way and, when the drag
 * ends, rebinds every row and tells both listeners once.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The slots of a multi-photo template: one per photo the template takes, empty slots hold null.
 * Chosen photos can be checked (multi-choice) and reordered by dragging.
 */
public class PhotoChooserMultiSelectAdapter extends RecyclerView.Adapter<PhotoChooserMultiSelectAdapter.SlotHolder> {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserMultiSelectAdapter.class);
    /**
     * Bundle key under which the checked positions are read back at construction.
     */
    public static final String EXTRA_CHECKED_POSITIONS = TAG + "_checked_positions";

    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final TemplateModel template;
    /**
     * The larger of the template's photo count and the number of photos given. A template of 4
     * with 2 photos gives 4 slots, 2 of them null; with no template the photo count alone is used.
     */
    public final int maxCount;
    /**
     * maxCount slots; null is an empty slot.
     */
    public final ArrayList<CropNRotateModel> items;
    /**
     * Counted once in the constructor as the number of non-null slots.
     */
    public int selectedCount;
    public final MultiChoiceController<SlotHolder> multiChoiceController;
    public final OnListInternalChangeListener internalChangeListener;
    public DragNDropListener dragNDropListener;
    /**
     * Set only while attached; used as the fallback RecyclerView when a holder's parent is not
     * one.
     */
    public RecyclerView recyclerView;

    /**
     * Drags go in all four directions; the 0 turns swiping off.
     */
    public final ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        // The first and latest positions of the current drag, or NO_POSITION between drags.
        private int dragFrom = RecyclerView.NO_POSITION;
        private int dragTo = RecyclerView.NO_POSITION;

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only chosen, unlocked photos can be dragged.
            CropNRotateModel item = getItem(viewHolder.getAdapterPosition());
            // getItem returns null for an empty slot and for NO_POSITION, and both get no drag
            // directions.
            return item == null || item.isLockedOrResult() || item.isFixed() ? 0 : super.getDragDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            int fromPosition = from.getAdapterPosition();
            int toPosition = to.getAdapterPosition();
            if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
                return false;
            }
            CropNRotateModel target = getItem(toPosition);
            // A photo can be dropped onto an empty slot or an ordinary photo, but not onto a
            // locked, result or fixed one.
            if (target != null && (target.isLockedOrResult() || target.isFixed())) {
                return false;
            }
            // The listener is asked only on the first move of a drag.
            if (dragFrom == RecyclerView.NO_POSITION) {
                // A listener answering true refuses the drag.
                if (dragNDropListener != null && dragNDropListener.onItemMoveStarted(fromPosition, toPosition)) {
                    return false;
                }
                dragFrom = fromPosition;
            }
            dragTo = toPosition;
            // Each onMove swaps just the two slots. Dragging slot 0 to 2 passes through 0→1 and
            // then 1→2, leaving dragFrom 0 and dragTo 2.
            Collections.swap(items, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // A drag that ended where it began, such as 0→1→0, reports nothing.
            if (dragFrom != RecyclerView.NO_POSITION && dragFrom != dragTo) {
                int from = dragFrom;
                int to = dragTo;
                // The fields are reset before the listeners run, so the next drag starts clean.
                dragFrom = dragTo = RecyclerView.NO_POSITION;
                // Checked states follow positions, so the moved rows are rebound.
                notifyDataSetChanged();
                if (internalChangeListener != null) {
                    internalChangeListener.onListChanged();
                }
                if (dragNDropListener != null) {
                    dragNDropListener.onItemMoved(from, to);
                }
            } else {
                dragFrom = dragTo = RecyclerView.NO_POSITION;
            }
        }
    };

    public PhotoChooserMultiSelectAdapter(Context context, RequestManager requestManager, TemplateModel template,
                                          ArrayList<CropNRotateModel> images, Bundle savedInstanceState,
                                          MultiChoiceController.OnMultiChoiceListener multiChoiceListener,
                                          OnListInternalChangeListener internalChangeListener) {
        this.inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        this.template = template;
        this.internalChangeListener = internalChangeListener;
        int count = images == null ? 0 : images.size();
        // Never fewer slots than photos, so no given photo is dropped.
        this.maxCount = Math.max(template == null ? 0 : template.maxPhotos, count);
        this.items = new ArrayList<>(maxCount);
        if (images != null) {
            items.addAll(images);
        }
        while (items.size() < maxCount) {
            items.add(null);
        }
        for (CropNRotateModel item : items) {
            if (item != null) {
                selectedCount++;
            }
        }
        // Absent on a first start, in which case the controller starts with nothing checked.
        ArrayList<Integer> checked = savedInstanceState == null ? null
                : savedInstanceState.getIntegerArrayList(EXTRA_CHECKED_POSITIONS);
        this.multiChoiceController = new MultiChoiceController<>(this, multiChoiceListener, checked);
    }

    public CropNRotateModel getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * The chosen photos in slot order.
     */
    public ArrayList<CropNRotateModel> getImages() {
        // selectedCount sets only the initial capacity; the list is rebuilt from the slots each
        // time.
        ArrayList<CropNRotateModel> images = new ArrayList<>(selectedCount);
        for (CropNRotateModel item : items) {
            if (item != null) {
                images.add(item);
            }
        }
        return images;
    }

    /**
     * The first empty slot, where the next photo goes; the last slot when all are filled.
     */
    public int getScrollPosition() {
        // Slots [a, null, b] give 1; three filled slots give 2; no slots at all give -1.
        int index = items.indexOf(null);
        return index >= 0 ? index : items.size() - 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public SlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SlotHolder holder = new SlotHolder(inflater.inflate(R.layout.photo_chooser_multi_select_item, parent, false));
        // A tap on a chosen photo checks it at once; long press is not needed here.
        multiChoiceController.attachHolder(parent instanceof RecyclerView ? (RecyclerView) parent : recyclerView, holder, true);
        return holder;
    }

    @Override
    public void onBindViewHolder(SlotHolder holder, int position) {
        // Clears any earlier load first, so a recycled holder does not show a photo from another
        // slot.
        requestManager.clear(holder.image);
        CropNRotateModel item = getItem(position);
        holder.item = item;
        // An empty URI or the result stub leaves the slot blank instead of loading an image.
        if (item != null && !UtilsCommon.isEmptyUri(item.uriPair.source.uri)
                && !CropNRotateModel.RESULT_STUB_URI.equals(item.uriPair.source.uri)) {
            requestManager.load(item.uriPair.source.uri)
                    .centerCrop()
                    .error(R.drawable.image_error_placeholder)
                    .into(holder.image);
        } else {
            holder.image.setImageDrawable(null);
        }
        // Checked state is read by position, which is why a finished drag rebinds every row.
        holder.checkable.setChecked(multiChoiceController.checkedPositions.contains(position));
    }

    public class SlotHolder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {
        public final ImageView image;
        public CropNRotateModel item;

        public SlotHolder(View itemView) {
            // The whole row is both the click target and the checked view, so the layout root must
            // be a StatedView.
            super(itemView, itemView, (StatedView) itemView);
            image = itemView.findViewById(android.R.id.icon);
        }

        @Override
        public boolean isLocked() {
            // Locked slots route clicks to the listener's onLockedItemClick and can't be checked.
            return item != null && (item.isLockedOrResult() || item.isFixed());
        }

        @Override
        public boolean isCheckable() {
            // An empty slot can't be checked, so its clicks fall through to onClick.
            return item != null;
        }

        @Override
        public void clearThumbnail(RequestManager requestManager) {
            requestManager.clear(image);
        }

        @Override
        public void onClick(View view) {
            // Reached only for an empty slot, which has nothing to check or open.
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false lets the controller check the photo on a long click.
            return false;
        }
    }

    /**
     * Told when the adapter changed its list by itself, for example after a drag.
     */
    public interface OnListInternalChangeListener {
        default void onListChanged() {
        }
    }
}
