/*
 * Shows a bottom sheet of the apps that can take a link, and sends the link to the app picked. The
 * fragment has no view of its own: it builds the BottomSheetDialog in onActivityCreated and
 * removes itself when the sheet is dismissed. The app list is loaded on a background task and
 * fills the adapter when it is done. onDestroy cancels that task and closes the sheet, so the
 * sheet lasts only as long as the fragment.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A sheet of the apps a link can be sent to; picking one sends the link to it. The fragment owns
 * the sheet dialog (so show can be a static helper) and leaves with it.
 */
public class ShareBottomSheetDialogFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(ShareBottomSheetDialogFragment.class);

    public ShareAppsAdapter appsAdapter;
    public ShareHelper.LoadAppsListAsyncTask loadTask;
    public BottomSheetDialog dialog;

    public static ShareBottomSheetDialogFragment show(FragmentManager fm, String link) {
        Bundle args = new Bundle();
        args.putString("link", link);
        ShareBottomSheetDialogFragment fragment = new ShareBottomSheetDialogFragment();
        fragment.setArguments(args);
        // Returns null when Utils.showDialogFragment reports that the fragment wasn't shown.
        return Utils.showDialogFragment(fm, fragment, TAG) ? fragment : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.share_list, null, false);
        dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(view);
        // Closing the sheet by back, swipe or a tap outside also removes the fragment.
        dialog.setOnDismissListener(d -> dismissAllowingStateLoss());
        bindList(view);
        dialog.show();
    }

    /**
     * Fragment has no such method of its own; this one removes the fragment. The isAdded check
     * makes a second call after removal do nothing.
     */
    public void dismissAllowingStateLoss() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public final void bindList(View view) {
        final String link = requireArguments().getString("link");
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        appsAdapter = new ShareAppsAdapter(requireContext(), Glide.with(this), (holder, v) -> {
            // appsAdapter is null once onDestroy has run, so a late tap does nothing.
            AppShareItem item = appsAdapter == null ? null : appsAdapter.getItem(holder.getAdapterPosition());
            if (item == null || UtilsCommon.isDead(this)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link);
            // Sends straight to the listed activity instead of showing the system chooser.
            intent.setClassName(item.getPackageName(), item.getClassName());
            // A failed start, such as the app having been removed, is only printed, and the sheet
            // still closes after it.
            try {
                startActivity(intent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            dismissAllowingStateLoss();
        });
        recyclerView.setAdapter(appsAdapter);
        loadTask = new ShareHelper.LoadAppsListAsyncTask(requireContext(), null, null, ProcessingResultEvent.Kind.URL,
                appsList -> {
                    // Results that arrive after the fragment is gone, or after onDestroy cleared
                    // the adapter, are dropped.
                    if (!UtilsCommon.isDead(this) && appsAdapter != null) {
                        appsAdapter.setItems(appsList);
                    }
                });
        // Runs on the shared Utils.EXECUTOR rather than the task's default serial executor.
        loadTask.executeOnExecutor(Utils.EXECUTOR);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Cancelled with interruption, so a load still running stops, and its result callback
            // is not run.
            loadTask.cancel(true);
            loadTask = null;
        }
        if (dialog != null) {
            // The listener is removed first so that this dismiss doesn't start a second removal of
            // a fragment that is already being destroyed.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        appsAdapter = null;
        super.onDestroy();
    }
}
