/*
 * Event that carries the session id, the intent and the parsed web combo builder data of a
 * deeplink that could not be opened.
 */
package com.norvenia.photolab.events;

import android.content.Intent;

import com.norvenia.photolab.utils.WebComboBuilderUtils;

/**
 * A web combo builder deeplink could not be opened.
 */
public class WebDeeplinkErrorEvent extends BaseEvent {
    public final Intent intent;
    public final WebComboBuilderUtils.Data data;

    public WebDeeplinkErrorEvent(double sessionId, Intent intent, WebComboBuilderUtils.Data data) {
        super(sessionId);
        this.intent = intent;
        this.data = data;
    }
}
