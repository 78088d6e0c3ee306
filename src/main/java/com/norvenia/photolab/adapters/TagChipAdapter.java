/*
 * Binds a list of search tags to chip views in a RecyclerView, each chip a single TextView
 * inflated from one layout. The caller assigns items directly and appends the shared MORE_TAG
 * sentinel where a "More" chip should appear. Bind checks for that sentinel by identity and shows
 * a fixed label instead of a term. Clicks go through the holder to onItemClickListener, which
 * receives the holder so it can read the adapter position.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Row of tag chips. MORE_TAG, added at the end by the caller, shows as a "More" chip.
 */
public class TagChipAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(TagChipAdapter.class);

    /**
     * Sentinel matched by reference in onBindViewHolder, so only this instance, not another Tag
     * with the same fields, becomes the "More" chip.
     */
    public static final CompositionAPI.Tag MORE_TAG = new CompositionAPI.Tag();

    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Chips show their term as a hashtag ("#term") when set.
     */
    public final boolean hashPrefix;
    /**
     * Assigned by the caller, who must also send the change notifications. getItem and
     * getItemCount treat null as an empty list.
     */
    public List<CompositionAPI.Tag> items;
    public OnItemClickListener onItemClickListener;

    public TagChipAdapter(Context context, boolean hashPrefix) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.hashPrefix = hashPrefix;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isValidPosition(int position) {
        // MORE_TAG is non-null, so the "More" chip counts as a valid position too.
        return getItem(position) != null;
    }

    public CompositionAPI.Tag getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChipHolder(inflater.inflate(R.layout.tag_chip_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CompositionAPI.Tag item = getItem(position);
        TextView text = ((ChipHolder) holder).text;
        if (item == MORE_TAG) {
            text.setText(R.string.tag_chip_more);
        } else if (item != null) {
            // With hashPrefix the term is formatted through a string resource into its hashtag
            // form; otherwise the raw term is shown.
            text.setText(hashPrefix ? context.getString(R.string.tag_chip_hashtag, item.term) : item.term);
        } else {
            // A position past the list clears text left over from the row the recycled holder
            // showed before.
            text.setText(null);
        }
    }

    public class ChipHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView text;

        public ChipHolder(View itemView) {
            super(itemView);
            // The inflated layout's root is itself the TextView, so this cast only works while
            // that layout stays a bare TextView.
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
}
