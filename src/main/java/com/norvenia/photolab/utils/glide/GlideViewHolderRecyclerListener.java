/*
 * When RecyclerView recycles a holder, the whole item view tree is walked depth-first and the
 * Glide request of every ImageView found is cleared. The row is then reused without its old load
 * still running.
 */
package com.norvenia.photolab.utils.glide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

/**
 * Cancels the image loads of a recycled view holder and frees their bitmaps.
 */
public class GlideViewHolderRecyclerListener implements RecyclerView.RecyclerListener {

    public final RequestManager requestManager;

    public GlideViewHolderRecyclerListener(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        clearImages(holder.itemView);
    }

    /**
     * Only ViewGroups are descended into, so an ImageView's own children are never visited. Views
     * that are neither an ImageView nor a ViewGroup are skipped.
     */
    private void clearImages(View view) {
        if (view instanceof ImageView) {
            requestManager.clear(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearImages(group.getChildAt(i));
            }
        }
    }
}
