/*
 * Shows one finished neuro portrait and sends the user on to its layout screen or to the share
 * screen. newInstance puts the style, the result event and the crop models into the arguments, and
 * nothing is kept in fields, so getResult and getResultId can read the result back even before the
 * view exists. onViewCreated loads the result image with Glide and wires two buttons. Each button
 * handler checks the host activity and the arguments again on every tap.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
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
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The result screen of a neuro portrait: the portrait, with the way on to its layouts and to the
 * share screen.
 */
public class NeuroPortraitPreviewFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(NeuroPortraitPreviewFragment.class);

    /**
     * Everything goes into the arguments, so the framework can recreate the fragment with the same
     * style and result.
     */
    public static NeuroPortraitPreviewFragment newInstance(NeuroPortraitStyleModel style, ProcessingResultEvent result,
                                                           CropNRotateModel[] cropModels) {
        Bundle args = new Bundle();
        args.putParcelable(NeuroPortraitStyleModel.EXTRA, style);
        args.putParcelable(ProcessingResultEvent.EXTRA, result);
        args.putParcelableArray(CropNRotateModel.TAG, cropModels);
        NeuroPortraitPreviewFragment fragment = new NeuroPortraitPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ProcessingResultEvent getResult() {
        // Returns null instead of throwing when no arguments were set, unlike the requireArguments
        // call in onViewCreated.
        return getArguments() == null ? null : (ProcessingResultEvent) getArguments().getParcelable(ProcessingResultEvent.EXTRA);
    }

    public String getResultId() {
        ProcessingResultEvent result = getResult();
        return result == null ? null : result.resultId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.neuro_portrait_preview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ProcessingResultEvent result = getResult();
        // requireArguments throws for a fragment built without arguments; the style read from them
        // may still be null, and each click handler checks it.
        final NeuroPortraitStyleModel style = requireArguments().getParcelable(NeuroPortraitStyleModel.EXTRA);
        ImageView image = view.findViewById(R.id.preview_large);
        // Without a result the image view stays empty, and both buttons then do nothing.
        if (result != null) {
            GlideUtils.load(Glide.with(this), result.resultUri).into(image);
        }

        view.findViewById(R.id.edit).setOnClickListener(v -> {
            Activity activity = getActivity();
            // The activity can be gone by the time of the tap, and the layout screen needs both
            // the result and the style.
            if (UtilsCommon.isDead(activity) || result == null || style == null) {
                return;
            }
            // The style id is cast to int here, so it passes through unchanged only while it lies
            // in the int range.
            startActivity(NeuroPortraitLayoutActivity.createIntent(activity, result, style, (int) style.id));
        });
        view.findViewById(R.id.share).setOnClickListener(v -> {
            Activity activity = getActivity();
            if (UtilsCommon.isDead(activity) || result == null) {
                return;
            }
            // Sharing works without a style: the style id argument is then null. Each tap starts a
            // new session id.
            Intent intent = ShareActivity.buildLaunchIntent(activity, BaseEvent.newSessionId(), style, result,
                    null, null, null, false, null, "neuro_portraits", null,
                    style == null ? null : String.valueOf(style.id), null);
            // The theme extra is only added when the host is a ToolbarActivity.
            if (activity instanceof ToolbarActivity) {
                ((ToolbarActivity) activity).attachThemeExtra(intent);
            }
            // The share screen is started from the activity, not the fragment, so its result goes
            // to the activity's onActivityResult.
            activity.startActivityForResult(intent, 7867);
        });
    }
}
