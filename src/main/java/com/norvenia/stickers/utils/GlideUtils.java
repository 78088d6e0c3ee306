/*
 * Builds Glide bitmap requests whose signature comes from createSignature; for a file uri this
 * signature changes when the file's length or modification time changes. getCacheKey returns that
 * same signature. FitCenterOnlyDownscale fits a bitmap into the target size but returns it
 * unchanged when it already fits. SizedDownsampleStrategy forwards to another strategy and records
 * the source size it was asked about.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.models.Size;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class GlideUtils {

    /**
     * A bitmap request for the uri, signed with createSignature(uri).
     */
    public static RequestBuilder<Bitmap> load(RequestManager requestManager, Uri uri) {
        return requestManager.asBitmap().load(uri).signature(createSignature(uri));
    }

    /**
     * Signature of an image: a local file is keyed by its path, size and modification time, so a
     * rewritten file is not served from the cache; other uris by themselves.
     */
    public static Key createSignature(Uri uri) {
        if (uri == null) {
            // A null uri gets one shared fixed key.
            return new ObjectKey("");
        }
        // Only file uris with a path are keyed by file data; content and other uris are keyed by
        // their string.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            // If the file is missing, File.length and lastModified both return 0, so the key still
            // builds.
            return new ObjectKey(file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified());
        }
        return new ObjectKey(uri.toString());
    }

    public static Key getCacheKey(Uri uri) {
        return createSignature(uri);
    }

    /**
     * Fits the image into the requested size like fitCenter, but never scales it up.
     */
    public static class FitCenterOnlyDownscale extends BitmapTransformation {

        /**
         * equals, hashCode and the disk cache key all come from this fixed id, so every instance
         * counts as the same transformation.
         */
        private static final String ID = "com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale";
        private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

        @Override
        public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // An 800x600 bitmap asked into 1080x1080 is returned as is; a 2000x1000 one asked into
            // 1000x1000 becomes 1000x500 through fitCenter.
            if (toTransform.getWidth() <= outWidth && toTransform.getHeight() <= outHeight) {
                return toTransform;
            }
            return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FitCenterOnlyDownscale;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }
    }

    /**
     * Delegates to another strategy and records the source size the decoder reported.
     */
    public static class SizedDownsampleStrategy extends DownsampleStrategy {

        public final DownsampleStrategy wrapped;
        /**
         * Stays null until getScaleFactor runs; volatile makes a value written on a decode thread
         * visible to a reader on another thread, and the last decode through a shared instance
         * wins.
         */
        public volatile Size decodedSize;

        public SizedDownsampleStrategy(DownsampleStrategy wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // The source size is recorded before delegating, so it is set even if the wrapped
            // strategy throws.
            decodedSize = new Size(sourceWidth, sourceHeight);
            return wrapped.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // Sample size rounding is left entirely to the wrapped strategy.
            return wrapped.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }
    }
}
