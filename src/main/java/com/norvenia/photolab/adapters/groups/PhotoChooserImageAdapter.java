/*
 * Shows gallery images as a grid, built from an array of MediaStore image ids. Each id becomes a
 * content URI under the external images collection. Arrays come in through applyDiff, which swaps
 * imageIds before dispatching the diff or reporting a full change, then runs pendingAction if it
 * is set. Each bind cancels the holder's earlier request and loads a bitmap at a priority chosen
 * for its position. The request listener adds the id to failedIds on failure and removes it on
 * success, and isValidPosition rejects ids in that list. The ids also serve as stable item ids.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.RecycledView;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PhotoChooserImageAdapter extends GroupAdapter implements DataLoading<long[]> {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserImageAdapter.class);

    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;
    /**
     * Built from the maxSize constructor argument; each bind asks it for that position's load
     * priority.
     */
    public final GlideUtils.PriorityRandomizer priorityRandomizer;

    public long[] imageIds;
    /**
     * Ids whose loads failed. Each failure adds an entry, and each success removes one occurrence.
     */
    public final ArrayList<Long> failedIds = new ArrayList<>();
    public final RequestManager requestManager;
    public final AsyncDiffSetter<long[]> diffSetter;
    public final GroupAdapterListUpdateCallback listUpdateCallback;
    public Runnable pendingAction;

    public PhotoChooserImageAdapter(Context context, RequestManager requestManager, final int maxSize, OnItemClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        this.clickListener = clickListener;
        this.priorityRandomizer = new GlideUtils.PriorityRandomizer(maxSize);
        this.diffSetter = new AsyncDiffSetter<>(this);
        this.listUpdateCallback = new GroupAdapterListUpdateCallback(this);

        setHasStableIds(true);
    }

    @Override
    public boolean hasPendingData() {
        // True once any id array has been applied, even an empty one.
        return imageIds != null;
    }

    @Override
    public void applyDiff(long[] items, DiffUtil.DiffResult diffResult) {
        int oldSize = getItemCount();
        // Replaced before dispatch so the counts the diff reports match getItemCount.
        imageIds = items;
        if (diffResult != null) {
            diffResult.dispatchUpdatesTo(listUpdateCallback);
        } else {
            super.notifyDataChanged(oldSize);
        }

        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    public String getLogTag() {
        return TAG;
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public boolean isValidPosition(int position) {
        // Example: with imageIds {11, 12} and 12 in failedIds, position 0 is valid, position 1 is
        // not, and position 2 is out of range.
        Long id = getItem(position);
        return id != null && !failedIds.contains(id);
    }

    public Long getItem(int position) {
        return position >= 0 && position < getItemCount() ? imageIds[position] : null;
    }

    @Override
    public int getItemCount() {
        return imageIds == null ? 0 : imageIds.length;
    }

    @Override
    public long getItemId(int position) {
        // The image id itself is the stable id. The position must be in range, because a null
        // result cannot be unboxed to long.
        return getItem(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ImageHolder ih = (ImageHolder) holder;
        requestManager.clear(ih.imageView);
        final long id = getItem(position);
        // Example: id 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // A gray placeholder shows while loading and the error drawable on failure. Bitmaps are
        // not cached on disk, and dontTransform leaves scaling to the ImageView.
        requestManager.asBitmap()
                .load(uri)
                .dontAnimate()
                .priority(this.priorityRandomizer.getPriority(position))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.image_error_placeholder)
                .dontTransform()
                .placeholder(R.color.gray_background)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // remove(id) boxes the long, so this removes the value itself, not an
                        // index.
                        failedIds.remove(id);
                        // Returning false lets Glide put the bitmap into the view as usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        failedIds.add(id);
                        // Returning false still lets Glide show the error drawable.
                        return false;
                    }
                })
                .into(ih.imageView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_image_item, parent, false);
        return new ImageHolder(view, clickListener);
    }

    /**
     * Through RecycledView, outside code can cancel this holder's thumbnail request.
     */
    public static class ImageHolder extends RecyclerView.ViewHolder implements RecycledView {
        public final ImageView imageView;

        public ImageHolder(View itemView, OnItemClickListener listener) {
            super(itemView);

            this.imageView = itemView.findViewById(android.R.id.icon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(ImageHolder.this, v);
                }
            });
        }

        @Override
        public void clearThumbnail(RequestManager requestManager) {
            requestManager.clear(imageView);
        }
    }
}
