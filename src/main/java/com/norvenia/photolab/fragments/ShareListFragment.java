/*
 * Shows a horizontal strip of share targets for the result held by ShareActivity: a
 * save-to-gallery entry at position 0, then the apps that can take the result. onViewCreated
 * builds both group adapters and wraps them in one GroupRecyclerViewAdapter. Each onResume starts
 * a background task that fills the apps group, and onPause cancels it if it is still running.
 * Picking an app records its package and class before sharing, so the next onResume can scroll
 * back to that app.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareListFragment extends ToolbarFragment {

    /**
     * Also passed to GroupRecyclerViewAdapter as its tag.
     */
    public static final String TAG = UtilsCommon.getTag(ShareListFragment.class);

    public RecyclerView recyclerView;
    /**
     * Kept so that onPause can cancel a load that has not finished.
     */
    public ShareHelper.LoadAppsListAsyncTask loadAppsTask;
    public GroupRecyclerViewAdapter adapter;
    public ShareAppsAdapter appsAdapter;
    /**
     * The pending pair is set just before a share is launched and consumed once by the next
     * onResume; ignoredPackageName is copied from the arguments in onViewCreated, which runs
     * before onResume reads it.
     */
    public String pendingPackageName, pendingClassName, ignoredPackageName;

    public ShareListFragment() {
    }

    /** ignoredPackageName: an app left out of the list (it has a button of its own), or null. */
    public static ShareListFragment newInstance(TemplateModel template, String ignoredPackageName) {
        // Values go into the arguments bundle so they survive fragment recreation; the
        // "ignored_pkg" key must match the one read in onViewCreated.
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putString("ignored_pkg", ignoredPackageName);
        ShareListFragment fragment = new ShareListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A running load is cancelled so its result is not applied while paused; onResume starts a
        // fresh task anyway.
        if (loadAppsTask != null && loadAppsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadAppsTask.cancel(true);
            loadAppsTask = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending pair is non-null only after altClickListener launched a share, so this
        // scroll happens once, on coming back from the chosen app.
        if (pendingPackageName != null && pendingClassName != null) {
            if (pendingPackageName != null && pendingClassName != null) {
                try {
                    int startPos = -1;
                    // Linear search by package and class name; an app at index 2 of the apps group
                    // yields startPos 3 in the combined adapter.
                    for (int i = 0, size = appsAdapter.items.size(); i < size; i++) {
                        AppShareItem item = appsAdapter.items.get(i);
                        if (item != null && item.resolveInfoEquals(pendingPackageName, pendingClassName)) {
                            startPos = i + 1; // Should be +1 to include Save To Gallery item
                            break;
                        }
                    }

                    if (startPos != -1) {
                        recyclerView.smoothScrollToPosition(startPos);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            // Cleared so that later resumes do not scroll again.
            pendingPackageName = pendingClassName = null;
        }

        FragmentActivity activity = getActivity();
        // The share kind comes from ShareActivity's processing result URI, so apps are loaded only
        // under that activity; reloading on every resume picks up apps installed or removed while
        // the user was away.
        if (activity instanceof ShareActivity) {
            // Null rather than an empty list when there is nothing to leave out.
            List<String> ignoredPackages =
                    ignoredPackageName != null ? Collections.singletonList(ignoredPackageName) : null;
            (loadAppsTask = new ShareHelper.LoadAppsListAsyncTask(activity, ignoredPackages, null,
                    Utils.getShareKind(((ShareActivity) activity).mProcessingResult.resultUri),
                    new ShareHelper.LoadAppsListAsyncTask.OnResultCallback() {
                        @Override
                        public void onResult(final List<AppShareItem> appsList) {
                            // The task may finish after the fragment is gone; results are then
                            // dropped.
                            if (UtilsCommon.isDead(ShareListFragment.this)) {
                                return;
                            }

                            if (appsAdapter != null) {
                                appsAdapter.setItems(appsList);
                            }
                        }
                    })).executeOnExecutor(Utils.EXECUTOR);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Glide requests are tied to this fragment's lifecycle and shared by both groups.
        final RequestManager glide = Glide.with(this);

        ignoredPackageName = getArguments() != null? getArguments().getString("ignored_pkg") : null;

        final List<GroupAdapter> groups = new ArrayList<>(3);

        final ShareActivity activity = (ShareActivity) requireActivity();

        // Adapter setup below must happen on the main thread.
        Utils.assertMainThread();

        // Added first so it occupies adapter position 0, which the +1 offset in onResume depends
        // on.
        groups.add(new ShareDownloadAdapter(activity, glide, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                if (UtilsCommon.isDead(ShareListFragment.this)) {
                    return;
                }

                FragmentActivity activity = getActivity();
                if (activity instanceof ShareActivity) {
                    ((ShareActivity) activity).saveToGallery(false, false);
                }
            }
        }));

        // Shared by direct taps and by the alternative-activity picker; it stores the pending pair
        // before sharing so onResume can scroll back.
        final AppShareItem.OnAltClickListener altClickListener = item -> {
            if (UtilsCommon.isDead(ShareListFragment.this)) {
                return;
            }
            pendingPackageName = item.getPackageName();
            pendingClassName = item.getClassName();
            activity.shareToApp(activity.createShareIntent((Uri) null), item);
        };

        appsAdapter = new ShareAppsAdapter(activity, glide, new OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                if (UtilsCommon.isDead(ShareListFragment.this)) {
                    return;
                }

                if (adapter == null || appsAdapter == null) {
                    return;
                }
                // NO_POSITION means the holder is no longer bound to an item, so the tap is
                // ignored.
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // Maps the combined position to the position inside the apps group, e.g. position
                // 3 becomes positionInGroup 2.
                GroupRecyclerViewAdapter.PositionInfo pi = adapter.getPositionInfo(adapterPosition);
                if (pi == null) {
                    return;
                }

                final AppShareItem item = appsAdapter.getItem(pi.positionInGroup);
                if (item == null) {
                    return;
                }

                // If the item has an alternative activity and a picker was shown, selection is
                // left to the picker, which calls altClickListener itself; otherwise the item is
                // shared at once.
                if (item.hasAltResolveInfo() && item.showAltResolveInfo(v, glide, altClickListener) != null) {
                    return;
                }
                altClickListener.onSelected(item);
            }
        });
        groups.add(appsAdapter);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter = new GroupRecyclerViewAdapter(TAG, groups));

        // The slide-in runs only on first creation, not on restore: the list starts one display
        // width to the right and decelerates to 0 over 800 ms.
        if (savedInstanceState == null) {
            recyclerView.setTranslationX(DisplayDimension.DISPLAY_WIDTH);
            recyclerView.animate()
                    .translationX(0).setDuration(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }
}
