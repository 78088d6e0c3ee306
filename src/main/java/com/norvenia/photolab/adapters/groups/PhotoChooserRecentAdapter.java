/*
 * Shows the recently used photos through RecentBaseAdapter, passing the saved state, click
 * listener and multi-choice listener straight through. This class only adds its log tag and its
 * holder creation.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Grid of the photos used recently, with multi-choice selection.
 */
public class PhotoChooserRecentAdapter extends RecentBaseAdapter {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserRecentAdapter.class);

    public PhotoChooserRecentAdapter(Context context, RequestManager requestManager, Bundle savedInstanceState,
                                     OnItemClickListener clickListener,
                                     MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        super(context, requestManager, savedInstanceState, clickListener, multiChoiceListener);
        // Set in the constructor because RecyclerView rejects a change to stable ids once the
        // adapter has observers.
        setHasStableIds(true);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public RecentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the base class's recent holder.
        return createRecentHolder(parent, viewType);
    }
}
