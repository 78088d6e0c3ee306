/*
 * Binds a mixed list of feed content to a staggered grid, choosing one of three cell types from
 * the item's class. Each cell's height comes from cellWidth and the content's aspect ratio, capped
 * through minAspectRatio. Glide loads each image at exactly that size, so the cell doesn't resize
 * when the image arrives. Composition cells keep the loaded drawable and report success or failure
 * to onImageLoadedCallback, and every cell sends clicks to onItemClickListener with its holder.
 * The caller sets items and sends the change notifications, and stable ids come from the content
 * ids.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.Enabled;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.RecycledView;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Feed cells of a staggered grid: compositions (DocModel) as images whose height follows their
 * aspect, templates as their preview over their title, links as text cells. Ids are the content ids.
 */
public class TypedContentAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(TypedContentAdapter.class);

    public static final int VIEW_TYPE_DOC = 1;
    public static final int VIEW_TYPE_LINK = 2;
    public static final int VIEW_TYPE_TEMPLATE = 3;

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final int cellWidth;
    public final AdCellFetcher adCellFetcher;
    /**
     * Tells the feeds apart, for example for the ad cells placed in them.
     */
    public final int adapterId;
    /**
     * Smallest width / height of a cell, so a tall image never makes a cell higher than the
     * screen.
     */
    public final float minAspectRatio;
    public final AdCellHolder.Layout adLayout;

    /**
     * getItem, getItemCount and getContentPosition all treat null as an empty list.
     */
    public List<TypedContent> items;
    public OnItemClickListener onItemClickListener;
    public OnImageLoadedCallback onImageLoadedCallback;

    public TypedContentAdapter(Context context, RequestManager requestManager, int cellWidth,
                               AdCellFetcher adCellFetcher, int adapterId, float minAspectRatio,
                               AdCellHolder.Layout adLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        this.cellWidth = cellWidth;
        this.adCellFetcher = adCellFetcher;
        this.adapterId = adapterId;
        this.minAspectRatio = minAspectRatio;
        this.adLayout = adLayout;
        setHasStableIds(true);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isValidPosition(int position) {
        return getItem(position) != null;
    }

    public TypedContent getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Position of a cell among the content cells, not counting ad cells before it.
     */
    public int getContentPosition(int position) {
        int contentPosition = 0;
        // The loop also stops at the end of the list, so a position past it counts only rows that
        // exist. For example, position 5 over three items gives at most 3.
        for (int i = 0; i < position && items != null && i < items.size(); i++) {
            int type = getItemViewType(i);
            // A row counts only when its view type is one of the three content types. For position
            // 2, the result is 2 when both earlier rows are content rows.
            if (type == VIEW_TYPE_DOC || type == VIEW_TYPE_LINK || type == VIEW_TYPE_TEMPLATE) {
                contentPosition++;
            }
        }
        return contentPosition;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        TypedContent item = getItem(position);
        // Out-of-range positions get NO_ID. With stable ids, two items sharing an id would be
        // treated as the same row.
        return item == null ? RecyclerView.NO_ID : item.id;
    }

    @Override
    public int getItemViewType(int position) {
        TypedContent item = getItem(position);
        // Any item that is neither a DocModel nor a TemplateModel, null included, is drawn as a
        // link cell.
        return item instanceof DocModel ? VIEW_TYPE_DOC : item instanceof TemplateModel ? VIEW_TYPE_TEMPLATE : VIEW_TYPE_LINK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DOC) {
            return new FxDocItemHolder(inflater.inflate(R.layout.typed_content_doc_item, parent, false));
        }
        if (viewType == VIEW_TYPE_TEMPLATE) {
            return new TemplateItemHolder(inflater.inflate(R.layout.typed_content_template_item, parent, false));
        }
        return new LinkItemHolder(inflater.inflate(R.layout.typed_content_link_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypedContent item = getItem(position);
        // Both the holder type and the item type are checked, so a holder that doesn't match its
        // item is left unbound instead of failing on a cast.
        if (holder instanceof FxDocItemHolder && item instanceof DocModel) {
            bindDoc((FxDocItemHolder) holder, ((DocModel) item).doc);
        } else if (holder instanceof TemplateItemHolder && item instanceof TemplateModel) {
            bindTemplate((TemplateItemHolder) holder, (TemplateModel) item);
        } else if (holder instanceof LinkItemHolder) {
            ((LinkItemHolder) holder).text.setText(item instanceof LinkModel ? ((LinkModel) item).url : null);
        }
    }

    public void bindDoc(final FxDocItemHolder holder, final CompositionAPI.Doc doc) {
        // The holder keeps the doc for isEnabled and the click handler. The previous preview is
        // dropped so a recycled cell never reports an old image.
        holder.doc = doc;
        holder.preview = null;
        // Cancels any load still aimed at this recycled view, so an earlier doc's image can't land
        // on top of this one.
        requestManager.clear(holder.image);

        // A missing or zero aspect falls back to a square cell.
        float aspect = doc.resultAspect > 0f ? doc.resultAspect : 1f;
        // Dividing by at least minAspectRatio caps the height. With cellWidth 300 and
        // minAspectRatio 0.75, an aspect of 0.5 gives 400 instead of 600, and an aspect of 1 gives
        // 300.
        final int height = Math.round(cellWidth / Math.max(aspect, minAspectRatio));
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // The layout params are written only when the height differs, so a rebind at the same size
        // requests no new layout.
        if (lp != null && lp.height != height) {
            lp.height = height;
            holder.itemView.setLayoutParams(lp);
        }

        // With no result URL the cell keeps its computed height but shows nothing, and no callback
        // fires.
        if (TextUtils.isEmpty(doc.resultUrl)) {
            holder.image.setImageDrawable(null);
            return;
        }
        // The id is captured now, so the callback names the doc this request was started for.
        final long id = doc.id;
        // The request is sized to the cell, so the decoded image matches the area it fills.
        requestManager.load(Uri.parse(doc.resultUrl))
                .override(cellWidth, height)
                .error(R.drawable.image_error_placeholder)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (onImageLoadedCallback != null) {
                            onImageLoadedCallback.onImageLoaded(holder, id, false);
                        }
                        // Returning false lets Glide go on to show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Stored before the callback runs, so the callback can read the loaded
                        // drawable from the holder.
                        holder.preview = resource;
                        if (onImageLoadedCallback != null) {
                            onImageLoadedCallback.onImageLoaded(holder, id, true);
                        }
                        // Returning false lets Glide still set the drawable into the view.
                        return false;
                    }
                })
                .into(holder.image);
    }

    /**
     * The template's preview, as high as its aspect makes it at the cell's width, over its title.
     */
    public void bindTemplate(TemplateItemHolder holder, TemplateModel template) {
        holder.title.setText(LocalizedString.getLocalized(context, template.title));
        String url = template.getThumbnailUrl(context);
        // Uses the same cap as for docs, but the height goes on the image view only, so the title
        // below adds its own height to the cell.
        int height = Math.round(cellWidth / Math.max(template.getThumbnailAspect(url), minAspectRatio));
        ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            holder.image.setLayoutParams(lp);
        }
        // Clears the previous request on this recycled view before the new thumbnail loads.
        requestManager.clear(holder.image);
        requestManager.load(Utils.toUri(url))
                .override(cellWidth, height)
                .error(R.drawable.image_error_placeholder)
                .into(holder.image);
    }

    public class FxDocItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Enabled, RecycledView {
        public final ImageView image;
        public CompositionAPI.Doc doc;
        /**
         * The image shown in the cell once loaded; pendingPreview keeps it across a transition.
         */
        public Drawable preview;
        public Drawable pendingPreview;

        public FxDocItemHolder(View itemView) {
            super(itemView);
            // The doc layout must give its image the framework's generic icon id.
            image = itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public boolean isEnabled() {
            // A deleted composition can't be opened.
            return doc != null && !doc.markDeleted;
        }

        @Override
        public void clearThumbnail(RequestManager requestManager) {
            // Clears through the caller's RequestManager, stopping any pending load for this cell
            // and releasing its image.
            requestManager.clear(image);
        }

        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, view);
            }
        }
    }

    public class LinkItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView text;

        public LinkItemHolder(View itemView) {
            super(itemView);
            // The link layout's root is itself the TextView, so the cast needs that layout to stay
            // a bare TextView.
            text = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, view);
            }
        }
    }

    public class TemplateItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView image;
        public final TextView title;

        public TemplateItemHolder(View itemView) {
            super(itemView);
            // Both views are looked up by the framework's generic ids, so the template layout must
            // use icon and text1 for them.
            image = itemView.findViewById(android.R.id.icon);
            title = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, view);
            }
        }
    }

    /**
     * Holder of a native ad cell. The ad cell fetcher stand-in supplies no ads, so none is made.
     */
    public static class AdItemHolder extends RecyclerView.ViewHolder {
        public AdItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder of a horizontally scrolled row of native ad cells. None is made without ads.
     */
    public static class AdScrollItemHolder extends RecyclerView.ViewHolder {
        public AdScrollItemHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnImageLoadedCallback {
        /**
         * A cell's image finished loading: anim is true when it is shown, false when it failed.
         */
        void onImageLoaded(RecyclerView.ViewHolder holder, long id, boolean anim);
    }
}
