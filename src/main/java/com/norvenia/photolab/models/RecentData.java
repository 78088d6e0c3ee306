package com.norvenia.photolab.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.diffutil.ExtDiffCallback;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * A row of the recent photos: the picked source, its cached copy and its uploaded copy, with the
 * sizes known for the source and the upload.
 */
public class RecentData {

    public final String sourceUri;
    public final String cacheFile;
    public final String remoteUri;
    public final long date;
    public final Size originalSize;
    public final Size uploadSize;
    // The recent table keeps no celebrity; photos found by a celebrity search carry it elsewhere.
    public final String celebrity = null;

    public RecentData(Cursor cursor, ColumnIndex.RecentPublic index) {
        this.sourceUri = cursor.getString(index.sourceUri);
        this.cacheFile = cursor.getString(index.cacheFile);
        this.remoteUri = cursor.getString(index.remoteUri);
        this.date = cursor.getLong(index.date);
        this.originalSize = readSize(cursor, index.sourceWidth, index.sourceHeight);
        this.uploadSize = readSize(cursor, index.remoteWidth, index.remoteHeight);
    }

    private static Size readSize(Cursor cursor, int widthIndex, int heightIndex) {
        if (widthIndex < 0 || heightIndex < 0 || cursor.isNull(widthIndex) || cursor.isNull(heightIndex)) {
            return null;
        }
        int width = cursor.getInt(widthIndex);
        int height = cursor.getInt(heightIndex);
        return width > 0 && height > 0 ? new Size(width, height) : null;
    }

    public boolean contentEquals(RecentData other) {
        return other != null && TextUtils.equals(sourceUri, other.sourceUri)
                && TextUtils.equals(cacheFile, other.cacheFile)
                && TextUtils.equals(remoteUri, other.remoteUri)
                && UtilsCommon.isEqual(originalSize, other.originalSize)
                && UtilsCommon.isEqual(uploadSize, other.uploadSize);
    }

    /**
     * Rows are the same item when their source is; they changed when any stored copy changed.
     */
    public static class DiffUtil extends ExtDiffCallback<List<RecentData>> {

        public DiffUtil(List<RecentData> oldData, List<RecentData> newData) {
            super(oldData, newData);
        }

        @Override
        public int getOldListSize() {
            return oldData == null ? 0 : oldData.size();
        }

        @Override
        public int getNewListSize() {
            return newData == null ? 0 : newData.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return TextUtils.equals(oldData.get(oldItemPosition).sourceUri, newData.get(newItemPosition).sourceUri);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldData.get(oldItemPosition).contentEquals(newData.get(newItemPosition));
        }
    }
}
