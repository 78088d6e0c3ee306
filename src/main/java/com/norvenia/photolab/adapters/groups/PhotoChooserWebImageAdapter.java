/*
 * Shows web image search results as square thumbnails. The constructor fixes thumbSize and builds
 * a width/height query, halving sizes above 200, and bind appends that query to each result's
 * thumbnail URL. A result with no thumbnail shows only a colour stub tinted from its accent
 * colour. items has no setter here, so whoever assigns it must notify the adapter. Item ids are
 * plain positions. clickListener is read at click time, so it can be swapped or nulled later.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.RecycledView;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Locale;

public class PhotoChooserWebImageAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserWebImageAdapter.class);

    public final LayoutInflater inflater;
    /**
     * Set from outside; getItem and getItemCount treat null as an empty list.
     */
    public List<ImageSearchAPI.SearchItem> items;
    public OnItemClickListener clickListener;
    public final String sizeQuery;
    public final int thumbSize;

    public final RequestManager requestManager;

    static {
        new ImageSearchAPI.SearchItem();
    }

    public PhotoChooserWebImageAdapter(Context context, RequestManager requestManager, int maxSize, OnItemClickListener clickListener) {
        this.thumbSize = maxSize;
        if (maxSize > 200) {
            // Example: with maxSize 300, thumbSize stays 300 but the query asks for w=150 h=150. A
            // maxSize of 200 is left unchanged.
            maxSize /= 2;
        }
        this.sizeQuery = String.format(Locale.US, "&w=%d&h=%d&c=7", maxSize, maxSize);
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.requestManager = requestManager;

        setHasStableIds(true);
    }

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
        // Every position counts as valid here, including positions past the end of the list.
        return true;
    }

    public ImageSearchAPI.SearchItem getItem(int position) {
        return Utils.isValidIndex(this.items, position)
                ? this.items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than the results
        // themselves.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ImageHolder ih = (ImageHolder) holder;

        final ImageSearchAPI.SearchItem item = getItem(position);
        // Positions beyond the list leave the holder untouched.
        if (item == null) {
            return;
        }

        applyThumbSize(ih.imageView);

        ColorDrawable stub;
        try {
            // "#44" supplies the alpha byte, so a six-hex-digit accentColor becomes a translucent
            // #AARRGGBB colour. Any other value makes parseColor throw.
            stub = new ColorDrawable(Color.parseColor("#44" + item.accentColor));
        } catch (Throwable ignored) {
            // Fallback stub: one fixed opaque grey.
            stub = new ColorDrawable(0xFFE0E0E0);
        }

        // Example: "…/a.jpg" becomes "…/a.jpg?&w=150&h=150&c=7", while a URL already containing
        // "?" gets sizeQuery appended directly.
        final Uri uri = TextUtils.isEmpty(item.thumbnailUrl) ? null
                : Utils.parseUri(item.thumbnailUrl + (item.thumbnailUrl.contains("?") ? "" : "?") + sizeQuery);

        // With no usable URI, any earlier load is cancelled so it cannot overwrite the stub.
        if (UtilsCommon.isEmptyUri(uri)) {
            requestManager.clear(ih.imageView);
            ih.imageView.setImageDrawable(stub);
        } else {
            // AT_LEAST keeps the decoded bitmap no smaller than the view before centerCrop. The
            // stub serves as placeholder, and nothing is cached on disk.
            requestManager.asBitmap()
                    .load(uri)
                    .dontAnimate()
                    .centerCrop()
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.image_error_placeholder)
                    .placeholder(stub)
                    .into(ih.imageView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.photo_chooser_image_item, parent, false);

        // Sizing here and again at bind keeps every view, recycled or new, square at thumbSize.
        applyThumbSize(v);

        return new ImageHolder(v);
    }

    public final void applyThumbSize(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Params are rewritten only when they differ, which avoids needless layout requests. Views
        // without params are left alone.
        if (lp != null && (lp.width != thumbSize || lp.height != thumbSize)) {
            lp.height = lp.width = thumbSize;
            v.setLayoutParams(lp);
        }
    }

    public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
        public final ImageView imageView;

        public ImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void clearThumbnail(RequestManager requestManager) {
            requestManager.clear(imageView);
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are ignored.
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }
}
