package com.norvenia.photolab.events;

/**
 * The description of a composition was edited.
 */
public class DescriptionChangedEvent {
    public final long id;
    public final String description;

    public DescriptionChangedEvent(long id, String description) {
        this.id = id;
        this.description = description;
    }
}
