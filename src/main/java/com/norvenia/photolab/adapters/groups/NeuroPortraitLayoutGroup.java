/*
 * Shows neuro portrait layouts as square previews, with one entry highlighted as selected and a
 * lock badge on some others. setItems swaps in the list and passes the previous count to
 * notifyDataChanged. Each bind reads selectedId and checkedIds, so changes to either show only
 * when rows are rebound. Binding cancels any earlier Glide request on the recycled view. It then
 * loads the preview as a still bitmap, or as an animated GifDrawable when the URL's extension is a
 * GIF. Clicks go straight to the listener given at construction, along with the holder and the
 * clicked view.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashSet;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class NeuroPortraitLayoutGroup extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(NeuroPortraitLayoutGroup.class);

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final int thumbSize;
    public OnItemClickListener clickListener;

    /**
     * Ids in this set get the lock badge unless they are selected. A set makes repeated adds of
     * the same id harmless.
     */
    public HashSet<Integer> checkedIds = new HashSet<>();
    public List<NeuroLayout> items;
    /**
     * Id of the highlighted item. -1 matches nothing unless an item really has that id.
     */
    public int selectedId = -1;

    public NeuroPortraitLayoutGroup(Context context, RequestManager requestManager, OnItemClickListener clickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        // Square pixel size that still previews are decoded to through override().
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.clickListener = clickListener;

        // Stable ids come from NeuroLayout.id in getItemId, so ids should be unique within the
        // list.
        setHasStableIds(true);
    }

    public void setItems(List<NeuroLayout> items) {
        // The count is read before the swap so that notifyDataChanged receives the size the view
        // last knew.
        int oldSize = getItemCount();
        this.items = items;
        super.notifyDataChanged(oldSize);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public NeuroLayout getItem(int position) {
        // Gives null for out-of-range positions and when no list has been set.
        return isValidPosition(position) && this.items != null
                ? this.items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(items) ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        final NeuroLayout item = getItem(position);
        // Positions without an item report NO_ID.
        return item == null ? RecyclerView.NO_ID : item.id;
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemHolder ih = (ItemHolder) holder;
        // Positions outside the list leave the holder's views exactly as they were.
        if (isValidPosition(position)) {
            NeuroLayout item = items.get(position);
            Utils.setTransitionName(ih.imageView, item.id);

            // Example: with selectedId 5 and checkedIds {7}, item 5 gets the checked frame and no
            // lock, item 7 shows the lock, and item 9 shows neither.
            boolean loaded = checkedIds.contains(item.id);
            boolean selected = selectedId == item.id;
            // The pro badge is hidden for every item.
            ih.proIcon.setVisibility(View.GONE);
            ih.frameLayout.setChecked(selected);
            ih.frameLayout.setRatio(1f);
            ih.lockIcon.setVisibility(selected || !loaded ? View.GONE : View.VISIBLE);

            String url = item.previewUrl;
            Uri uri = Utils.parseUri(url);
            // Only the URL's file extension picks the branch. A GIF served from a URL with no
            // extension goes down the bitmap path.
            final boolean gif = ShareHelper.isGif(MimeTypeMap.getFileExtensionFromUrl(url));
            // Clearing first stops a load started for this recycled holder's earlier item from
            // landing in this row.
            requestManager.clear(ih.imageView);
            if (!gif) {
                // The context-based signature is part of the cache key. DATA keeps the source
                // bytes on disk, and override decodes to thumbSize square.
                GlideUtils.load(requestManager, uri)
                        .signature(UtilsCommon.getGlideSignature(context))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerCrop()
                        .error(R.drawable.image_error_placeholder)
                        .override(thumbSize)
                        .into(ih.imageView);
            } else {
                // GIF previews are loaded as animated drawables
                requestManager.as(GifDrawable.class)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.image_error_placeholder)
                        .into(new ImageViewTarget<GifDrawable>(ih.imageView) {
                            @Override
                            protected void setResource(GifDrawable resource) {
                                // A result that arrives after the context is destroyed is dropped.
                                // Because the drawable is set by hand here, the animation has to
                                // be started explicitly.
                                if (!UtilsCommon.isDestroyed(context)) {
                                    view.setImageDrawable(resource);
                                    com.norvenia.photolab.utils.glide.GlideUtils.startAnimatable(view);
                                }
                            }
                        });

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.neuro_portrait_layout_item, parent, false);
        return new ItemHolder(v, clickListener);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        public final ProportionalFrameLayout frameLayout;
        public final ImageView imageView;
        public final ProgressBar progressBar;
        public final View lockIcon;
        public final View proIcon;

        public ItemHolder(View itemView, OnItemClickListener listener) {
            super(itemView);

            final Context context = itemView.getContext();

            // The inflated root must be a ProportionalFrameLayout, or this cast throws.
            frameLayout = (ProportionalFrameLayout) itemView;
            imageView = itemView.findViewById(android.R.id.icon);
            progressBar = itemView.findViewById(android.R.id.progress);

            // Tints the indeterminate spinner with result_processing_progress, but only when the
            // bar has a drawable.
            Drawable drawable = progressBar.getIndeterminateDrawable();
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
            }

            lockIcon = itemView.findViewById(android.R.id.icon2);
            proIcon = itemView.findViewById(R.id.neuro_pro);

            // The click passes this holder and the clicked view to the listener, which reads the
            // position itself.
            itemView.setOnClickListener(v -> listener.onItemClick(ItemHolder.this, v));
        }
    }
}
