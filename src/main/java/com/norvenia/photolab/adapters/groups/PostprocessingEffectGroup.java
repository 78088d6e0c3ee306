/*
 * Lists postprocessing effect templates as checkable thumbnails, with stable ids derived from each
 * template's legacy id. setTemplates swaps the list and reports the change. Binding a cell sets
 * its transition name, records a content view for the owning list fragment, shows a badge for new
 * items, and loads the thumbnail with Glide, either as a bitmap or as an animated GIF depending on
 * the URL's extension. Each holder turns raw touch events into click, long-click and
 * long-click-end callbacks by timing. Its checked state drives the frame, the badge, the overlay
 * icon and the edit button, and multiTemplateIds decides which templates show those icons.
 */
package com.norvenia.photolab.adapters.groups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.SelectableAdapter;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.controls.statedview.StatedTextView;
import com.norvenia.photolab.fragments.PostprocessingListFragment;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;

public class PostprocessingEffectGroup extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(PostprocessingEffectGroup.class);

    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Handed to each holder when it is created, so a later reassignment reaches only holders
     * created afterwards.
     */
    public OnItemLongClickListener longClickListener;
    public List<TemplateModel> templates;
    public final RequestManager requestManager;
    /**
     * Pixel size that static thumbnails are resized to.
     */
    public final int thumbnailSize;
    /**
     * Legacy ids of templates that show an overlay icon when unchecked and, if they are
     * multi-templates, an edit button when checked.
     */
    public final Set<String> multiTemplateIds;
    public OnBindedCallback bindedCallback;
    /**
     * When true, checking an item also calls Utils.onEffectChecked.
     */
    public boolean showUnlockHint;

    public PostprocessingEffectGroup(Context context,
                                     RequestManager requestManager,
                                     Set<String> multiTemplateIds,
                                     OnItemLongClickListener longClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.multiTemplateIds = multiTemplateIds;
        this.longClickListener = longClickListener;
        checkable = true;
        setHasStableIds(true);
    }

    public void setTemplates(List<TemplateModel> items) {
        // The count is taken before the swap, because getItemCount reads templates.
        final int oldItemCount = getItemCount();
        templates = items;
        super.notifyDataChanged(oldItemCount);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isValidPosition(int position) {
        // The bounds come from getItemCount, so a null or empty list makes every position invalid.
        return position >= 0 && position < getItemCount();
    }

    public TemplateModel getItem(int position) {
        return isValidPosition(position) && templates != null ? templates.get(position) : null;
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(templates) ? 0 : templates.size();
    }

    @Override
    public long getItemId(int position) {
        TemplateModel item = getItem(position);
        // The id is the hash of legacyId, so it follows the template across list changes; a
        // position with no item gives -1.
        return item == null ? -1L : item.legacyId.hashCode();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.postprocessing_effect_item, parent, false);

        return new ItemHolder(view, longClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Routes RecyclerView's generic bind to the typed overload, which subclasses override.
        onBindViewHolder((ItemHolder) holder, position);
    }

    public void onBindViewHolder(ItemHolder holder, int position) {
        if (!isValidPosition(position)) {
            return;
        }

        final TemplateModel item = templates.get(position);
        holder.template = item;
        // The template id is used as the transition name, so a shared-element transition can match
        // this thumbnail.
        Utils.setTransitionName(holder.thumbnailView, item.id);
        if (bindedCallback != null) {
            String legacyId = item.legacyId;
            // bindedCallback must be a PostprocessingListFragment, or this cast throws.
            PostprocessingListFragment fragment = (PostprocessingListFragment) bindedCallback;
            if (!UtilsCommon.isFragmentDead(fragment)) {
                ContentViewsCollector<Integer, String> viewsCollector = fragment.contentViewsCollector;
                SelectableAdapter selectableAdapter = fragment.adapter;
                // Each view is keyed by the selected position of the fragment's adapter, or -1
                // when the fragment has no adapter, together with the template's legacy id.
                viewsCollector.collect(Integer.valueOf(selectableAdapter != null ? selectableAdapter.selectedPosition : -1), legacyId);
            }
        }

        boolean isNew = item.isNew;
        // The badge is visible only for new templates.
        holder.badgeView.setVisibility(isNew ? View.VISIBLE : View.GONE);
        holder.subtitleView.setVisibility(isNew ? View.GONE : View.GONE);

        if (isNew) {
            holder.badgeView.setText(item.isNew ? R.string.badge_new : R.string.badge_pro);
            holder.badgeView.setBackgroundColor(ContextCompat.getColor(context, item.isNew ? R.color.postprocessing_new_color : R.color.postprocessing_pro_color));
        }


        Utils.bindTemplate(holder.itemView, item, true);

        final String url = item.getThumbnailUrl(context);
        final Uri uri = Utils.toUri(url);
        // The URL's file extension chooses the load path below: a GIF extension loads an animated
        // drawable, and anything else loads a static bitmap.
        boolean gif = ShareHelper.isGif(MimeTypeMap.getFileExtensionFromUrl(url));

        // The aspect ratio is set before loading, so the frame already has its final shape while
        // the image arrives.
        holder.frameView.setRatio(item.getThumbnailAspect(url));
        // Clearing first cancels any load still running for this recycled view, so an image
        // requested for an earlier item cannot land on the new one.
        requestManager.clear(holder.thumbnailView);

        if (!gif){//static picture
            // Static images are decoded as bitmaps, center-cropped and resized to thumbnailSize.
            // The source data is cached on disk, and a failed load shows the error placeholder.
            requestManager.asBitmap().load(uri).apply(UtilsCommon.getImageLoadOptions(context)).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop()
                    .error(R.drawable.image_error_placeholder)
                    .override(thumbnailSize)
                    .into(holder.thumbnailView);
        } else {//animated picture
            requestManager.as(GifDrawable.class).load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.image_error_placeholder)
                    .into(new ImageViewTarget<GifDrawable>(holder.thumbnailView) {
                        @Override
                        public void setResource(GifDrawable resource) {
                            if (!UtilsCommon.isContextDead(context)) {
                                view.setImageDrawable(resource);
                                GlideUtils.startAnimatable(view);
                            }
                        }
                    });
        }
    }

    /**
     * Holder for one effect cell; template is assigned on each bind and read by setChecked.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {
        public final ProportionalFrameLayout frameView;
        public final ImageView thumbnailView;
        public final StatedTextView badgeView;
        public final StatedTextView subtitleView;
        public final ProgressBar progressView;
        public final View overlayIconView;
        public final View editButton;
        public TemplateModel template;

        @SuppressLint("ClickableViewAccessibility")
        public ItemHolder(View itemView, final OnItemLongClickListener longClickListener) {
            super(itemView);
            Context context = itemView.getContext();

            frameView = (ProportionalFrameLayout) itemView;
            thumbnailView = (ImageView) itemView.findViewById(android.R.id.icon);
            badgeView = itemView.findViewById(android.R.id.text1);
            subtitleView = itemView.findViewById(android.R.id.text2);
            progressView = itemView.findViewById(android.R.id.progress);

            Drawable indDrawable = progressView.getIndeterminateDrawable();
            if (indDrawable != null) {
                indDrawable.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
            }

            overlayIconView = itemView.findViewById(android.R.id.icon2);
            editButton = itemView.findViewById(android.R.id.edit);

            // Timing works from the press: ACTION_DOWN schedules a long click 200 ms later. A
            // release within 200 ms with no move is a click, and cancels the scheduled long click.
            // Once the long click has fired, or if any move occurred, release or cancel sends
            // long-click-end instead. For example, a press lifted at 150 ms without moving
            // produces onItemClick, while one lifted at 300 ms has already produced
            // onItemLongClick at 200 ms and then gets onItemLongClickEnd.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                private static final long CLICK_DURATION = 200L;
                private final Handler mHandler = new Handler();
                private final Runnable mLongOnClickDelayed = new Runnable() {
                    @Override
                    public void run() {
                        if (!UtilsCommon.isContextDead(context)) {
                            Rect surface = new Rect();
                            itemView.getGlobalVisibleRect(surface);
                            // A checked item, or one with no visible area on screen, does not
                            // start a long click; the listener gets an end event instead.
                            if (frameView.isChecked() || surface.isEmpty()) {
                                if (longClickListener != null) {
                                    longClickListener.onItemLongClickEnd(ItemHolder.this, itemView);
                                }
                                return;
                            }

                            if (longClickListener != null) {
                                longClickListener.onItemLongClick(ItemHolder.this, itemView);
                            }
                        }
                    }
                };
                private long mClickDownTime;
                private boolean mCallLongClick;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Reset on every new press; any later move marks the gesture as not a
                            // plain click.
                            mCallLongClick = false;
                            mClickDownTime = SystemClock.elapsedRealtime();
                            mHandler.postDelayed(mLongOnClickDelayed, CLICK_DURATION);
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            mCallLongClick = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Removing the pending runnable stops a release before 200 ms from
                            // also firing a long click.
                            mHandler.removeCallbacks(mLongOnClickDelayed);
                            if (!mCallLongClick) {
                                if (SystemClock.elapsedRealtime() - mClickDownTime < CLICK_DURATION) {
                                    if (longClickListener != null) {
                                        longClickListener.onItemClick(ItemHolder.this, v);
                                    }
                                } else {
                                    if (longClickListener != null) {
                                        longClickListener.onItemLongClickEnd(ItemHolder.this, itemView);
                                    }
                                }
                            } else {
                                if (longClickListener != null) {
                                    longClickListener.onItemLongClickEnd(ItemHolder.this, itemView);
                                }
                            }
                    }
                    // Always false, so the view's own touch and click handling still run.
                    return false;
                }
            });
        }

        @Override
        public void setChecked(boolean checked) {
            frameView.setChecked(checked);
            badgeView.setChecked(checked);
            if (checked && showUnlockHint) {
                Utils.onEffectChecked();
            }

            // Any visible progress indicator is hidden whenever a checked state is applied.
            if (View.GONE != progressView.getVisibility()) {
                progressView.setVisibility(View.GONE);
            }

            // The overlay icon shows only for listed templates while unchecked, and the edit
            // button only while checked for listed multi-templates. For example, a listed
            // multi-template shows the icon when unchecked and the edit button when checked.
            boolean overlayIconVisible = !checked && template != null && multiTemplateIds.contains(template.legacyId);
            overlayIconView.setVisibility(overlayIconVisible ? View.VISIBLE : View.GONE);
            editButton.setVisibility(checked && template != null && template.isMultiTemplate() && multiTemplateIds.contains(template.legacyId) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Click listener extended with long-click start and end; holders report the end both after a
     * long press and when a long click is refused.
     */
    public interface OnItemLongClickListener extends OnItemClickListener {
        boolean onItemLongClick(RecyclerView.ViewHolder holder, View view);

        void onItemLongClickEnd(RecyclerView.ViewHolder holder, View view);
    }

    /**
     * Marker type; onBindViewHolder casts the object to PostprocessingListFragment.
     */
    public interface OnBindedCallback {
    }

}
