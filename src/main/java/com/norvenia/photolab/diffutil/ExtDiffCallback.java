package com.norvenia.photolab.diffutil;

import androidx.recyclerview.widget.DiffUtil;

/**
 * A DiffUtil callback that keeps both data sets, so the new one can be applied with the result.
 */
public abstract class ExtDiffCallback<T> extends DiffUtil.Callback {
    public final T oldData;
    public final T newData;

    public ExtDiffCallback(T oldData, T newData) {
        this.oldData = oldData;
        this.newData = newData;
    }
}
