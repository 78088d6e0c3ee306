/*
 * Shows the processing stage and, when a total is known, a bar of how far it got. updateProgress
 * saves each event, so an event that comes before the view exists, or while it is gone, is applied
 * again in onViewCreated. onDestroyView clears the view fields, and updateProgress only stores the
 * event until there is a view again.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The result screen while the photo is being processed: the stage and, when known, how far it
 * got.
 */
public class ResultProgressFragment extends Fragment {

    public static final String TAG = UtilsCommon.getTag(ResultProgressFragment.class);

    public ProgressBar progressBar;
    public TextView stateView;
    public ProcessingProgressEvent lastEvent;

    public static ResultProgressFragment createFragment(TemplateModel template, AdType adType, double sessionId) {
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        // putParcelable takes a Parcelable, so adType is cast; a null adType passes the cast as
        // null.
        args.putParcelable(AdType.EXTRA, (Parcelable) adType);
        args.putDouble("session_id", sessionId);
        ResultProgressFragment fragment = new ResultProgressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.result_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress);
        stateView = view.findViewById(R.id.text);
        // Brings a new view up to the last event sent while there was no view.
        if (lastEvent != null) {
            updateProgress(lastEvent);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared so updateProgress sees there is no view and only stores the event.
        progressBar = null;
        stateView = null;
        super.onDestroyView();
    }

    public void updateProgress(ProcessingProgressEvent event) {
        lastEvent = event;
        // A null event also replaces lastEvent, so a view created later shows its layout defaults.
        if (progressBar == null || event == null) {
            return;
        }
        // A total of 0 or less makes the bar indeterminate and leaves its max and progress as they
        // were.
        boolean known = event.total > 0;
        progressBar.setIndeterminate(!known);
        if (known) {
            progressBar.setMax(event.total);
            // Clamped to the total: total 10 and progress 12 sets 10 of 10.
            progressBar.setProgress(Math.min(event.progress, event.total));
        }
        stateView.setText(getStateText(event.state));
    }

    /**
     * A null state, or any state not listed, reads as preparing.
     */
    public static int getStateText(ProcessingProgressState state) {
        if (state == null) {
            return R.string.processing_state_preparing;
        }
        switch (state) {
            case UPLOADING:
                return R.string.processing_state_uploading;
            case PROCESSING:
                return R.string.processing_state_processing;
            case DOWNLOADING:
            // DONE shares the downloading text.
            case DONE:
                return R.string.processing_state_downloading;
            case PREPARING:
            default:
                return R.string.processing_state_preparing;
        }
    }
}
