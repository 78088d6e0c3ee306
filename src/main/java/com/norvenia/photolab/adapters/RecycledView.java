package com.norvenia.photolab.adapters;

import com.bumptech.glide.RequestManager;

/**
 * A view holder that holds an image request, cancelled when the holder is recycled.
 */
public interface RecycledView {
    void clearThumbnail(RequestManager requestManager);
}
