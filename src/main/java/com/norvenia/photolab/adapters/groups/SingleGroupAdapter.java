package com.norvenia.photolab.adapters.groups;

/**
 * A group of at most one row; the row is valid while the subclass reports it.
 */
public abstract class SingleGroupAdapter extends GroupAdapter {

    @Override
    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }
}
