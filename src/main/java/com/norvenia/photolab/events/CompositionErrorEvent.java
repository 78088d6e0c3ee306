/*
 * Wraps a composition failure with its session id, so receivers of other sessions can drop it.
 */
package com.norvenia.photolab.events;

/**
 * Creating a composition failed.
 */
public class CompositionErrorEvent extends BaseEvent {
    public final Throwable error;

    public CompositionErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
