/*
 * Hands out one cached LiveData per album name and one for the album list. Each is a
 * GalleryLiveData that, while it has active observers, listens for MediaStore image changes. It
 * runs its query on the shared background executor and posts the result to observers on the main
 * thread. A query that throws posts the subclass's empty value instead. The LiveData are created
 * on first request and kept for the life of the view model, so pages that ask for the same album
 * share one query.
 */
package com.norvenia.photolab.viewmodel;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.norvenia.photolab.livedata.FacesLiveData;
import com.norvenia.photolab.livedata.RecentLiveData;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data of the photo chooser pages, shared by the pages of one PhotoChooserPagerFragment: the
 * gallery images of each album, the album list, the recent photos and the faces. Each list is
 * queried in the background and queried again when the gallery changes while it is observed.
 */
public class PhotoChooserViewModel extends AndroidViewModel {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserViewModel.class);

    /**
     * The application context is used so that the LiveData never hold an activity.
     */
    public final Context appContext;

    /**
     * Created by the first page that needs it and shared with the others.
     */
    public FacesLiveData facesLiveData;
    public RecentLiveData recentLiveData;
    /**
     * The web tabs' recents (their tab's photos only), apart from the gallery's.
     */
    public RecentLiveData webRecentLiveData;

    /**
     * Keyed by album name, with "" standing for the all-images list.
     */
    public final Map<String, AlbumImagesLiveData> albumImages = new HashMap<>();
    public AlbumsLiveData albums;

    public PhotoChooserViewModel(@NonNull Application application) {
        super(application);
        appContext = application.getApplicationContext();
    }

    /**
     * Ids of the gallery images of the album, newest first; a null name gives every image.
     */
    public LiveData<long[]> getAlbumImages(String albumName) {
        // A null name is stored under "", but the LiveData itself still gets null, which means no
        // album filter.
        String key = albumName == null ? "" : albumName;
        AlbumImagesLiveData data = albumImages.get(key);
        if (data == null) {
            data = new AlbumImagesLiveData(appContext, albumName);
            albumImages.put(key, data);
        }
        return data;
    }

    public LiveData<AlbumData[]> getAlbums() {
        if (albums == null) {
            // Created once, on first request.
            albums = new AlbumsLiveData(appContext);
        }
        return albums;
    }

    /**
     * A query of the gallery run on the background executor while observed, again on each change
     * of the gallery.
     */
    public abstract static class GalleryLiveData<T> extends LiveData<T> {
        public final Context context;
        /**
         * The handler runs onChange on the main looper. refresh() only hands the query to the
         * executor, so the main thread isn't blocked.
         */
        public final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                refresh();
            }
        };

        public GalleryLiveData(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onActive() {
            try {
                // notifyForDescendants is true, so a change to any single image URI triggers a
                // refresh. A registration error is printed and ignored, and the data is still
                // loaded once below.
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Each activation queries again, so changes made while nothing observed are picked up
            // when a page observes again.
            refresh();
        }

        @Override
        public void onInactive() {
            // While inactive, no changes are heard, and the next onActive catches up by
            // refreshing.
            context.getContentResolver().unregisterContentObserver(observer);
        }

        public final void refresh() {
            // postValue delivers on the main thread. If several values are posted before delivery,
            // only the last one reaches observers.
            Utils.EXECUTOR.execute(() -> {
                T value;
                try {
                    value = query();
                } catch (Throwable e) {
                    // no storage permission yet, or no gallery
                    e.printStackTrace();
                    // A failed query posts the empty value, replacing any earlier list rather than
                    // leaving it shown.
                    value = empty();
                }
                postValue(value);
            });
        }

        public abstract T query();

        public abstract T empty();
    }

    public static class AlbumImagesLiveData extends GalleryLiveData<long[]> {
        public final String albumName;

        public AlbumImagesLiveData(Context context, String albumName) {
            super(context);
            this.albumName = albumName;
        }

        @Override
        public long[] query() {
            // With a name, rows are filtered on BUCKET_DISPLAY_NAME through a bound argument, so
            // names containing quotes need no escaping. A null name means no selection at all.
            String selection = albumName == null ? null : MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?";
            String[] args = albumName == null ? null : new String[]{albumName};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID}, selection, args,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC");
            if (cursor == null) {
                return new long[0];
            }
            try {
                // The array is sized from getCount. The i < length check keeps the loop inside it,
                // and any slots not filled stay 0.
                long[] ids = new long[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext() && i < ids.length) {
                    ids[i++] = cursor.getLong(0);
                }
                return ids;
            } finally {
                cursor.close();
            }
        }

        @Override
        public long[] empty() {
            return new long[0];
        }
    }

    /**
     * The gallery's albums (buckets), each with its image count and newest image as cover, in
     * the order of their newest image.
     */
    public static class AlbumsLiveData extends GalleryLiveData<AlbumData[]> {

        public AlbumsLiveData(Context context) {
            super(context);
        }

        @Override
        public AlbumData[] query() {
            // Column 0 is the image id and column 1 is its bucket name, sorted the same way as the
            // album queries.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME},
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC");
            if (cursor == null) {
                return new AlbumData[0];
            }
            LinkedHashMap<String, Uri> covers = new LinkedHashMap<>();
            HashMap<String, Integer> counts = new HashMap<>();
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    // Images without a bucket name belong to no album, though they still appear in
                    // the all-images list.
                    if (TextUtils.isEmpty(name)) continue;
                    // Rows come newest first, so the first row seen for a bucket is its newest
                    // image and becomes the cover. For example, rows (Camera 9), (Screens 8),
                    // (Camera 5) give Camera with cover 9 and count 2, then Screens with cover 8
                    // and count 1.
                    if (!covers.containsKey(name)) {
                        covers.put(name, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                    }
                    Integer count = counts.get(name);
                    counts.put(name, count == null ? 1 : count + 1);
                }
            } finally {
                cursor.close();
            }
            // LinkedHashMap iteration keeps the buckets in the order they were first seen, which
            // is by their newest image.
            List<AlbumData> list = new ArrayList<>(covers.size());
            for (Map.Entry<String, Uri> entry : covers.entrySet()) {
                // Every cover key also has a count entry, so the unboxed count is never null.
                list.add(new AlbumData(entry.getKey(), counts.get(entry.getKey()), entry.getValue(), false));
            }
            return list.toArray(new AlbumData[0]);
        }

        @Override
        public AlbumData[] empty() {
            return new AlbumData[0];
        }
    }
}
