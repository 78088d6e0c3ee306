package com.norvenia.photolab.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Random;

/**
 * Glide helpers of the app's screens: image sizes, cache, animated drawables and list loading.
 */
public class GlideUtils {

    private static final String TAG = UtilsCommon.getTag(GlideUtils.class);

    /** A request that decodes only the size of an image (registered in GlideConfiguration). */
    public static RequestBuilder<Size> getSizeRequestBuilder(Context context) {
        return Glide.with(context.getApplicationContext()).as(Size.class)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    /** The largest side an image is decoded at: the larger side of the display. */
    public static int getMaxImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /** The size of the image, or null when it can't be read. Blocks: not for the main thread. */
    public static Size getImageSize(Context context, Uri uri) {
        try {
            return getSizeRequestBuilder(context).load(uri).submit().get();
        } catch (Throwable t) {
            Log.w(TAG, "getImageSize " + uri, t);
            return null;
        }
    }

    /**
     * Puts a decoded bitmap's source into Glide's caches under the signature and options the
     * later loads use, so they find it without decoding the original again.
     */
    public static void putToCache(Context context, Uri uri, Key signature, Bitmap bitmap,
                                  BaseRequestOptions<?> options, boolean skipMemoryCache, int width, int height,
                                  BitmapTransformation... transformations) {
        if (uri == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        RequestBuilder<Bitmap> builder = Glide.with(context.getApplicationContext()).asBitmap().load(uri);
        if (options != null) {
            builder = builder.apply(options);
        }
        if (signature != null) {
            builder = builder.signature(signature);
        }
        if (transformations != null && transformations.length > 0) {
            builder = builder.transform(transformations);
        }
        builder.skipMemoryCache(skipMemoryCache).preload(width, height);
    }

    public static boolean checkUri(Uri uri) {
        if (UtilsCommon.isEmpty(uri) || uri.getScheme() == null) {
            Log.w(TAG, "Invalid image uri: " + uri);
            return false;
        }
        return true;
    }

    /** Full-quality decoding of the result's images, cached after the transformations. */
    public static <T> RequestBuilder<T> setupRequest(Context context, RequestBuilder<T> builder) {
        return builder.format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.RESOURCE);
    }

    /** Starts the image's drawable if it is animated (GIF, animated WebP). */
    public static void startAnimatable(ImageView imageView) {
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        if (drawable instanceof Animatable && !((Animatable) drawable).isRunning()) {
            ((Animatable) drawable).start();
        }
    }

    /** A drawable was loaded into the view: draw it. */
    public static void onImageLoaded(View view) {
        if (view != null) {
            view.invalidate();
        }
    }

    /** Cancels the view's load and frees what it holds. */
    public static void clear(View view) {
        if (view != null && !UtilsCommon.isDestroyed(view.getContext())) {
            Glide.with(view).clear(view);
        }
    }

    /**
     * Loads the first of cache, source and remote that can be loaded. The listener learns about
     * it by key: onImageReady when the load starts (the row isn't usable yet), onImageChanged with
     * the uri that was shown once one has loaded.
     */
    public static void loadImage(RequestManager requestManager, Uri cacheUri, Uri sourceUri, Uri remoteUri,
                                 ImageView imageView, Drawable placeholder,
                                 final OnRecyclerItemImageLoadListener listener, final Uri key,
                                 @Nullable RequestOptions options) {
        Uri[] candidates = {cacheUri, sourceUri, remoteUri};
        Uri first = null;
        for (Uri uri : candidates) {
            if (!UtilsCommon.isEmpty(uri)) {
                first = uri;
                break;
            }
        }
        if (first == null) {
            requestManager.clear(imageView);
            imageView.setImageDrawable(placeholder);
            return;
        }
        RequestListener<Drawable> resultListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null && model instanceof Uri) {
                    listener.onImageChanged(key, (Uri) model);
                }
                return false;
            }
        };
        // Built from the last fallback to the first choice, each one the error request of the next.
        RequestBuilder<Drawable> request = null;
        for (int i = candidates.length - 1; i >= 0; i--) {
            if (UtilsCommon.isEmpty(candidates[i])) {
                continue;
            }
            RequestBuilder<Drawable> builder = requestManager.load(candidates[i]).listener(resultListener);
            if (options != null) {
                builder = builder.apply(options);
            }
            request = request == null ? builder.error(placeholder) : builder.error(request);
        }
        if (listener != null) {
            listener.onImageReady(key);
        }
        request.placeholder(placeholder).into(imageView);
    }

    public interface OnRecyclerItemImageLoadListener {
        void onImageReady(Uri originalUri);

        void onImageChanged(Uri originalUri, Uri newUri);
    }

    /**
     * Gives the first rows (up to maxSize items, what fits a screen) a high priority and spreads
     * the others at random over normal and low, so a fast scroll does not load in strict order.
     */
    public static class PriorityRandomizer {
        private final int maxSize;
        private final Random random = new Random();

        public PriorityRandomizer(int maxSize) {
            this.maxSize = maxSize;
        }

        public Priority getPriority(int position) {
            if (position < maxSize) {
                return Priority.HIGH;
            }
            return random.nextBoolean() ? Priority.NORMAL : Priority.LOW;
        }
    }

    /** Sets one scale type for a loaded image and another for the error drawable. */
    public static class ScaleTypeRequestListener<T> implements RequestListener<T> {
        private final ImageView.ScaleType successScaleType;
        private final ImageView.ScaleType failureScaleType;

        public ScaleTypeRequestListener(ImageView.ScaleType successScaleType, ImageView.ScaleType failureScaleType) {
            this.successScaleType = successScaleType;
            this.failureScaleType = failureScaleType;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
            setScaleType(target, failureScaleType);
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            setScaleType(target, successScaleType);
            return false;
        }

        private static void setScaleType(Target<?> target, ImageView.ScaleType scaleType) {
            if (target instanceof ImageViewTarget) {
                ((ImageViewTarget<?>) target).getView().setScaleType(scaleType);
            }
        }
    }

    /**
     * Logs failed loads. Failures of the app's own resources (android.resource uris) are bugs and
     * logged as errors; missing media is common and only a warning.
     */
    public static class AndroidResRequestListener<T> implements RequestListener<T> {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
            if (model instanceof Uri && "android.resource".equals(((Uri) model).getScheme())) {
                Log.e(TAG, "Resource load failed: " + model, e);
            } else {
                Log.w(TAG, "Load failed: " + model);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    }
}
