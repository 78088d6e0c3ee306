/*
 * Supplies one RecyclerView section that lists postprocessing tabs from a fixed array, one row per
 * tab. Binding reads each tab's effect-list properties for the adapter's mode, builds the
 * localized title, and appends a "+N" count of new effects when N is above zero, with bits of
 * flags choosing which face counts join N. Row clicks go straight to the shared listener, and when
 * selection is on, the row at selectedPosition is shown checked through its title view. Stable ids
 * come from each tab's legacyId.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import android.text.Html;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.SelectableAdapter;
import com.norvenia.photolab.controls.statedview.StatedTextView;
import com.norvenia.photolab.models.config.EffectListProps;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class PostprocessingTabGroup extends GroupAdapter {

    public static final String logTag = UtilsCommon.getTag(PostprocessingTabGroup.class);

    public final Context context;
    public final PostprocessingTab[] tabs;
    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;
    /**
     * Bit field read in onBindViewHolder: bit 2 adds the V3 new-faces count and bit 1 adds the V4
     * new-faces count to the shown total.
     */
    public final int flags;
    /**
     * Passed to PostprocessingTab.getEffectListProps to choose which effect-list properties a tab
     * reports.
     */
    public final int mode;

    public PostprocessingTabGroup(Context context, PostprocessingTab[] filters, OnItemClickListener clickListener, int mode, int flags) {
        this.context = context;
        this.tabs = filters;
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(this.context);
        this.flags = flags;
        this.mode = mode;
        // Stable ids need getItemId to give a tab the same id on every call; tabs sharing one
        // legacyId share one id.
        setHasStableIds(true);
    }

    @Override
    public String getLogTag() {
        return logTag;
    }

    @Override
    public boolean isValidPosition(int position) {
        return position >= 0 && position < tabs.length;
    }

    public PostprocessingTab getItem(int position) {
        return isValidPosition(position) ? tabs[position] : null;
    }

    @Override
    public int getItemCount() {
        return tabs.length;
    }

    @Override
    public long getItemId(int position) {
        PostprocessingTab item = getItem(position);
        // The int hashCode is widened to long; a null tab or one with an empty legacyId gets
        // NO_ID.
        return item == null || TextUtils.isEmpty(item.legacyId) ? RecyclerView.NO_ID : item.legacyId.hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;

        if (isValidPosition(position)) {
            PostprocessingTab item = getItem(position);
            // props is read below without a null check, so getEffectListProps must return a value
            // for every tab and mode used here.
            EffectListProps props = PostprocessingTab.getEffectListProps(item, mode);

            String title = null;
            if (item != null && item.title != null) {
                title = item.title.getLocalized(context);
            }

            // Worked case: newNoFacesCount 2, newV3FacesCount 1, newV4FacesCount 4 and flags 3
            // give 2 + 1 + 4 = 7; with flags 0 only the 2 is counted.
            int newsCount = props.newNoFacesCount;
            if ((flags & 2) != 0) {
                newsCount += props.newV3FacesCount;
            }
            if ((flags & 1) != 0) {
                newsCount += props.newV4FacesCount;
            }

            // With title "Sketch" and a count of 7 the text is "Sketch&nbsp<font
            // color='#71b511'>+7</font>" parsed as HTML; an empty title or a zero count shows the
            // plain title, which may be null.
            h.title.setText(!TextUtils.isEmpty(title) && newsCount > 0
                    ? Html.fromHtml(title + "&nbsp<font color='#71b511'>+" + newsCount + "</font>")
                    : title);

            if (item != null && props.proOnly) {
                Utils.isPro();
            }
            // The badge is hidden on every bind, whatever the tab's proOnly value.
            h.badge.setVisibility(View.INVISIBLE);

            // selectionEnabled and selectedPosition come from the parent adapter; with selection
            // off, a recycled row keeps whatever checked state it had.
            if (selectionEnabled) {
                SelectableAdapter.setChecked(h, position == this.selectedPosition);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.postprocessing_tab_item, parent, false), clickListener);
    }

    /**
     * The inflated layout must hold a StatedTextView with id text1 and a TextView with id text2,
     * or the casts below throw.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {
        public final StatedTextView title;
        public final TextView badge;

        public ItemHolder(View itemView, final OnItemClickListener clickListener) {
            super(itemView);
            title = (StatedTextView) itemView.findViewById(android.R.id.text1);
            badge = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is called without a null check, so the adapter must be built
                    // with a non-null listener.
                    clickListener.onItemClick(ItemHolder.this, view);
                }
            });
        }

        @Override
        public void setChecked(boolean checked) {
            title.setChecked(checked);
        }
    }

    @Override
    public char getSectionChar(int position) {
        return 0;
    }
}
