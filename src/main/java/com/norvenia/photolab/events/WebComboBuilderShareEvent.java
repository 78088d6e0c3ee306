package com.norvenia.photolab.events;

/**
 * A web combo was shared; url is the page to open.
 */
public class WebComboBuilderShareEvent extends BaseEvent {
    public final String url;

    public WebComboBuilderShareEvent(double sessionId, String url) {
        super(sessionId);
        this.url = url;
    }
}
