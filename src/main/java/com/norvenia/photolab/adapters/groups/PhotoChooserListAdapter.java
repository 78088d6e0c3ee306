/*
 * Photo-chooser adapter for ImageUriPair entries that keeps no backing list of its own.
 * getItemCount and getImagePair pass a null list to the shared helpers, giving 0 and null when
 * those helpers treat null as empty or as having no valid index. Its holder type exposes an
 * ImageView whose Glide request clearThumbnail cancels.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.adapters.RecycledView;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collection;
import java.util.List;

public class PhotoChooserListAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserListAdapter.class);

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public boolean isValidPosition(int position) {
        getImagePair(position);
        throw null;
    }

    public ImageUriPair getImagePair(int position) {
        if (Utils.isValidIndex((List) null, position)) {
            throw null;
        }
        return null;
    }

    /**
     * Opens the pair at the position. This list keeps no pairs (getImagePair gives null for every
     * position), so a click on it has nothing to open.
     */
    public void openItem(int position) {
        if (getImagePair(position) == null) {
            return;
        }
        // Reached only when getImagePair returns a pair.
        throw new IllegalStateException("No opener for position " + position);
    }

    @Override
    public int getItemCount() {
        // Gives 0 whenever UtilsCommon.isEmpty reports the null collection as empty.
        if (!UtilsCommon.isEmpty((Collection) null)) {
            throw null;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ImageView imageView = ((ImageHolder) holder).imageView;
        throw null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw null;
    }

    /**
     * imageView is a plain field for the caller to assign; clearThumbnail cancels whatever Glide
     * request targets it.
     */
    public static class ImageHolder extends RecyclerView.ViewHolder implements RecycledView {
        public ImageView imageView;

        @Override
        public void clearThumbnail(RequestManager requestManager) {
            requestManager.clear(imageView);
        }

        protected ImageHolder() {
            super(null);
        }
    }
}
