/*
 * Shows search tags as clickable chips in a recycler group and narrows them by a case-insensitive
 * substring through Android's Filterable contract. The full list is kept in allTags and the shown
 * list in tags. The filter reads allTags on its worker pass, and publishResults swaps in the
 * result for tags and reports the change using the item count taken before the swap. Binding a
 * chip reports its tag to the owning web fragment's collector while that page is visible, and a
 * click forwards the holder to itemClickListener.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.fragments.PhotoChooserWebFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class PhotoChooserWebTagAdapter extends GroupAdapter implements Filterable {

    public static final String TAG = UtilsCommon.getTag(PhotoChooserWebTagAdapter.class);

    public List<ImageSearchAPI.Tag> tags;
    /**
     * Unfiltered source for the filter; while it is null, every filter pass yields an empty list.
     */
    public List<ImageSearchAPI.Tag> allTags = null;
    public ItemFilter itemFilter = new ItemFilter();
    public OnItemClickListener itemClickListener;
    public OnBindedCallback bindedCallback;
    public final LayoutInflater inflater;
    /**
     * When false, getItemCount returns 0, so the chips are hidden while the tags list is kept.
     */
    public boolean enabled = true;

    public PhotoChooserWebTagAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        setHasStableIds(true);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public Filter getFilter() {
        return this.itemFilter;
    }

    public ImageSearchAPI.Tag getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        return Utils.isValidIndex(tags, position) ? tags.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so after a refilter an id belongs to the slot rather than
        // to a particular tag.
        return position;
    }

    @Override
    public boolean isValidPosition(int position) {
        return true;
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Zero when no list has been published yet or when the group is disabled.
        return tags != null && enabled ? tags.size() : 0;
    }

    public class ItemFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            // Both the query and each tag are lower-cased, so matching ignores case, and an empty
            // query matches every tag. For example, the query "Cat" keeps "wildcat" and "Catalog".
            String filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();
            // With no source yet, an empty non-null list is published, so tags becomes empty
            // rather than null.
            if(allTags == null) {
                results.count = 0;
                results.values = new ArrayList<ImageSearchAPI.Tag>();
                return results;
            }

            final int capacity = allTags.size();
            // Capacity equals the source size, so the list never has to grow while matches are
            // copied.
            ArrayList<ImageSearchAPI.Tag> filtered = new ArrayList<ImageSearchAPI.Tag>(capacity);

            for(int i = 0; i < capacity; i++) {
                ImageSearchAPI.Tag tag = allTags.get(i);

                if (tag.tag.toLowerCase().contains(filterString)) {
                    filtered.add(tag);
                }
            }

            results.values = filtered;
            results.count = filtered.size();

            return results;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            final ArrayList<ImageSearchAPI.Tag> list = (ArrayList<ImageSearchAPI.Tag>) filterResults.values;
            // The count is read before tags is replaced, because afterwards getItemCount would
            // already reflect the new list.
            int oldItemsCount = getItemCount();
            tags = list;
            notifyDataChanged(oldItemsCount);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.web_image_tag_chip, parent, false);

        return new TagHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TagHolder tagHolder = (PhotoChooserWebTagAdapter.TagHolder) holder;

        ImageSearchAPI.Tag item = getItem(position);
        if (item != null) {
            tagHolder.tagView.setText(item.tag);
            if (bindedCallback != null) {
                // The callback is cast to PhotoChooserWebFragment, so any other implementation
                // passed here throws ClassCastException.
                PhotoChooserWebFragment fragment = (PhotoChooserWebFragment) bindedCallback;
                // A view is counted only while the fragment is alive and its page is visible, and
                // it is recorded under the fragment's current tab.
                if (!UtilsCommon.isFragmentDead(fragment) && fragment.pageVisible) {
                    fragment.tagsCollector.collect(fragment.mTab, item.tag);
                }
            }
        }
    }

    public class TagHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView tagView;

        public TagHolder(View itemView) {
            super(itemView);
            tagView = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (UtilsCommon.isClickBlocked(view)) {
                return;
            }

            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, view);
            }
        }
    }

    /**
     * Marker type; only the implementing object matters, because onBindViewHolder casts it to the
     * fragment.
     */
    public interface OnBindedCallback {
    }
}
