/*
 * Backs a grid of recent photos with multi-choice selection. New lists arrive in applyDiff, which
 * swaps the list, then either dispatches the DiffResult through a group-aware update callback or
 * reports a whole change, and finally runs afterUpdate. Binding loads each thumbnail through
 * GlideUtils from cache, source and remote uris, and the image-load listener updates
 * pendingSourceUris, which isValidPosition checks. Checked positions live in the
 * MultiChoiceController and can be restored from a saved Bundle under multiChoiceStateKey.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.RecycledView;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class RecentBaseAdapter extends GroupAdapter
        implements DataLoading {

    public static final String logTag = UtilsCommon.getTag(RecentBaseAdapter.class);
    /**
     * Bundle key for the list of checked positions, built from the lower-cased log tag plus a
     * fixed suffix.
     */
    public static final String multiChoiceStateKey = logTag.toLowerCase(Locale.US) + "_multi_choice_list";

    public final Context context;
    public final LayoutInflater inflater;
    public final Drawable placeholder;
    public final RequestManager requestManager;
    public final OnItemClickListener clickListener;
    /**
     * Set on attach and cleared on detach; createRecentHolder attaches new holders to the
     * multi-choice controller only while this is set.
     */
    public RecyclerView recyclerView;
    public final MultiChoiceController<RecentHolder> multiChoiceController;
    public final AsyncDiffSetter<List<RecentData>> diffSetter;
    public final GroupAdapterListUpdateCallback updateCallback;
    /**
     * Optional hook run at the end of every applyDiff, after notifications are sent.
     */
    public Runnable afterUpdate;
    /**
     * Null until the first applyDiff; null counts as zero items.
     */
    public List<RecentData> items;
    /**
     * Holds sourceUri strings; a position whose item's sourceUri is here fails isValidPosition.
     */
    public final HashSet<String> pendingSourceUris = new HashSet<>();

    // Tracks source uris whose images are still loading
    public final GlideUtils.OnRecyclerItemImageLoadListener imageLoadListener =
            new GlideUtils.OnRecyclerItemImageLoadListener() {
                @Override
                public void onImageReady(Uri originalUri) {
                    // Skipped once the context is destroyed or for an empty uri; otherwise the
                    // source uri is added, and from then on isValidPosition rejects the position
                    // holding it.
                    if (UtilsCommon.isDestroyed(RecentBaseAdapter.this.context) || UtilsCommon.isEmpty(originalUri)) return;
                    String sourceUri = originalUri.toString();
                    pendingSourceUris.add(sourceUri);
                }

                @Override
                public void onImageChanged(Uri originalUri, Uri newUri) {
                    if (UtilsCommon.isEmpty(originalUri)) return;
                    String sourceUri = originalUri.toString();
                    // Removing the uri makes its position valid again; unlike onImageReady this
                    // runs even after the context is destroyed.
                    pendingSourceUris.remove(sourceUri);
                }
            };

    public RecentBaseAdapter(
            Context context,
            RequestManager manager,
            Bundle savedInstanceState,
            OnItemClickListener clickListener,
            MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.placeholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
        this.clickListener = clickListener;
        // A missing Bundle or key gives null, and an empty restored list is also passed on as
        // null, so the controller receives either a non-empty list or null.
        final ArrayList<Integer> checkedPositions = savedInstanceState == null ? null :
                savedInstanceState.getIntegerArrayList(multiChoiceStateKey);

        this.multiChoiceController = new MultiChoiceController<RecentHolder>(this, multiChoiceListener,
                checkedPositions != null && checkedPositions.size() > 0 ? checkedPositions : null);
        this.requestManager = manager;

        this.diffSetter = new AsyncDiffSetter<>(this);
        this.updateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public void applyDiff(Object data, DiffUtil.DiffResult diffResult) {
        // Unchecked cast: data must be a List<RecentData>, or later reads of items fail.
        List<RecentData> newData = (List<RecentData>) data;

        // Read before items is replaced, since getItemCount follows the list; for example 10 old
        // items replaced by 12 with no diff give notifyDataChanged(10).
        int previousSize = getItemCount();
        items = newData;

        // A DiffResult yields per-range notifications through updateCallback; null means no diff
        // was computed, so a whole-range change is reported.
        if (diffResult != null) {
            diffResult.dispatchUpdatesTo(updateCallback);
        }
        else {
            notifyDataChanged(previousSize);
        }

        if (afterUpdate != null) {
            afterUpdate.run();
        }
    }

    @Override
    public String getLogTag() {
        return logTag;
    }

    @Override
    public boolean isValidPosition(int position) {
        // A position is valid only when it is in range and its item's sourceUri is not pending.
        return position >= 0
                && position < getItemCount()
                && !pendingSourceUris.contains(items.get(position).sourceUri);
    }

    public RecentData getItem(int position) {
        // Unlike isValidPosition, this ignores pendingSourceUris.
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        RecentData item = getItem(position);
        // An item with no sourceUri, or no item, gets NO_ID; otherwise the id is Utils.longHash of
        // the sourceUri.
        return item == null || TextUtils.isEmpty(item.sourceUri) ? RecyclerView.NO_ID : Utils.longHash(item.sourceUri);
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecentHolder(parent, viewType);
    }

    public RecentHolder createRecentHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.new_photo_chooser_recent_item, parent, false);
        final RecentHolder holder = new RecentHolder(view, clickListener);
        // A holder created before the adapter is attached is not attached to the multi-choice
        // controller.
        if (recyclerView != null) {
            multiChoiceController.attachHolder(recyclerView, holder, false);
        }
        return holder;
    }

    @Override
    public boolean hasPendingData() {
        // True once any list has been applied, even an empty one.
        return items != null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((RecentHolder) holder, position);
    }

    public void onBindViewHolder(RecentHolder holder, int position) {
        requestManager.clear(holder.thumbnail);
        // Holders are reused, so a view left hidden or pressed by an earlier use is reset before
        // binding.
        if (holder.itemView.getVisibility() != View.VISIBLE) {
            holder.itemView.setVisibility(View.VISIBLE);
        }
        if (holder.itemView.isPressed()) {
            holder.itemView.setPressed(false);
        }

        // item is used below without a null check, so the position must be in range and sourceUri
        // must be non-null for Uri.parse.
        final RecentData item = getItem(position);

        Uri cacheUri = Utils.toUri(item.cacheFile);
        Uri remoteUri = Utils.toUri(item.remoteUri);
        Uri sourceUri = Uri.parse(item.sourceUri);

        // imageLoadListener is handed to the load so its callbacks can add or remove this item's
        // source uri in pendingSourceUris.
        GlideUtils.loadImage(requestManager, cacheUri, sourceUri,
                remoteUri,
                holder.thumbnail, placeholder,
                imageLoadListener, sourceUri, null);

        // Checked state is taken from the controller's positions, so it follows the position, not
        // the item.
        boolean checked = multiChoiceController.checkedPositions.contains(position);

        // checkable may be null, in which case no checked state is shown.
        if (holder.checkable != null) {
            holder.checkable.setChecked(checked);
        }
    }

    @Override
    public char getSectionChar(int position) {
        // Throws for every position, so this adapter must not be placed where section characters
        // are asked for.
        throw new UnsupportedOperationException();
    }

    public static class RecentHolder extends MultiChoiceController.MultiChoiceViewHolder
            implements RecycledView {

        public final OnItemClickListener clickListener;
        public ImageView thumbnail;

        public RecentHolder(View itemView, OnItemClickListener clickListener) {
            // The inflated root view must be a StatedView, or this cast throws.
            super(itemView, itemView, (StatedView) itemView);
            thumbnail = (ImageView) itemView.findViewById(android.R.id.icon);
            this.clickListener = clickListener;
        }

        @Override
        public void clearThumbnail(RequestManager requestManager) {
            requestManager.clear(thumbnail);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves a long press unconsumed by this holder.
            return false;
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null)
                clickListener.onItemClick(this, view);
        }
    }
}
