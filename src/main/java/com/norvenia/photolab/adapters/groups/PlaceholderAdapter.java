/*
 * Shows a single placeholder item whose height is set at runtime. The height is enforced when the
 * holder is created and on every bind. setHeight stores a new value and asks the group to refresh.
 * The constructor sets the enabled state inherited from the layout adapter and reports the
 * resulting count change.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.stickers.utils.UtilsCommon;

public class PlaceholderAdapter extends LayoutAdapter {
    public static final String TAG = UtilsCommon.getTag(PlaceholderAdapter.class);

    /**
     * Height in pixels applied to the placeholder's layout params.
     */
    public int height;

    public PlaceholderAdapter(Context context, int height, boolean enable) {
        super(context, R.layout.photo_chooser_placeholder_item, null);
        this.height = height;
        // The old count comes from the inherited enabled flag before it changes: one item when
        // enabled, none otherwise. Enabling a group that starts disabled therefore reports a
        // change from 0 items to 1.
        int oldItemCount = enabled ? 1 : 0;
        if (enabled != enable) {
            enabled = enable;
            notifyDataChanged(oldItemCount);
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public void onBindViewHolder(LayoutAdapterHolder holder, int position) {
        // Only the height is forced; the width keeps whatever the layout gives it, and
        // setLayoutParams is skipped when the height already matches.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            holder.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The generic overload must only receive LayoutAdapterHolder instances, or the cast
        // throws.
        View itemView = ((LayoutAdapterHolder) holder).itemView;
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            itemView.setLayoutParams(lp);
        }
    }

    @Override
    public LayoutAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutAdapterHolder holder = super.createLayoutHolder(parent, viewType);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            holder.itemView.setLayoutParams(lp);
        }
        return holder;
    }

    /**
     * Returns true only when the height actually changed and a group refresh was triggered;
     * passing the current value does nothing.
     */
    public boolean setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            notifyGroupChanged();
            return true;
        }
        return false;
    }
}
