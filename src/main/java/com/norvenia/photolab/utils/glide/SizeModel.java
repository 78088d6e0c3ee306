/*
 * Reads an image's pixel dimensions without decoding its pixels. Each decoder fills a bounds-only
 * BitmapFactory.Options from a stream or a file. boundsResource keeps that result only when both
 * dimensions are positive. The transcoder then copies outWidth and outHeight into a Size.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.norvenia.stickers.models.Size;

import java.io.File;
import java.io.InputStream;

/**
 * Glide parts that read only the size of an image: the decoders read the bounds
 * (BitmapFactory.Options with inJustDecodeBounds) from a stream or a file, and the transcoder
 * turns them into a Size. Registered in GlideConfiguration; requested with as(Size.class).
 */
public class SizeModel {

    /**
     * With inJustDecodeBounds set, BitmapFactory allocates no bitmap and only fills in the out
     * fields, such as outWidth and outHeight.
     */
    static BitmapFactory.Options boundsOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    static Resource<BitmapFactory.Options> boundsResource(BitmapFactory.Options options) {
        // A source that isn't a decodable image leaves the dimensions non-positive, which gives
        // null and so a failed load. For example, a 640x480 JPEG yields a resource holding 640 and
        // 480.
        return options.outWidth > 0 && options.outHeight > 0 ? new SimpleResource<>(options) : null;
    }

    public static class InputStreamSizeDecoder implements ResourceDecoder<InputStream, BitmapFactory.Options> {
        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) {
            // Every stream is claimed here. An input that turns out not to be an image is rejected
            // later, when boundsResource returns null.
            return true;
        }

        @Override
        public Resource<BitmapFactory.Options> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) {
            // The requested width and height are ignored, so the result is always the image's own
            // size.
            BitmapFactory.Options bounds = boundsOptions();
            BitmapFactory.decodeStream(source, null, bounds);
            return boundsResource(bounds);
        }
    }

    public static class BitmapSizeDecoder implements ResourceDecoder<File, BitmapFactory.Options> {
        @Override
        public boolean handles(@NonNull File source, @NonNull Options options) {
            return true;
        }

        @Override
        public Resource<BitmapFactory.Options> decode(@NonNull File source, int width, int height, @NonNull Options options) {
            BitmapFactory.Options bounds = boundsOptions();
            // The bounds are read straight from the file path, so BitmapFactory opens the file
            // itself.
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
            return boundsResource(bounds);
        }
    }

    public static class OptionsSizeResourceTranscoder implements ResourceTranscoder<BitmapFactory.Options, Size> {
        @Override
        public Resource<Size> transcode(@NonNull Resource<BitmapFactory.Options> toTranscode, @NonNull Options options) {
            // No scaling is applied to the bounds. For example, a 4000x3000 photo becomes
            // Size(4000, 3000).
            BitmapFactory.Options bounds = toTranscode.get();
            return new SimpleResource<>(new Size(bounds.outWidth, bounds.outHeight));
        }
    }
}
