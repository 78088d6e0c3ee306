package com.norvenia.photolab.adapters;

/**
 * Reports item drags in a list. onItemMoveStarted is asked before the first move of a drag and
 * may veto it by returning true; onItemMoved reports the finished move.
 */
public interface DragNDropListener {
    boolean onItemMoveStarted(int from, int to);

    void onItemMoved(int from, int to);
}
