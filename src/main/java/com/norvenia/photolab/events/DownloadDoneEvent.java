package com.norvenia.photolab.events;

import android.net.Uri;

import java.io.File;

/**
 * A finished save to the gallery: its file and uri, and whether it was an automatic save.
 */
public class DownloadDoneEvent extends BaseEvent {

    public final File file;
    public final Uri uri;
    public final boolean autoDownload;

    public DownloadDoneEvent(double sessionId, File file, Uri uri, boolean autoDownload) {
        super(sessionId);
        this.file = file;
        this.uri = uri;
        this.autoDownload = autoDownload;
    }
}
