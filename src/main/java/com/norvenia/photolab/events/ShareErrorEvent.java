/*
 * Pairs a share failure with its session id, so only that share's receiver reacts.
 */
package com.norvenia.photolab.events;

/**
 * Preparing a share failed.
 */
public class ShareErrorEvent extends BaseEvent {
    public final Throwable error;

    public ShareErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
