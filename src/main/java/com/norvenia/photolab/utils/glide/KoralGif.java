/*
 * Lets Glide decode GIF streams into android-gif-drawable GifDrawables. The decoder claims a
 * stream only when Glide's header parsers report GIF, reads the whole stream into a ByteBuffer and
 * builds the drawable from it. The drawable is wrapped in a resource whose reported size and
 * recycle step Glide uses for its memory cache.
 */
package com.norvenia.photolab.utils.glide;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/**
 * GIFs decoded by android-gif-drawable (GifDrawable) instead of Glide's own GIF decoder.
 */
public class KoralGif {
    private static final String TAG = "KoralGif";

    public static class InputStreamKoralGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {
        private final List<ImageHeaderParser> parsers;
        private final ArrayPool arrayPool;

        public InputStreamKoralGifDecoder(List<ImageHeaderParser> parsers, ArrayPool arrayPool) {
            this.parsers = parsers;
            this.arrayPool = arrayPool;
        }

        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) throws IOException {
            // The header is read through the shared array pool. Any other type, including an
            // unknown one, leaves the stream to the other registered decoders.
            return ImageHeaderParserUtils.getType(parsers, source, arrayPool) == ImageHeaderParser.ImageType.GIF;
        }

        @Override
        public Resource<GifDrawable> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {
            // The whole stream is read into memory before decoding, so a GIF costs its full file
            // size in memory while it is in use.
            ByteBuffer buffer = ByteBufferUtil.fromStream(source);
            try {
                return new GifDrawableResource(new GifDrawable(buffer));
            } catch (IOException e) {
                // A decode error is logged and turned into a null result instead of being thrown.
                // Glide treats null as no resource from this decoder.
                Log.w(TAG, "Can't decode a GIF", e);
                return null;
            }
        }
    }

    public static class GifDrawableResource extends DrawableResource<GifDrawable> {
        public GifDrawableResource(GifDrawable drawable) {
            super(drawable);
        }

        @NonNull
        @Override
        public Class<GifDrawable> getResourceClass() {
            return GifDrawable.class;
        }

        @Override
        public int getSize() {
            // getAllocationByteCount is a long, and it is clamped to Integer.MAX_VALUE so that the
            // int cast can't wrap to a negative size.
            return (int) Math.min(Integer.MAX_VALUE, drawable.getAllocationByteCount());
        }

        @Override
        public void recycle() {
            // The animation is stopped first, and then the drawable's frame memory is freed.
            drawable.stop();
            drawable.recycle();
        }
    }
}
