package com.norvenia.photolab.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The faces table: for each gallery image already scanned, whether faces were found in it.
 * Changes are notified under FACES_URI.
 */
public class FacesSource {

    public static final Uri FACES_URI = DbHelper.buildUri(DbHelper.TABLE_FACES);

    private static volatile FacesSource sInstance;

    public final Context context;
    public final DbHelper dbHelper;

    public static class FaceImage {
        public final long id;
        public final Uri uri;
        public final boolean hasFaces;

        public FaceImage(long id, Uri uri, boolean hasFaces) {
            this.id = id;
            this.uri = uri;
            this.hasFaces = hasFaces;
        }
    }

    private FacesSource(Context context) {
        this.context = context.getApplicationContext();
        this.dbHelper = new DbHelper(this.context);
    }

    public static FacesSource getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FacesSource.class) {
                if (sInstance == null) {
                    sInstance = new FacesSource(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The scan result for the image, or null when it was never scanned.
     */
    public FaceImage getFaceImage(Uri uri) {
        Cursor cursor = dbHelper.getReadableDatabase().query(DbHelper.TABLE_FACES,
                new String[]{DbHelper.FacesColumns._ID, DbHelper.FacesColumns.HAS_FACES},
                DbHelper.FacesColumns.URI + "=?", new String[]{uri.toString()}, null, null, null, "1");
        try {
            return cursor.moveToFirst()
                    ? new FaceImage(cursor.getLong(0), uri, cursor.getInt(1) != 0) : null;
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * Records the scan result of a gallery image and tells the faces lists.
     */
    public void putFaceImage(long id, Uri uri, boolean hasFaces) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(DbHelper.FacesColumns._ID, id);
        values.put(DbHelper.FacesColumns.URI, uri.toString());
        values.put(DbHelper.FacesColumns.HAS_FACES, hasFaces ? 1 : 0);
        dbHelper.getWritableDatabase().insertWithOnConflict(DbHelper.TABLE_FACES, null, values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        context.getContentResolver().notifyChange(FACES_URI, null);
    }

    /**
     * Ids of the images with faces, newest in the gallery first (as the scan goes), so that the
     * faces of a later scan of older images come below those already shown.
     */
    public long[] getFaceImageIds() {
        Cursor cursor = dbHelper.getReadableDatabase().query(DbHelper.TABLE_FACES,
                new String[]{DbHelper.FacesColumns._ID},
                DbHelper.FacesColumns.HAS_FACES + "<>0", null, null, null,
                DbHelper.FacesColumns._ID + " DESC");
        try {
            long[] ids = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i++] = cursor.getLong(0);
            }
            return ids;
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }
}
