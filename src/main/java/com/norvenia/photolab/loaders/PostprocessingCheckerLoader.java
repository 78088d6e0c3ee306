/*
 * Finds in the background which postprocessing kinds have tabs for the given mode, face flags and
 * source params, by asking Settings for each kind's tabs in turn. The set is kept in result and
 * redelivered on restart. A content change noted while stopped triggers a fresh load on the next
 * start.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;

import java.util.EnumSet;
import java.util.Set;

/**
 * The postprocessing kinds that have at least one tab of effects for a result: mode is the
 * number of source photos (or the last effect), faceFlags the faces found in them.
 */
public class PostprocessingCheckerLoader extends AsyncTaskLoader<Set<Postprocessing.Kind>> {

    public final int mode;
    public final int faceFlags;
    public final boolean sourceParams;
    public Set<Postprocessing.Kind> result;

    public PostprocessingCheckerLoader(Context context, int mode, int faceFlags, boolean sourceParams) {
        super(context);
        this.mode = mode;
        this.faceFlags = faceFlags;
        this.sourceParams = sourceParams;
    }

    @Override
    public Set<Postprocessing.Kind> loadInBackground() {
        // EnumSet keeps kinds in declaration order; an empty set means no kind has tabs, and it is
        // still cached because it is not null.
        Set<Postprocessing.Kind> kinds = EnumSet.noneOf(Postprocessing.Kind.class);
        for (Postprocessing.Kind kind : Postprocessing.Kind.values()) {
            PostprocessingTab[] tabs = Settings.getPostprocessingTabs(getContext(), kind, mode, faceFlags, sourceParams);
            // Null and empty tab arrays both leave the kind out.
            if (tabs != null && tabs.length > 0) {
                kinds.add(kind);
            }
        }
        return kinds;
    }

    @Override
    public void deliverResult(Set<Postprocessing.Kind> data) {
        if (isReset()) return;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // The cached set is delivered first, then a reload runs if there was none yet or the
        // content changed since the last start.
        if (result == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        onStopLoading();
        result = null;
    }
}
