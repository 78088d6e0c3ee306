package com.norvenia.photolab.events;

/**
 * The comment count of a composition changed.
 */
public class CommentsCountChangedEvent {
    public final long id;
    public final int count;

    public CommentsCountChangedEvent(long id, int count) {
        this.id = id;
        this.count = count;
    }
}
