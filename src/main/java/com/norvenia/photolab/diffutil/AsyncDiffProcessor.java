/*
 * Runs DiffUtil.calculateDiff on its own thread once started, then posts the result to the
 * listener on the main looper along with this processor. Constructing a new processor interrupts a
 * previous one that has not yet terminated.
 */
package com.norvenia.photolab.diffutil;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.DiffUtil;

public class AsyncDiffProcessor extends Thread {
    public final DiffUtil.Callback callback;
    public final OnDiffCalculated listener;

    public AsyncDiffProcessor(AsyncDiffProcessor previous, DiffUtil.Callback cb,
                              OnDiffCalculated listener) {
        if (previous != null && previous.getState() != State.TERMINATED) {
            previous.interrupt();
        }
        callback = cb;
        this.listener = listener;
    }

    @Override
    public void run() {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);
        // The listener is called on the main thread, not on this worker thread.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDiffResult(AsyncDiffProcessor.this, diffResult);
                    }
                });
    }

    public interface OnDiffCalculated {
        void onDiffResult(AsyncDiffProcessor processor, DiffUtil.DiffResult result);
    }
}
