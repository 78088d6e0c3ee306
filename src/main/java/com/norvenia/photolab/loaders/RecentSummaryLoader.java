/*
 * Loads the recent image list through RecentImageSource and maps each row to a pair of source and
 * remote uri strings. It reloads when the recent uri is notified.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.CompatCursor;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recent images with their uploaded copies, newest first, reloaded when the recent table
 * changes.
 */
public class RecentSummaryLoader extends BasicCursorDataLoader<List<RecentSummaryLoader.RecentItem>> {

    public static class RecentItem {
        public final String sourceUri;
        public final String remoteUri;

        public RecentItem(String sourceUri, String remoteUri) {
            this.sourceUri = sourceUri;
            this.remoteUri = remoteUri;
        }
    }

    public RecentSummaryLoader(Context context) {
        super(context);
    }

    @Override
    public CompatCursor openCursor() {
        Cursor cursor = RecentImageSource.getInstance(getContext()).query(null, null);
        return new CompatCursor(cursor, getContext().getContentResolver(),
                Collections.singletonList(RecentImageSource.RECENT_URI));
    }

    @Override
    public List<RecentItem> convertCursor(Cursor cursor) {
        // Sized to the row count so the list does not grow while it fills.
        List<RecentItem> items = new ArrayList<>(cursor.getCount());
        // The _ID column is read as the source uri and the URI column as the uploaded copy;
        // getColumnIndexOrThrow fails at once if either column is absent.
        int source = cursor.getColumnIndexOrThrow(DbHelper.RecentColumns._ID);
        int remote = cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.URI);
        // Starting before the first row, moveToNext visits each row once, keeping the order the
        // source query returns.
        while (cursor.moveToNext()) {
            items.add(new RecentItem(cursor.getString(source), cursor.getString(remote)));
        }
        return items;
    }
}
