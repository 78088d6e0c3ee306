/*
 * Shows the processed portrait from the activity's view model, with an overlay for the layout
 * picked in the list fragment, and leads on to sharing. The list fragment drives the overlay
 * through showLayout, which acts only while layoutPreview is set, that is between onViewCreated
 * and onDestroyView. The share button reads the style id and layout id from the view model at tap
 * time, so it sends whatever is picked at that moment.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The portrait with the preview of the layout picked below it, and the way on to sharing.
 */
public class NeuroPortraitLayoutViewFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(NeuroPortraitLayoutViewFragment.class);

    /**
     * Non-null only between onViewCreated and onDestroyView, and showLayout relies on that to skip
     * calls made without a view.
     */
    public ImageView layoutPreview;

    /**
     * The template travels in the arguments and is read back only when share is tapped.
     */
    public static NeuroPortraitLayoutViewFragment newInstance(TemplateModel template) {
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        NeuroPortraitLayoutViewFragment fragment = new NeuroPortraitLayoutViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.neuro_portrait_layout_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) requireActivity();
        ImageView image = view.findViewById(R.id.preview_large);
        layoutPreview = view.findViewById(R.id.preview_overlay);
        // The full portrait is loaded once here; only the overlay changes when the pick changes.
        GlideUtils.load(Glide.with(this), activity.viewModel.processingEvent.resultUri).into(image);

        view.findViewById(R.id.share).setOnClickListener(v -> {
            // Nothing happens when the fragment is reported dead or isRecentAction returns true;
            // otherwise the action time is stamped before the launch.
            if (UtilsCommon.isDead(this) || activity.isRecentAction()) {
                return;
            }
            activity.updateActionTime();
            TemplateModel template = requireArguments().getParcelable(TemplateModel.EXTRA);
            // -1 means no layout is picked and is sent as null rather than "-1"; layout 12, for
            // example, is sent as "12", and the style id is always sent as a string.
            int layoutId = activity.viewModel.selectedLayoutId;
            Intent intent = ShareActivity.buildLaunchIntent(activity, BaseEvent.newSessionId(), template,
                    activity.viewModel.processingEvent, null, null, null, activity.mWatermarkRemoved,
                    activity.mDownloadedFilePath, "neuro_portraits", null,
                    String.valueOf(activity.viewModel.styleId), layoutId == -1 ? null : String.valueOf(layoutId));
            activity.attachThemeExtra(intent);
            // Started through the activity with request code 7867, so the result reaches the
            // activity, not this fragment.
            activity.startActivityForResult(intent, 7867);
        });
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is destroyed, so a late showLayout call from the list returns
        // early and does not touch a dead view.
        layoutPreview = null;
        super.onDestroyView();
    }

    /** Shows the preview of the picked layout (null hides it). */
    public void showLayout(NeuroLayout layout) {
        if (layoutPreview == null) {
            return;
        }
        if (layout == null) {
            layoutPreview.setVisibility(View.GONE);
            return;
        }
        layoutPreview.setVisibility(View.VISIBLE);
        // The overlay is made visible before the load starts. Because Glide is bound to this
        // fragment, the load is dropped if the fragment goes away.
        Glide.with(this).load(layout.previewUrl).into(layoutPreview);
    }
}
