package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.util.List;

/**
 * A cursor that carries the resolver and the uris whose changes make its data stale, so a loader
 * can watch them on any API level.
 */
public class CompatCursor extends CursorWrapper {

    public final ContentResolver contentResolver;
    public final List<Uri> notificationUris;

    public CompatCursor(Cursor cursor, ContentResolver contentResolver, List<Uri> notificationUris) {
        super(cursor);
        this.contentResolver = contentResolver;
        this.notificationUris = notificationUris;
    }
}
