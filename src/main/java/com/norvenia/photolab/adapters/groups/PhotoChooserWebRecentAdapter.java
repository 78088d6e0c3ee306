/*
 * Gives each recent-photo cell a fixed square size of itemSize pixels on top of the inherited
 * recent adapter. The size is applied when a holder is created and again on every bind, so a
 * recycled view whose layout params were changed elsewhere is squared again before the parent
 * binds its content.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;

public class PhotoChooserWebRecentAdapter extends PhotoChooserRecentAdapter {

    /**
     * Side length in pixels, used for both the width and the height of every cell.
     */
    public final int itemSize;

    public PhotoChooserWebRecentAdapter(Context context, RequestManager requestManager,
                                        int itemSize, Bundle rotatedParams,
                                        OnItemClickListener listener,
                                        MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        super(context, requestManager, rotatedParams, listener, multiChoiceListener);
        this.itemSize = itemSize;
    }

    @Override
    public void onBindViewHolder(RecentHolder holder, int position) {
        applyFixedSize(holder.itemView);
        super.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The generic overload casts to RecentHolder, so this adapter must only receive holders it
        // created; any other holder type throws ClassCastException.
        RecentHolder recentHolder = (RecentHolder) holder;
        applyFixedSize(recentHolder.itemView);
        super.onBindViewHolder(recentHolder, position);
    }

    @Override
    public RecentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecentHolder holder = super.onCreateViewHolder(parent, viewType);
        applyFixedSize(holder.itemView);
        return holder;
    }

    /**
     * Sets width and height to itemSize, and calls setLayoutParams only when one of them differs,
     * so rebinding an already sized view requests no layout. A view with null params is left as it
     * is. For example, params of 120x80 with itemSize 100 become 100x100.
     */
    public final void applyFixedSize(View itemView) {
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        if (lp != null && (lp.width != itemSize || lp.height != itemSize)) {
            lp.width = lp.height = itemSize;
            itemView.setLayoutParams(lp);
        }
    }
}
