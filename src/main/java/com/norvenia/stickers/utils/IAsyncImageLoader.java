package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.controls.StickerDrawable;

/**
 * Loads the images of stickers asynchronously and hands them back to the sticker.
 */
public interface IAsyncImageLoader {

    void load(Uri uri, StickerDrawable sticker, OnLoaded callback);

    interface OnLoaded {
        /** Shown while loading, and after the loaded image was released. */
        void onPlaceholder(Uri uri, Drawable drawable);

        /** Returns true when the callback consumed the bitmap itself. */
        boolean handleBitmap(Uri uri, Bitmap bitmap);

        void onBitmapLoaded(Uri uri, Bitmap bitmap);

        /** A result that is not a plain bitmap (e.g. an animated GIF). */
        void onDrawableLoaded(Uri uri, Drawable drawable);
    }
}
