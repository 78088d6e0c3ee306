package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the photo chooser's app bar: reports when it becomes expanded, collapsed or stands in
 * between, fades the preview badges with the collapse, and shows the small overlay preview once
 * the large preview has collapsed away (unless its image failed to load). While the overlay is
 * disabled the last offset is kept in pendingOffset, to be replayed when it is enabled again.
 * Every offset is also passed on to childListener.
 */
public class PhotoChooserOverlayOffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED, IDLE, COLLAPSED
    }

    public final Context context;
    public final boolean multiTemplate;

    public boolean overlayEnabled;
    public int pendingOffset = Integer.MIN_VALUE;
    public int overlaySize;
    public AtomicBoolean overlayLoadFailed;
    public View overlayContainer;
    public ImageView overlayView;
    public View previewFrame;
    public List<CollapsingView> collapsingViews;
    public AppBarLayout appBarLayout;
    public CoordinatorLayout coordinatorLayout;
    public CollapsingToolbarLayout collapsingToolbar;
    public int previewSide;
    public boolean lockProCombo;
    public int toolbarHeight;
    /**
     * Extra distance before the end of the scroll range that already counts as collapsed.
     */
    public int collapsedThreshold;
    public AppBarLayout.OnOffsetChangedListener childListener;
    public ViewVisibilitySwitcher visibilitySwitcher;
    public OnStateChangeListener stateChangeListener;
    public State state;

    public PhotoChooserOverlayOffsetChangedListener(Context context, boolean multiTemplate) {
        this.context = context;
        this.multiTemplate = multiTemplate;
    }

    public void setConfig(boolean overlayEnabled, int overlaySize, AtomicBoolean overlayLoadFailed,
                          View overlayContainer, ImageView overlayView, View previewFrame,
                          List<CollapsingView> collapsingViews, AppBarLayout appBarLayout,
                          CoordinatorLayout coordinatorLayout, CollapsingToolbarLayout collapsingToolbar,
                          int previewSide, boolean lockProCombo, int toolbarHeight, int collapsedThreshold,
                          AppBarLayout.OnOffsetChangedListener childListener,
                          ViewVisibilitySwitcher visibilitySwitcher, OnStateChangeListener stateChangeListener) {
        this.overlayEnabled = overlayEnabled;
        this.overlaySize = overlaySize;
        this.overlayLoadFailed = overlayLoadFailed;
        this.overlayContainer = overlayContainer;
        this.overlayView = overlayView;
        this.previewFrame = previewFrame;
        this.collapsingViews = collapsingViews;
        this.appBarLayout = appBarLayout;
        this.coordinatorLayout = coordinatorLayout;
        this.collapsingToolbar = collapsingToolbar;
        this.previewSide = previewSide;
        this.lockProCombo = lockProCombo;
        this.toolbarHeight = toolbarHeight;
        this.collapsedThreshold = collapsedThreshold;
        this.childListener = childListener;
        this.visibilitySwitcher = visibilitySwitcher;
        this.stateChangeListener = stateChangeListener;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        if (childListener != null) {
            childListener.onOffsetChanged(appBarLayout, offset);
        }
        if (!overlayEnabled) {
            pendingOffset = offset;
            return;
        }

        int range = appBarLayout.getTotalScrollRange();
        State newState = offset >= 0 ? State.EXPANDED
                : (range > 0 && offset <= collapsedThreshold - range) ? State.COLLAPSED : State.IDLE;

        // Badges fade out over the scroll range.
        float fraction = range > 0 ? Math.min(1f, -offset / (float) range) : 0f;
        if (collapsingViews != null) {
            for (CollapsingView view : collapsingViews) {
                if (overlayContainer == null || !CollapsingCompositionLayout.isDescendant(view.view, overlayContainer)) {
                    view.setAlpha(1f - fraction);
                }
            }
        }

        if (overlayContainer != null) {
            // The locked combo preview and a failed overlay image are never shown. Otherwise the
            // visibility switcher swaps preview and overlay; without one the overlay shows while
            // collapsed.
            boolean failed = overlayLoadFailed != null && overlayLoadFailed.get();
            if (failed || lockProCombo) {
                overlayContainer.setVisibility(View.GONE);
            } else if (visibilitySwitcher == null) {
                overlayContainer.setVisibility(newState == State.COLLAPSED ? View.VISIBLE : View.GONE);
            }
        }

        if (newState != state) {
            state = newState;
            if (stateChangeListener != null) {
                stateChangeListener.onStateChanged(newState);
            }
        }
    }

    public interface OnStateChangeListener {
        void onStateChanged(State state);
    }
}
