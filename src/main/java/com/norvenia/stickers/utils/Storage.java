package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Names of saved files and their media store entries.
 */
public class Storage {

    private static final String TAG = UtilsCommon.getTag(Storage.class);

    public static final SimpleDateFormat FILE_NAME_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * A new "IMG_<date>.jpg" file in dir (created if missing) that does not exist yet; a counter
     * is appended when the name is taken.
     */
    public static File createUniqueFile(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create " + dir);
        }
        final String base;
        synchronized (FILE_NAME_DATE_FORMAT) {
            base = "IMG_" + FILE_NAME_DATE_FORMAT.format(System.currentTimeMillis());
        }
        File file = new File(dir, base + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ".jpg");
        }
        return file;
    }

    /**
     * The content uri of the media store entry for the file, or null if it has none.
     */
    @SuppressWarnings("deprecation")
    public static Uri findContentUri(ContentResolver resolver, File file) {
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            cursor = resolver.query(filesUri, new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(filesUri, cursor.getLong(0));
            }
        } catch (Throwable e) {
            Log.w(TAG, "Media store lookup failed for " + file, e);
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return null;
    }
}
