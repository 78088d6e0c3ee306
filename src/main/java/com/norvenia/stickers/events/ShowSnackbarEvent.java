package com.norvenia.stickers.events;

/**
 * Posted (sticky) on the EventBus; the visible screen that has a snackbar parent shows it.
 */
public class ShowSnackbarEvent {

    public final CharSequence message;
    public final boolean shortDuration;

    public ShowSnackbarEvent(CharSequence message, boolean shortDuration) {
        this.message = message;
        this.shortDuration = shortDuration;
    }
}
