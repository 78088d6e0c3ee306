/*
 * Hands the composition the server returned to the session that asked for it; receivers compare
 * sessionId and ignore events of other sessions.
 */
package com.norvenia.photolab.events;

import com.norvenia.photolab.models.CompositionModel;

/**
 * A composition was created on the server.
 */
public class CompositionEvent extends BaseEvent {
    public final CompositionModel composition;

    public CompositionEvent(double sessionId, CompositionModel composition) {
        super(sessionId);
        this.composition = composition;
    }
}
