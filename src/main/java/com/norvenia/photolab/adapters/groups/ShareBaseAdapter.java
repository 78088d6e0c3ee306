/*
 * Base for share rows: it inflates share_item views at one width computed from screen width and
 * dimension resources, and wraps each in a holder that passes clicks to the listener. Subclasses
 * supply the item count, binding and log tag. A click is dropped when it comes within 1000 ms of
 * the last accepted click on any holder of any subclass, since that time is kept in one static
 * field.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;

public abstract class ShareBaseAdapter extends GroupAdapter {

    public final RequestManager requestManager;

    public Context context;
    public LayoutInflater inflater;
    public final OnItemClickListener clickListener;
    /**
     * Computed once in the constructor and applied to every view created afterwards.
     */
    public final int itemWidth;

    public ShareBaseAdapter(Context context, RequestManager requestManager, OnItemClickListener clickListener) {
        this.requestManager = requestManager;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.clickListener = clickListener;
        this.itemWidth = computeItemWidth(context);
    }

    public static int computeItemWidth(Context context) {
        Resources resources = context.getResources();

        final int paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.share_list_padding_horizontal);
        final int maxWidth = resources.getDisplayMetrics().widthPixels - paddingHorizontal;

        final int minItemWidth = resources.getDimensionPixelOffset(R.dimen.share_list_min_width);
        // Example: widthPixels 1080 and padding 40 give maxWidth 1040; with minItemWidth 200 this
        // is 5.2.
        final float preferredItemsOnScreen = maxWidth / (float) minItemWidth;
        final float floor = (float) Math.floor(preferredItemsOnScreen);
        final float offset = preferredItemsOnScreen - floor;

        // A fractional part above 0.3 keeps floor items, otherwise one fewer; in the example 0.2
        // gives 4 items, and 1040 / (0.6 + 4) = 226 px, so four items plus 0.6 of a fifth fill
        // maxWidth.
        final int itemsOnScreen = offset > 0.3 ? (int) floor : (int) floor - 1;
        return (int) (maxWidth / (0.6f + itemsOnScreen));
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public boolean isValidPosition(int position) {
        // Every position is reported valid.
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.share_item, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Inflating with a parent and attachToRoot false gives the view layout params, so the
        // width can be overwritten here.
        params.width = itemWidth;
        view.setLayoutParams(params);

        return new ShareItemViewHolder(view, clickListener);
    }

    public static class ShareItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;
        /**
         * Static, so one timestamp is shared by every holder in every share adapter.
         */
        public static volatile long lastClickTime;

        public ShareItemViewHolder(View itemView, final OnItemClickListener clickListener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            label = (TextView) itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            long curTime = System.currentTimeMillis();
                            // Example: a click at 5000 ms is accepted, one at 5600 ms is dropped
                            // since 600 is under 1000, and one at 6100 ms is accepted.
                            if(curTime - lastClickTime < 1000)
                                return;

                            lastClickTime = curTime;
                            // The listener is not null-checked, so a null one throws on the first
                            // accepted click.
                            clickListener.onItemClick(ShareItemViewHolder.this, view);
                        }
                    }
            );
        }
    }
}
