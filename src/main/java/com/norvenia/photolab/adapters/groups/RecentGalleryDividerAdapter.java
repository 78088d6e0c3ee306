/*
 * Shows a single divider row whose text is one of three string resources chosen by Type.
 * Visibility is the inherited enabled flag, set in the constructor; when that changes it,
 * notifyDataChanged gets the row count before the change. Both holder-creation paths inflate the
 * parent's layout and put the Type's title into the root view, which must be a TextView.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.stickers.utils.UtilsCommon;

public class RecentGalleryDividerAdapter extends LayoutAdapter {

    public static final String logTag = UtilsCommon.getTag(RecentGalleryDividerAdapter.class);

    public final Type type;

    public enum Type {
        GALLERY(R.string.photo_chooser_recent_gallery),
        FACE(R.string.photo_chooser_recent_gallery_face),
        WEB(R.string.photo_chooser_recent_web),;

        public final int title;

        Type(int title) {
            this.title = title;
        }
    }

    public RecentGalleryDividerAdapter(Context context, Type type, boolean visible) {
        super(context, R.layout.photo_chooser_recent_gallery_divider, null);
        this.type = type;
        // If enabled starts true and visible is false, previousCount is 1, enabled becomes false
        // and notifyDataChanged(1) runs; when they already match nothing is notified.
        int previousCount = this.enabled ? 1 : 0;
        if (this.enabled != visible) {
            this.enabled = visible;
            notifyDataChanged(previousCount);
        }
    }

    @Override
    public String getLogTag() {
        return logTag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Calls the parent's createLayoutHolder directly rather than the override below, then sets
        // the title itself, so both paths show the same text.
        RecyclerView.ViewHolder holder = super.createLayoutHolder(parent, viewType);
        ((TextView) holder.itemView).setText(type.title);
        return holder;
    }

    @Override
    public LayoutAdapterHolder createLayoutHolder(ViewGroup parent, int viewType) {
        LayoutAdapterHolder holder = super.createLayoutHolder(parent, viewType);
        ((TextView) holder.itemView).setText(type.title);
        return holder;
    }

}
