/*
 * Shows a one-row header naming the original author of a repost. The row exists only while user is
 * set and valid; assigning user does not notify by itself. The header spans every column in a
 * staggered grid, and clicks on its title go to onItemClickListener, which is read at click time
 * and may be null.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.stickers.utils.UtilsCommon;

public class RepostHeaderAdapter extends SingleGroupAdapter {

    public static final String logTag = UtilsCommon.getTag(RepostHeaderAdapter.class);

    public final LayoutInflater inflater;
    public final Context context;

    public OnItemClickListener onItemClickListener;

    public CompositionAPI.User user;

    public RepostHeaderAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public String getLogTag() {
        return logTag;
    }

    @Override
    public int getItemCount() {
        // 1 only when user is non-null and isValid returns true, otherwise 0.
        return user != null && user.isValid() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;

        // In a StaggeredGridLayoutManager, full span makes the header cover all columns; under
        // other layout managers this step is skipped.
        if (h.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) h.itemView.getLayoutParams()).setFullSpan(true);
        }

        // With no user, author is null and getString formats it as the text null.
        String author = user == null ? null : user.getShortPrintName();
        // The formatted string is read as HTML before display.
        h.titleView.setText(Html.fromHtml(context.getString(R.string.mixes_reposts_orig_auhtor, author)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.repost_header, parent, false);
        return new ItemHolder(view);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);

            // Only the title view is clickable, not the whole row.
            titleView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onItemClickListener != null) {
                                onItemClickListener.onItemClick(ItemHolder.this, view);
                            }
                        }
                    });
        }
    }
}
