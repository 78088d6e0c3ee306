/*
 * Shows a list of result variants as square thumbnails loaded by Glide from each variant's url.
 * The variants list may be null, which counts as empty, and can be replaced through the public
 * field, which does not notify by itself. Each bind first clears any earlier Glide request on the
 * recycled image view and then starts a new load; clicks go to the shared listener with the
 * holder.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.norvenia.creepyartist.R;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class ProcessingVariantAdapter extends GroupAdapter {

    public static final String logTag = UtilsCommon.getTag(ProcessingVariantAdapter.class);

    public final RequestManager requestManager;
    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;

    public List<ResultVariant> variants;

    public ProcessingVariantAdapter(
            Context context,
            List<ResultVariant> variants,
            RequestManager requestManager,
            OnItemClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        this.clickListener = clickListener;
        this.variants = variants;
    }

    @Override
    public String getLogTag() {
        return logTag;
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public boolean isValidPosition(int position) {
        // Every position is reported valid, even past the end of the list; getItem is where the
        // range is checked.
        return true;
    }

    public ResultVariant getItem(int position) {
        // Returns null for any position Utils.isValidIndex rejects, and onBindViewHolder then
        // leaves the image cleared.
        return Utils.isValidIndex(variants, position) ? variants.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return variants == null ? 0 : variants.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Holder h = (Holder) holder;

        // Clearing first cancels a load still running for the holder's earlier item, so that image
        // cannot land on top of the new one.
        requestManager.clear(h.image);

        ResultVariant item = getItem(position);

        if (item != null) {
            // Uri.parse throws on a null string, so each variant must carry a url.
            Uri uri = Uri.parse(item.url);
            // override(512) sets a 512 by 512 target: the bitmap is downsampled to fit inside it
            // and then center-cropped to fill it; gray_background shows while loading and
            // image_error_placeholder on failure.
            requestManager
                    .asBitmap()
                    .load(uri)
                    .placeholder(R.color.gray_background)
                    .error(R.drawable.image_error_placeholder)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .centerCrop()
                    .override(512)
                    .into(h.image);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.processing_variant_item, parent, false);
        return new Holder(view, clickListener);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public final ImageView image;

        public Holder(final View v, final OnItemClickListener listener) {
            super(v);
            // The layout must hold an ImageView with id icon.
            this.image = (ImageView) v.findViewById(android.R.id.icon);
            v.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The listener is not null-checked, so a null one throws on the first
                            // click.
                            listener.onItemClick(Holder.this, v);
                        }
                    });
        }
    }
}
