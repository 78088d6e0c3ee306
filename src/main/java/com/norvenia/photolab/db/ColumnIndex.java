/*
 * Resolves a cursor's column positions once, so per-row readers can use the stored ints instead of
 * looking up names on each row. Category requires all of its columns. RecentPublic requires the
 * id, cache, uri and date columns and treats the four size columns as optional.
 */
package com.norvenia.photolab.db;

import android.database.Cursor;

/**
 * Column positions of a cursor, looked up once per cursor rather than per row.
 */
public class ColumnIndex {

    /**
     * A row of the categories table.
     */
    public static class Category {
        public final int id;
        public final int title;
        public final int innerType;
        public final int newCount;
        public final int preview;
        public final int previewAspect;
        public final int legacyId;
        public final int extras;

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
         * cursor must come from a query that returns every one of these category columns.
         */
        public Category(Cursor cursor) {
            id = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns._ID);
            title = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns.TITLE);
            innerType = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns.INNER_TYPE);
            newCount = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns.NEW_COUNT);
            preview = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns.PREVIEW);
            previewAspect = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns.PREVIEW_ASPECT);
            legacyId = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns.LEGACY_ID);
            extras = cursor.getColumnIndexOrThrow(DbHelper.CategoryColumns.EXTRAS);
        }
    }

    /**
     * The public columns of a row of the recent table.
     */
    public static class RecentPublic {
        public final int sourceUri;
        public final int cacheFile;
        public final int remoteUri;
        public final int date;
        public final int sourceWidth;
        public final int sourceHeight;
        public final int remoteWidth;
        public final int remoteHeight;

        public RecentPublic(Cursor cursor) {
            // The recent table keys each row by its source uri, which is why _ID is read here as
            // sourceUri.
            sourceUri = cursor.getColumnIndexOrThrow(DbHelper.RecentColumns._ID);
            cacheFile = cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.CACHE);
            remoteUri = cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.URI);
            date = cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.DATE);
            // getColumnIndex returns -1 for an absent column, so readers must check for -1 before
            // reading any of these four sizes.
            sourceWidth = cursor.getColumnIndex(DbHelper.RecentColumns.SOURCE_WIDTH);
            sourceHeight = cursor.getColumnIndex(DbHelper.RecentColumns.SOURCE_HEIGHT);
            remoteWidth = cursor.getColumnIndex(DbHelper.RecentColumns.REMOTE_WIDTH);
            remoteHeight = cursor.getColumnIndex(DbHelper.RecentColumns.REMOTE_HEIGHT);
        }

        public static RecentPublic fromCursor(Cursor cursor) {
            return new RecentPublic(cursor);
        }
    }
}
