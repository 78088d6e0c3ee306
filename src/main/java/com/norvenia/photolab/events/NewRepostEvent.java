package com.norvenia.photolab.events;

/**
 * The repost count of a composition changed.
 */
public class NewRepostEvent {
    public final long id;
    public final int count;

    public NewRepostEvent(long id, int count) {
        this.id = id;
        this.count = count;
    }
}
