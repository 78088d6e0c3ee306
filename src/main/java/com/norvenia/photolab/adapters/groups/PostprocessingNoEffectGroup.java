/*
 * Shows a single "none" entry that displays the source image itself instead of a template. It
 * reuses the parent's layout, holder and touch handling, but fixes the count at one, returns no
 * template and rejects setTemplates. The thumbnail is loaded from sourceUri without disk caching
 * and keyed by cacheKey. Load failures go to exceptionCallback while the context is alive.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

public class PostprocessingNoEffectGroup extends PostprocessingEffectGroup {
    public static final String TAG = UtilsCommon.getTag(PostprocessingNoEffectGroup.class);
    public final Uri sourceUri;
    public final String noneLabel;
    public final OnException exceptionCallback;
    public final String cacheKey;

    public PostprocessingNoEffectGroup(Context context,
                                       RequestManager requestManager,
                                       Uri sourceUri,
                                       String cacheKey,
                                       OnItemLongClickListener longClickListener,
                                       OnException exceptionCallback) {
        // An empty id set means setChecked never shows the overlay icon or the edit button for
        // this entry.
        super(context, requestManager, Collections.emptySet(), longClickListener);
        this.noneLabel = context.getResources().getString(R.string.badge_none);
        this.sourceUri = sourceUri;
        this.cacheKey = cacheKey;
        this.exceptionCallback = exceptionCallback;
        setHasStableIds(true);
    }

    @Deprecated
    @Override
    public void setTemplates(List<TemplateModel> items) {
        // The single entry is fixed, so replacing the list is rejected with an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isValidPosition(int position) {
        // Only position 0 exists, matching the fixed count of one.
        return position == 0;
    }

    @Deprecated
    @Override
    public TemplateModel getItem(int position) {
        // No template backs this entry, so the inherited getItemId returns -1 for it.
        return null;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        if (!isValidPosition(position)) {
            return;
        }

        requestManager.clear(holder.thumbnailView);
        // The ObjectKey signature adds cacheKey to Glide's cache key, so a new key forces a fresh
        // decode of the same URI even though the URI is unchanged. Disk caching is turned off.
        requestManager.asBitmap().load(sourceUri).apply(UtilsCommon.getImageLoadOptions(context))
                .override(thumbnailSize)
                .signature(new ObjectKey(cacheKey))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource,
                                                   Object model,
                                                   Target<Bitmap> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        // Returning false lets Glide set the bitmap on the view as usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException exception,
                                                Object model,
                                                Target<Bitmap> target,
                                                boolean isFirstResource) {
                        // Once the context is gone, returning true consumes the failure, so
                        // neither the callback nor the target's failure handling runs.
                        if (UtilsCommon.isContextDead(context)) {
                            return true;
                        }

                        // exceptionCallback must be non-null here; returning false then lets the
                        // target handle the failure as usual.
                        exceptionCallback.onException(exception);
                        return false;
                    }
                })
                .into(holder.thumbnailView);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.postprocessing_effect_item, parent, false);

        ItemHolder holder = new NoEffectHolder(view, longClickListener);
        // The badge is configured once at creation, with the none label and its own background,
        // because this class's bind never touches it.
        holder.badgeView.setText(noneLabel);
        holder.badgeView.setBackgroundResource(R.drawable.neuro_item_title_plate_bg);
        holder.badgeView.setVisibility(View.VISIBLE);

        return holder;
    }

    /**
     * Holder of the "none" item.
     */
    public class NoEffectHolder extends ItemHolder {
        public NoEffectHolder(View itemView, OnItemLongClickListener longClickListener) {
            super(itemView, longClickListener);
        }
    }

    /**
     * Receives Glide's load failure for the source thumbnail.
     */
    public interface OnException {
        void onException(Exception e);
    }
}
