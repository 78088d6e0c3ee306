package com.norvenia.photolab.events;

import androidx.core.app.TaskStackBuilder;

/**
 * A deeplink was resolved into a stack of screens to start.
 */
public class StartFromDeeplinkEvent extends BaseEvent {
    public final TaskStackBuilder taskStackBuilder;

    public StartFromDeeplinkEvent(double sessionId, TaskStackBuilder taskStackBuilder) {
        super(sessionId);
        this.taskStackBuilder = taskStackBuilder;
    }
}
