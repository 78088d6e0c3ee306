/*
 * Event with the session id and the error thrown when sharing a web combo failed.
 */
package com.norvenia.photolab.events;

/**
 * Sharing a web combo failed.
 */
public class WebComboBuilderShareErrorEvent extends BaseEvent {
    public final Throwable error;

    public WebComboBuilderShareErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
