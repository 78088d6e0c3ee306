/*
 * Lists share target apps, each loading its own icon and label through the PackageManager.
 * setItems replaces the list and notifies with the old size; null or empty input becomes an empty
 * list, so items stays non-null through setItems. Item width and click debounce come from
 * ShareBaseAdapter.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

public class ShareAppsAdapter extends ShareBaseAdapter {
    public static final String logTag = UtilsCommon.getTag(ShareAppsAdapter.class);

    public PackageManager packageManager;
    public List<AppShareItem> items = Collections.emptyList();

    public ShareAppsAdapter(Context context, RequestManager requestManager, OnItemClickListener clickListener) {
        super(context, requestManager, clickListener);
        packageManager = context.getPackageManager();
    }

    public void setItems(List<AppShareItem> items) {
        // Read before the swap so the old count reaches notifyDataChanged; for example 5 items
        // replaced by null leave an empty list and call notifyDataChanged(5).
        int size = getItemCount();
        this.items = UtilsCommon.isEmpty(items) ? Collections.<AppShareItem>emptyList() : items;
        notifyDataChanged(size);
    }

    @Override
    public String getLogTag() {
        return logTag;
    }

    public AppShareItem getItem(int position) {
        return Utils.isValidIndex(items, position) ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ShareItemViewHolder h = (ShareItemViewHolder) holder;

        // Any failure while binding is printed and reported, not rethrown. The holder keeps a
        // cleared icon and a cleared label.
        try {
            // Label and icon are cleared first so a recycled holder shows nothing of its earlier
            // app if loading then fails.
            h.label.setText(null);
            requestManager.clear(h.icon);

            // items.get throws for an out-of-range position, and the catch below handles that like
            // any other failure.
            AppShareItem item = items.get(position);
            item.loadIcon(packageManager, h.icon, requestManager);
            item.loadLabel(packageManager, h.label);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordException(e, context);
        }
    }

}
