/*
 * Describes one activity that a processing result can be shared to, along with other activities of
 * the same app that are offered as alternatives. The accessors read the package and class name
 * from resolveInfo and return null when it is absent. The icon and label loaders fill the views of
 * one share row. showAltResolveInfo builds a popup with one row per activity and hands the chosen
 * activity back as a new single-activity item. The Parcelable methods write and read the fields in
 * one fixed order, so that order must stay the same on both sides.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.ProcessingResultEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * An app (one activity) a result can be shared to. An item may carry other activities of the
 * same app (altResolveInfos), offered in a popup when it is tapped.
 */
public class AppShareItem implements Parcelable {

    /**
     * The fully qualified class name, which keeps this key distinct from keys named after other
     * classes.
     */
    public static final String EXTRA = AppShareItem.class.getName();

    /** Name of the share provider of web shares (e.g. "snapchat"), or null. */
    public final String provider;
    /**
     * May be null; writeToParcel writes -1 for a null kind.
     */
    public final ProcessingResultEvent.Kind kind;
    /**
     * May be null; every accessor below checks for null before reading it.
     */
    public final ResolveInfo resolveInfo;
    /**
     * Final but mutable: the constructor leaves it empty, and callers or createFromParcel fill it
     * afterwards.
     */
    public final ArrayList<ResolveInfo> altResolveInfos = new ArrayList<>();

    public interface OnAltClickListener {
        void onSelected(AppShareItem item);
    }

    /**
     * Creates an item with no alternatives, so hasAltResolveInfo is false until entries are added.
     */
    public AppShareItem(String provider, ProcessingResultEvent.Kind kind, ResolveInfo resolveInfo) {
        this.provider = provider;
        this.kind = kind;
        this.resolveInfo = resolveInfo;
    }

    /**
     * Returns null when either resolveInfo or its activityInfo is missing.
     */
    public String getPackageName() {
        ActivityInfo info = resolveInfo == null ? null : resolveInfo.activityInfo;
        return info == null ? null : info.packageName;
    }

    public String getClassName() {
        ActivityInfo info = resolveInfo == null ? null : resolveInfo.activityInfo;
        return info == null ? null : info.name;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an item without resolveInfo matches the pair
     * (null, null).
     */
    public boolean resolveInfoEquals(String packageName, String className) {
        return TextUtils.equals(packageName, getPackageName()) && TextUtils.equals(className, getClassName());
    }

    public void loadIcon(PackageManager pm, ImageView view, RequestManager requestManager) {
        // Cancels any pending Glide load into this view first, so a late image cannot overwrite
        // the drawable set below.
        requestManager.clear(view);
        view.setImageDrawable(resolveInfo == null ? null : resolveInfo.loadIcon(pm));
    }

    public void loadLabel(PackageManager pm, TextView view) {
        view.setText(resolveInfo == null ? null : resolveInfo.loadLabel(pm));
    }

    public boolean hasAltResolveInfo() {
        return !altResolveInfos.isEmpty();
    }

    /**
     * Shows this item and its alternative activities in a popup under the anchor; picking one
     * calls the listener with an item for that activity. Returns the popup, or null when there is
     * nothing to choose from.
     */
    public PopupWindow showAltResolveInfo(View anchor, RequestManager requestManager, final OnAltClickListener listener) {
        // A detached anchor has no window token, so a popup cannot be shown on it.
        if (!hasAltResolveInfo() || anchor == null || anchor.getWindowToken() == null) {
            return null;
        }
        Context context = anchor.getContext();
        PackageManager pm = context.getPackageManager();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(context.getResources().getColor(R.color.default_background));
        // Focusable, sized to its content.
        final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // The item's own activity comes first, followed by the alternatives; with two alternatives
        // the list holds three rows.
        List<ResolveInfo> all = new ArrayList<>(altResolveInfos.size() + 1);
        all.add(resolveInfo);
        all.addAll(altResolveInfos);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (ResolveInfo info : all) {
            // Each row gets a fresh item with the same provider and kind but no alternatives, so
            // the listener receives exactly the activity that was tapped.
            final AppShareItem item = new AppShareItem(provider, kind, info);
            // Inflated without attaching so the list's layout params apply; the row is added
            // explicitly below.
            View row = inflater.inflate(R.layout.share_item, list, false);
            item.loadIcon(pm, (ImageView) row.findViewById(android.R.id.icon), requestManager);
            item.loadLabel(pm, (TextView) row.findViewById(android.R.id.text1));
            row.setOnClickListener(v -> {
                // The popup is dismissed before the listener runs, so the listener never sees it
                // still open.
                popup.dismiss();
                listener.onSelected(item);
            });
            list.addView(row);
        }
        // Shown only after every row is added, so the wrap-content size covers all rows.
        popup.showAsDropDown(anchor);
        return popup;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        // The kind is stored by its enum ordinal, which createFromParcel maps back through
        // values(); -1 stands for null.
        dest.writeInt(kind == null ? -1 : kind.ordinal());
        dest.writeParcelable(resolveInfo, flags);
        // This must stay last, matching the read order in createFromParcel.
        dest.writeTypedList(altResolveInfos);
    }

    public static final Creator<AppShareItem> CREATOR = new Creator<AppShareItem>() {
        @Override
        public AppShareItem createFromParcel(Parcel source) {
            String provider = source.readString();
            int kindIndex = source.readInt();
            ResolveInfo info = source.readParcelable(ResolveInfo.class.getClassLoader());
            AppShareItem item = new AppShareItem(provider,
                    kindIndex < 0 ? null : ProcessingResultEvent.Kind.values()[kindIndex], info);
            // Reads straight into the final list that the constructor created.
            source.readTypedList(item.altResolveInfos, ResolveInfo.CREATOR);
            return item;
        }

        @Override
        public AppShareItem[] newArray(int size) {
            return new AppShareItem[size];
        }
    };
}
