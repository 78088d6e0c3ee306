/*
 * Base AsyncTaskLoader that loads a value of type D from a cursor supplied by a subclass, caches
 * the last result, and reloads when the cursor's notification URIs report a change. openCursor and
 * convertCursor both run in loadInBackground. The cursor is closed right after conversion, so the
 * converted value must not depend on it staying open. The shared forceObserver is registered
 * during loading and removed on cancel, on reset, or when a result arrives after reset.
 */
package com.norvenia.photolab.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.norvenia.photolab.db.CompatCursor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public abstract class BasicCursorDataLoader<D> extends AsyncTaskLoader<D> {

    public final ForceLoadContentObserver forceObserver;
    public D data;
    public ContentResolver resolver;

    public BasicCursorDataLoader(Context context) {
        super(context);
        forceObserver = new ForceLoadContentObserver();
    }

    @Override
    public void onStartLoading() {
        // A content change recorded through forceObserver while the loader was stopped forces a
        // reload, even if a cached value exists.
        if (data == null || takeContentChanged()) {
            forceLoad();
        } else {
            deliverResult(data);
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        cancelLoad();
        unregisterObserver();
        data = null;
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            unregisterObserver();
        } else {
            this.data = data;
            // While stopped, the result is only cached, and onStartLoading delivers it later.
            if (!isStarted()) {
                return;
            }

            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(D dummy) {
        unregisterObserver();
    }

    @Override
    public D loadInBackground() {
        CompatCursor cursor = openCursor();
        try {
            cursor.getCount(); // ensure the cursor window is filled

            // Register an observer that will trigger a reload when data changes.
            resolver = cursor.contentResolver;
            if (resolver != null) {
                // Removing the observer first keeps repeated loads from registering it twice. Each
                // URI is then watched together with its descendants.
                resolver.unregisterContentObserver(forceObserver);
                List<Uri> uris = cursor.notificationUris;
                if (resolver != null && !UtilsCommon.isEmpty(uris)) {
                    for (Uri uri : uris) {
                        resolver.registerContentObserver(uri, true, forceObserver);
                    }
                }
            }
            return convertCursor(cursor);
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    public abstract D convertCursor(Cursor cursor);

    public abstract CompatCursor openCursor();

    public final void unregisterObserver() {
        if (resolver != null) {
            resolver.unregisterContentObserver(forceObserver);
            resolver = null;
        }
    }
}
