package com.norvenia.photolab.diffutil;

import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.loaders.DataLoading;

/**
 * Computes a diff off the main thread and applies the new data with it to a list holder. Only the
 * latest request is applied; a holder with no data yet gets the data at once, with no diff.
 */
public class AsyncDiffSetter<T> implements AsyncDiffProcessor.OnDiffCalculated {

    public final DataLoading<T> target;
    public AsyncDiffProcessor processor;
    private ExtDiffCallback<T> pending;

    public AsyncDiffSetter(DataLoading<T> target) {
        this.target = target;
    }

    /**
     * Call on the main thread.
     */
    public void apply(ExtDiffCallback<T> callback) {
        if (!target.hasPendingData()) {
            if (processor != null) {
                processor.interrupt();
                processor = null;
            }
            pending = null;
            target.applyDiff(callback.newData, null);
            return;
        }
        pending = callback;
        processor = new AsyncDiffProcessor(processor, callback, this);
        processor.start();
    }

    @Override
    public void onDiffResult(AsyncDiffProcessor processor, DiffUtil.DiffResult result) {
        // A result of a replaced processor is stale.
        if (processor != this.processor || pending == null) {
            return;
        }
        ExtDiffCallback<T> callback = pending;
        pending = null;
        this.processor = null;
        target.applyDiff(callback.newData, result);
    }
}
