/*
 * DiffUtil callback over two arrays of long values, where a null array counts as empty. Items
 * match when their values are equal, and matching items are always reported unchanged, so no
 * change events come out.
 */
package com.norvenia.photolab.diffutil;

public class LongDiffUtil extends ExtDiffCallback<long[]> {

    public LongDiffUtil(long[] oldData, long[] newData) {
        super(oldData, newData);
    }

    @Override
    public int getOldListSize() {
        return oldData == null ? 0 : oldData.length;
    }

    @Override
    public int getNewListSize() {
        return newData == null ? 0 : newData.length;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldData[oldItemPosition] == newData[newItemPosition];
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return true;
    }
}
