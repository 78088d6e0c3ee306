package com.norvenia.photolab.events;

import android.net.Uri;

import java.io.File;

/**
 * Download outcome; success is reported alongside the file and uri passed in.
 */
public class DownloadDoneEvent extends BaseEvent {

    public final File file;
    public final Uri uri;
    public final boolean success;

    public DownloadDoneEvent(double eventTime, File file, Uri uri, boolean success) {
        super(eventTime);
        this.file = file;
        this.uri = uri;
        this.success = success;
    }
}
