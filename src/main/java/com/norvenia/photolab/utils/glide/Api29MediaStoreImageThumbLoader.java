/*
 * Registers a Glide loader for MediaStore content uris. The Factory builds the loader, and
 * buildLoadData pairs a cache key for the uri and requested size with a ThumbFetcher. The fetcher
 * asks ContentResolver.loadThumbnail for a bitmap of that size. Glide's cancel call reaches the
 * same fetcher's CancellationSignal, which stops that system call.
 */
package com.norvenia.photolab.utils.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Gallery thumbnails on Android Q and later: a MediaStore uri loaded at a size given to
 * ContentResolver.loadThumbnail, which the system serves from its thumbnail cache.
 */
public class Api29MediaStoreImageThumbLoader implements ModelLoader<Uri, Bitmap> {
    private final Context context;

    public Api29MediaStoreImageThumbLoader(Context context) {
        // Keeps the application context, so no activity passed in is held by the loader.
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull Uri model, int width, int height, @NonNull Options options) {
        // Glide passes non-positive sizes such as SIZE_ORIGINAL for original-size loads. Returning
        // null leaves those requests to other loaders, since a thumbnail needs a target size.
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The size is part of the key, so "uri@200x300" and "uri@400x600" are cached apart.
        return new LoadData<>(new ObjectKey(model + "@" + width + "x" + height), new ThumbFetcher(context, model, width, height));
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Accepts only content uris under the MediaStore authority. Other content providers and
        // file uris go to other loaders.
        return ContentResolver.SCHEME_CONTENT.equals(model.getScheme())
                && MediaStore.AUTHORITY.equals(model.getAuthority());
    }

    public static class Factory implements ModelLoaderFactory<Uri, Bitmap> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<Uri, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new Api29MediaStoreImageThumbLoader(context);
        }

        @Override
        public void teardown() {
        }
    }

    static class ThumbFetcher implements DataFetcher<Bitmap> {
        private final Context context;
        private final Uri uri;
        private final int width;
        private final int height;
        /**
         * Each fetcher has its own signal, so cancelling one request does not affect the others.
         */
        private final CancellationSignal cancellationSignal = new CancellationSignal();

        ThumbFetcher(Context context, Uri uri, int width, int height) {
            this.context = context;
            this.uri = uri;
            this.width = width;
            this.height = height;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
            try {
                // loadThumbnail blocks until the bitmap is ready. Failures, and the exception
                // thrown once the signal is cancelled, are reported through onLoadFailed.
                callback.onDataReady(context.getContentResolver().loadThumbnail(uri, new Size(width, height), cancellationSignal));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            // Cancelling the signal interrupts a loadThumbnail call that is still running.
            cancellationSignal.cancel();
        }

        @NonNull
        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
