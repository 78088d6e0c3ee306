/*
 * Adds a horizontal thumbnail strip to the inherited crop screen, drawn from the inherited models
 * list and currentIndex. A tap on a thumbnail goes through select, which moves currentIndex,
 * rebinds the old and new cells so the highlight moves, and then calls showCurrent. The strip is
 * built in onViewCreated after the superclass setup, so photosList is null before then.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The crop screen of a multi-photo template: the photos in a strip under the one being cropped;
 * a tap on a photo of the strip crops that one.
 */
public class CropNRotateMultiFragment extends CropNRotateFragment {

    /**
     * Null until onViewCreated has run, and select dereferences it, so select must not be called
     * before the view exists.
     */
    public RecyclerView photosList;

    /**
     * The layout must contain crop_photos_list, because onViewCreated looks that id up and uses it
     * without a null check.
     */
    @Override
    public int getLayoutId() {
        return R.layout.crop_n_rotate_multi_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The superclass goes first so its setup is finished before the strip is attached.
        super.onViewCreated(view, savedInstanceState);
        photosList = view.findViewById(R.id.crop_photos_list);
        photosList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        photosList.setAdapter(new PhotosAdapter());
    }

    public void select(int index) {
        // A tap on the photo already being cropped changes nothing, and neither does an index out
        // of range: with 3 photos, -1 and 3 both return at once.
        if (index == currentIndex || index < 0 || index >= models.size()) return;
        int old = currentIndex;
        currentIndex = index;
        // Both cells are rebound, so onBindViewHolder fades the old one to 0.6 alpha and unselects
        // it, and gives the new one full alpha and the selected state.
        photosList.getAdapter().notifyItemChanged(old);
        photosList.getAdapter().notifyItemChanged(index);
        showCurrent();
    }

    public class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.crop_n_rotate_multi_item, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(itemView) {
            };
            // The position is read from the holder at click time rather than captured at bind,
            // since a recycled holder can show another photo. A NO_POSITION click is dropped, and
            // so is a click once the fragment is reported dead.
            itemView.setOnClickListener(v -> {
                if (UtilsCommon.isDead(CropNRotateMultiFragment.this)) return;
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    select(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CropNRotateModel model = models.get(position);
            ImageView image = holder.itemView.findViewById(android.R.id.icon);
            // The cached copy of the photo is preferred and the source uri is used only when no
            // cache exists; a failed load shows the error placeholder.
            Glide.with(CropNRotateMultiFragment.this)
                    .load(model.uriPair.cache != null ? model.uriPair.cache : model.uriPair.source.uri)
                    .centerCrop()
                    .error(R.drawable.image_error_placeholder)
                    .into(image);
            // The rotation is set on the view, not baked into the bitmap, so the thumbnail follows
            // rotateDegrees without a reload.
            image.setRotation(model.cropNRotate.rotateDegrees);
            holder.itemView.setSelected(position == currentIndex);
            holder.itemView.setAlpha(position == currentIndex ? 1f : 0.6f);
        }

        @Override
        public int getItemCount() {
            // The strip has exactly as many cells as models, so indexes in select and in
            // onBindViewHolder line up with models.
            return models.size();
        }
    }
}
