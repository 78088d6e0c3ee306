/*
 * Lists the layouts of the activity's chosen style in a horizontal strip and keeps the pick in
 * step in three places: viewModel.selectedLayoutId, the group's selectedId and the preview
 * fragment in inner_fragment_container. A tap selects a layout, and a tap on the layout already
 * selected clears the pick to -1. When the view is created, a pick stored in the view model is
 * restored, and its preview is pushed in a posted runnable instead of during this call.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.adapters.groups.NeuroPortraitLayoutGroup;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The layouts of the portrait's style (from the config), one of which can be picked.
 */
public class NeuroPortraitLayoutListFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(NeuroPortraitLayoutListFragment.class);

    /**
     * Created in onViewCreated; the click handler checks it for null before using it.
     */
    public NeuroPortraitLayoutGroup group;

    public static NeuroPortraitLayoutListFragment newInstance() {
        return new NeuroPortraitLayoutListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.neuro_portrait_layout_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) requireActivity();
        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

        // The item is looked up from the holder's position at tap time, and a null item drops the
        // tap. Tapping the id already selected passes null, which clears the pick.
        group = new NeuroPortraitLayoutGroup(activity, Glide.with(this), (holder, v) -> {
            if (UtilsCommon.isDead(this) || group == null) {
                return;
            }
            NeuroLayout layout = group.getItem(holder.getAdapterPosition());
            if (layout == null) {
                return;
            }
            select(activity, layout.id == group.selectedId ? null : layout);
        });
        // Taken from the view model, so the pick outlives a recreation of this fragment; -1 means
        // none.
        group.selectedId = activity.viewModel.selectedLayoutId;

        Settings.NeuroPortrait.Style style = Settings.getNeuroPortraitStyle(activity, activity.viewModel.styleId);
        // A missing style, or a style with no layouts, gives an empty list rather than null, so
        // setItems always receives a list.
        List<NeuroLayout> layouts = style == null || style.layouts == null
                ? Collections.<NeuroLayout>emptyList() : Arrays.asList(style.layouts);
        group.setItems(layouts);
        list.setAdapter(group);

        if (group.selectedId != -1) {
            // Only a layout whose id equals the stored id is sent to the preview; if no layout
            // matches, nothing is posted and the preview stays as it was.
            for (NeuroLayout layout : layouts) {
                if (layout.id == group.selectedId) {
                    final NeuroLayout selected = layout;
                    view.post(() -> showInView(activity, selected));
                }
            }
        }
    }

    /**
     * Null maps to -1. The id is written to the view model and then to the group so the two agree,
     * and the strip is redrawn before the preview is updated.
     */
    public final void select(NeuroPortraitLayoutActivity activity, NeuroLayout layout) {
        int id = layout == null ? -1 : layout.id;
        activity.viewModel.selectedLayoutId = id;
        group.selectedId = id;
        group.notifyGroupChanged();
        showInView(activity, layout);
    }

    /**
     * The preview fragment is looked up by container id on each call instead of being held. If
     * that container holds anything other than the view fragment, or nothing, the call does
     * nothing.
     */
    public static void showInView(NeuroPortraitLayoutActivity activity, NeuroLayout layout) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
        if (fragment instanceof NeuroPortraitLayoutViewFragment) {
            ((NeuroPortraitLayoutViewFragment) fragment).showLayout(layout);
        }
    }
}
