package com.norvenia.photolab.events;

import android.net.Uri;

/**
 * Downloading the remote result at uri for sharing failed.
 */
public class WebShareErrorEvent {
    public final Uri uri;
    public final Throwable error;

    public WebShareErrorEvent(Uri uri, Throwable error) {
        this.uri = uri;
        this.error = error;
    }
}
