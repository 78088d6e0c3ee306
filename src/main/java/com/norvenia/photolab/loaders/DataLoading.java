/*
 * Target that applies a new list together with its DiffUtil result.
 */
package com.norvenia.photolab.loaders;

import androidx.recyclerview.widget.DiffUtil;

public interface DataLoading<T> {
    void applyDiff(T list, DiffUtil.DiffResult result);

    boolean hasPendingData();
}
