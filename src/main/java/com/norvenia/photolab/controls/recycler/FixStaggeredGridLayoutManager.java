package com.norvenia.photolab.controls.recycler;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Staggered grid that survives RecyclerView's inconsistency errors during layout, which happen
 * when the data changes while a layout pass is running.
 */
public class FixStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    public static final String TAG = UtilsCommon.getTag(FixStaggeredGridLayoutManager.class);

    public FixStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    /**
     * Largest position of the array, -1 for none.
     */
    public static int maxPosition(int[] positions) {
        int max = -1;
        if (positions != null) {
            for (int position : positions) {
                max = Math.max(max, position);
            }
        }
        return max;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "onLayoutChildren", e);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
