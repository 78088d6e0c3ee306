/*
 * Holds the neuro portrait layout screen's inputs and the picked layout id across configuration
 * changes. The Factory builds the model from its constructor arguments, onSaveInstanceState writes
 * the picked id to the state bundle, and the constructor reads it back.
 */
package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;

/**
 * State of the neuro portrait layout screen that outlives recreation: the photo, the portrait
 * result, the style and the layout the user picked (-1 for none).
 */
public class NeuroLayoutsViewModel extends ViewModel {

    /**
     * Bundle key under which the picked layout id survives process death.
     */
    private static final String KEY_SELECTED_LAYOUT_ID = "neuro_selected_layout_id";

    public final Context appContext;
    public final CropNRotateModel cropModel;
    public final ProcessingResultEvent processingEvent;
    public final int styleId;
    public int selectedLayoutId;

    public NeuroLayoutsViewModel(Context context, CropNRotateModel cropModel, ProcessingResultEvent processingEvent,
                                 int styleId, Bundle savedInstanceState) {
        // The application context is kept because the model outlives the activity that created it.
        this.appContext = context.getApplicationContext();
        this.cropModel = cropModel;
        this.processingEvent = processingEvent;
        this.styleId = styleId;
        // The bundle is read only when the provider builds a new instance, such as after process
        // death; a model kept across a rotation keeps its current id. -1 means no layout is
        // picked.
        this.selectedLayoutId = savedInstanceState != null
                ? savedInstanceState.getInt(KEY_SELECTED_LAYOUT_ID, -1) : -1;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SELECTED_LAYOUT_ID, selectedLayoutId);
    }

    public static class Factory implements ViewModelProvider.Factory {
        private final Context context;
        private final CropNRotateModel cropModel;
        private final ProcessingResultEvent processingEvent;
        private final int styleId;
        private final Bundle savedInstanceState;

        public Factory(Context context, CropNRotateModel cropModel, ProcessingResultEvent processingEvent,
                       int styleId, Bundle savedInstanceState) {
            this.context = context;
            this.cropModel = cropModel;
            this.processingEvent = processingEvent;
            this.styleId = styleId;
            this.savedInstanceState = savedInstanceState;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // isAssignableFrom accepts this class or any supertype such as ViewModel; any other
            // requested class throws.
            if (!modelClass.isAssignableFrom(NeuroLayoutsViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass);
            }
            return (T) new NeuroLayoutsViewModel(context, cropModel, processingEvent, styleId, savedInstanceState);
        }
    }
}
