package com.norvenia.stickers.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;

/**
 * Loads sticker images of a CollageView with Glide: downscaled to at most getMaxSize (times the
 * size multiplier), never upscaled, cached with CACHE_OPTIONS.
 */
public abstract class SimpleAsyncImageLoader implements IAsyncImageLoader {

    private static final String TAG = UtilsCommon.getTag(SimpleAsyncImageLoader.class);

    /** Longest image side that is decoded for display (a common GL texture limit). */
    public static final int MAX_TEXTURE_SIZE = 2048;
    public static final int LOW_RAM_MAX_SIZE = 1024;
    /** Glide's default quality for bitmaps written to the disk cache. */
    public static final int DEFAULT_ENCODE_QUALITY = 90;

    /**
     * Options of every sticker image load (changes to it return a copy); images put into the
     * cache ahead of a load use the same options so that the load finds them.
     */
    public static final RequestOptions CACHE_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .downsample(DownsampleStrategy.AT_MOST)
            .format(DecodeFormat.PREFER_ARGB_8888)
            .autoClone();

    public final RequestManager requestManager;

    public SimpleAsyncImageLoader(@NonNull RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public abstract CollageView getCollageView();

    public abstract Context getContext();

    /** Scales the disk cache encode quality. */
    public float getQualityMultiplier() {
        return 1f;
    }

    /** Scales the decoded size. */
    public float getSizeMultiplier() {
        return 1f;
    }

    /** Fade-in time of loaded images in ms, for the collage to apply. */
    public int getFadeDuration() {
        return 0;
    }

    /** Signature of the cached image; null means the default one (GlideUtils.createSignature). */
    public Key getSignature(Uri uri) {
        return GlideUtils.createSignature(uri);
    }

    public void onLoaded(Uri uri, StickerDrawable sticker) {
    }

    public void onLoadFailed(Uri uri, StickerDrawable sticker, Exception exception) {
        Log.w(TAG, "Could not load " + uri, exception);
    }

    /**
     * Longest side of images decoded for display: the longer display side, at most
     * MAX_TEXTURE_SIZE (LOW_RAM_MAX_SIZE on low-RAM devices).
     */
    public static int getMaxImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.max(metrics.widthPixels, metrics.heightPixels);
        ActivityManager am = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        int limit = am != null && am.isLowRamDevice() ? LOW_RAM_MAX_SIZE : MAX_TEXTURE_SIZE;
        return side > 0 ? Math.min(side, limit) : limit;
    }

    public static int getMaxSize(Context context) {
        return getMaxImageSize(context);
    }

    @Override
    public void load(final Uri uri, final StickerDrawable sticker, final OnLoaded callback) {
        final Context context = getContext();
        if (UtilsCommon.isDead(context)) {
            return;
        }
        if (UtilsCommon.isEmpty(uri)) {
            onLoadFailed(uri, sticker, new IllegalArgumentException("Empty image uri"));
            return;
        }

        final int side = Math.max(1, Math.round(getMaxSize(context) * getSizeMultiplier()));
        final Key signature = getSignature(uri);

        RequestBuilder<Drawable> request = requestManager.asDrawable()
                .load(uri)
                .apply(CACHE_OPTIONS)
                .signature(signature != null ? signature : GlideUtils.createSignature(uri))
                .transform(new GlideUtils.FitCenterOnlyDownscale())
                .override(side, side);
        final float quality = getQualityMultiplier();
        if (quality != 1f) {
            request = request.encodeQuality(Math.max(1, Math.min(100, Math.round(DEFAULT_ENCODE_QUALITY * quality))));
        }

        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                SimpleAsyncImageLoader.this.onLoadFailed(uri, sticker,
                        e != null ? e : new GlideException("Load failed: " + uri));
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(new CustomTarget<Drawable>() {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                callback.onPlaceholder(uri, placeholder);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                if (resource instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                    if (!callback.handleBitmap(uri, bitmap)) {
                        callback.onBitmapLoaded(uri, bitmap);
                    }
                } else {
                    callback.onDrawableLoaded(uri, resource);
                }
                onLoaded(uri, sticker);
                invalidateCollage();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // The loaded image goes back to Glide's pool: the sticker must stop drawing it.
                callback.onPlaceholder(uri, placeholder);
                invalidateCollage();
            }
        });
    }

    public final void invalidateCollage() {
        CollageView collageView = getCollageView();
        if (!UtilsCommon.isDead(collageView)) {
            collageView.invalidate();
        }
    }
}
