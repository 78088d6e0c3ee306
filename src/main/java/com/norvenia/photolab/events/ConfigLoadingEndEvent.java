package com.norvenia.photolab.events;

/**
 * The config sync service finished; success when the config was loaded without an error.
 */
public class ConfigLoadingEndEvent {
    public final Throwable error;
    public final boolean success;

    public ConfigLoadingEndEvent(Throwable error, boolean loaded) {
        this.error = error;
        this.success = loaded && error == null;
    }
}
