/*
 * Provides a share row with exactly one fixed download entry, reusing the base's sized share_item
 * view and click debounce; every bind sets the same icon and download string whatever the
 * position.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

public class ShareDownloadAdapter extends ShareBaseAdapter {

    private static final String logTag = UtilsCommon.getTag(ShareDownloadAdapter.class);

    public ShareDownloadAdapter(Context context, RequestManager requestManager, OnItemClickListener clickListener) {
        super(context, requestManager, clickListener);
    }

    @Override
    public String getLogTag() {
        return null;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareItemViewHolder h = (ShareItemViewHolder) holder;

        h.icon.setImageResource(R.drawable.ic_share_download);
        h.label.setText(context.getString(R.string.download));
    }
}
