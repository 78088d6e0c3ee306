package com.norvenia.photolab.events;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the EventBus events that belong to one session (a processing run, a share, ...).
 * Receivers drop events whose sessionId is not theirs.
 */
public class BaseEvent {

    public static final double DEFAULT_SESSION_ID = -1.0;

    // Seeded with the clock, so ids stay unique across process restarts (saved states keep them).
    private static final AtomicLong sLastId = new AtomicLong(System.currentTimeMillis());

    public final double sessionId;

    public BaseEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    public static double newSessionId() {
        return (double) sLastId.incrementAndGet();
    }

    public static double getDefaultSessionId() {
        return DEFAULT_SESSION_ID;
    }
}
