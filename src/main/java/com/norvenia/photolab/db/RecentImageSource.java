package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.List;

/**
 * The recent table: images the user picked, keyed by source uri, with their local cached copy and
 * their uploaded (remote) copy. Changes are notified under RECENT_URI.
 */
public class RecentImageSource {

    public static final Uri RECENT_URI = DbHelper.buildUri(DbHelper.TABLE_RECENT);

    private static volatile RecentImageSource sInstance;

    public final Context context;
    public final DbHelper dbHelper;

    private RecentImageSource(Context context) {
        this.context = context.getApplicationContext();
        this.dbHelper = new DbHelper(this.context);
    }

    public static RecentImageSource getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RecentImageSource.class) {
                if (sInstance == null) {
                    sInstance = new RecentImageSource(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Newest first. filter, when given, keeps the images picked from that web tab; limit, when
     * given, caps the row count.
     */
    public Cursor query(String filter, Integer limit) {
        String selection = null;
        String[] args = null;
        if (filter != null) {
            selection = DbHelper.RecentColumns.TAB + "=?";
            args = new String[]{filter};
        }
        return dbHelper.getReadableDatabase().query(DbHelper.TABLE_RECENT, null, selection, args,
                null, null, DbHelper.RecentColumns.DATE + " DESC",
                limit == null ? null : Integer.toString(limit));
    }

    /**
     * The local cached copy of the source image, with the source's size; null without one.
     */
    public SizedImageUri getCachedUri(Uri sourceUri) {
        Cursor cursor = queryRow(sourceUri);
        try {
            if (cursor == null || !cursor.moveToFirst()) return null;
            String cache = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.CACHE));
            if (TextUtils.isEmpty(cache)) return null;
            return new SizedImageUri(Uri.parse(cache), readSize(cursor,
                    DbHelper.RecentColumns.SOURCE_WIDTH, DbHelper.RecentColumns.SOURCE_HEIGHT));
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * The source image with its size as recorded; null when it isn't in the table.
     */
    public SizedImageUri getSource(Uri sourceUri) {
        Cursor cursor = queryRow(sourceUri);
        try {
            if (cursor == null || !cursor.moveToFirst()) return null;
            return new SizedImageUri(sourceUri, readSize(cursor,
                    DbHelper.RecentColumns.SOURCE_WIDTH, DbHelper.RecentColumns.SOURCE_HEIGHT));
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * The uploaded copy of the source image with its size; null when it was never uploaded.
     */
    public SizedImageUri getRemote(Uri sourceUri) {
        Cursor cursor = queryRow(sourceUri);
        try {
            if (cursor == null || !cursor.moveToFirst()) return null;
            String remote = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.URI));
            if (TextUtils.isEmpty(remote)) return null;
            return new SizedImageUri(Uri.parse(remote), readSize(cursor,
                    DbHelper.RecentColumns.REMOTE_WIDTH, DbHelper.RecentColumns.REMOTE_HEIGHT));
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * True when the source has to be cached again: no cached copy, its file is gone, it is older
     * than maxAgeMs (when given), or remoteRequired is set and it was never uploaded.
     */
    public boolean needsRecache(Uri sourceUri, Long maxAgeMs, Boolean remoteRequired) {
        Cursor cursor = queryRow(sourceUri);
        try {
            if (cursor == null || !cursor.moveToFirst()) return true;
            String cache = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.CACHE));
            if (TextUtils.isEmpty(cache)) return true;
            Uri cacheUri = Uri.parse(cache);
            if (cacheUri.getPath() == null || !new File(cacheUri.getPath()).isFile()) return true;
            if (maxAgeMs != null) {
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.DATE));
                if (System.currentTimeMillis() - date > maxAgeMs) return true;
            }
            if (remoteRequired != null && remoteRequired) {
                return TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.RecentColumns.URI)));
            }
            return false;
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    public SizedImageUri getCached(Uri sourceUri) {
        return getCachedUri(sourceUri);
    }

    /**
     * Removes the given source uris from the recent list, all but keepUri (the photo being
     * chosen), and tells the recent lists.
     */
    public void remove(String keepUri, List<String> sourceUris) {
        if (UtilsCommon.isEmpty(sourceUris)) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int removed = 0;
        db.beginTransaction();
        try {
            for (String uri : sourceUris) {
                if (uri == null || uri.equals(keepUri)) continue;
                removed += db.delete(DbHelper.TABLE_RECENT, DbHelper.RecentColumns._ID + "=?", new String[]{uri});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (removed > 0) {
            context.getContentResolver().notifyChange(RECENT_URI, null);
        }
    }

    /**
     * Records the source with its local cached copy as the newest recent photo; its uploaded copy,
     * if any, is kept.
     */
    public void putCached(Uri sourceUri, Uri cacheUri, Size sourceSize, String tab) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.RecentColumns.DATE, System.currentTimeMillis());
        values.put(DbHelper.RecentColumns.CACHE, cacheUri == null ? null : cacheUri.toString());
        values.put(DbHelper.RecentColumns.SOURCE_WIDTH, sourceSize == null ? null : sourceSize.width);
        values.put(DbHelper.RecentColumns.SOURCE_HEIGHT, sourceSize == null ? null : sourceSize.height);
        if (tab != null) {
            values.put(DbHelper.RecentColumns.TAB, tab);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.update(DbHelper.TABLE_RECENT, values, DbHelper.RecentColumns._ID + "=?",
                new String[]{sourceUri.toString()}) == 0) {
            values.put(DbHelper.RecentColumns._ID, sourceUri.toString());
            db.insert(DbHelper.TABLE_RECENT, null, values);
        }
        context.getContentResolver().notifyChange(RECENT_URI, null);
    }

    /**
     * Stores the uploaded copy of a recent source.
     */
    public void putRemote(Uri sourceUri, SizedImageUri remote) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.RecentColumns.URI, remote == null || remote.uri == null ? null : remote.uri.toString());
        values.put(DbHelper.RecentColumns.REMOTE_WIDTH, remote == null || remote.size == null ? null : remote.size.width);
        values.put(DbHelper.RecentColumns.REMOTE_HEIGHT, remote == null || remote.size == null ? null : remote.size.height);
        if (dbHelper.getWritableDatabase().update(DbHelper.TABLE_RECENT, values, DbHelper.RecentColumns._ID + "=?",
                new String[]{sourceUri.toString()}) > 0) {
            context.getContentResolver().notifyChange(RECENT_URI, null);
        }
    }

    /**
     * Forgets an uploaded copy that the server no longer has, so its source is uploaded again.
     */
    public void removeRemote(Uri remoteUri) {
        ContentValues values = new ContentValues();
        values.putNull(DbHelper.RecentColumns.URI);
        values.putNull(DbHelper.RecentColumns.REMOTE_WIDTH);
        values.putNull(DbHelper.RecentColumns.REMOTE_HEIGHT);
        if (dbHelper.getWritableDatabase().update(DbHelper.TABLE_RECENT, values, DbHelper.RecentColumns.URI + "=?",
                new String[]{remoteUri.toString()}) > 0) {
            context.getContentResolver().notifyChange(RECENT_URI, null);
        }
    }

    private Cursor queryRow(Uri sourceUri) {
        if (sourceUri == null) return null;
        return dbHelper.getReadableDatabase().query(DbHelper.TABLE_RECENT, null,
                DbHelper.RecentColumns._ID + "=?", new String[]{sourceUri.toString()},
                null, null, null, "1");
    }

    private static Size readSize(Cursor cursor, String widthColumn, String heightColumn) {
        int w = cursor.getColumnIndexOrThrow(widthColumn);
        int h = cursor.getColumnIndexOrThrow(heightColumn);
        if (cursor.isNull(w) || cursor.isNull(h)) return null;
        return new Size(cursor.getInt(w), cursor.getInt(h));
    }
}
