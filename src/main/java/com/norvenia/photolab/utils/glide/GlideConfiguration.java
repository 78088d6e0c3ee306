/*
 * Sets up the app-wide Glide module: default request options, a disk cache, and a global listener
 * that reports load failures to analytics. registerComponents builds an HTTP/1.1-only OkHttp
 * client whose interceptor answers requests from bundled "preload" assets before going to the
 * network. It then registers loaders and decoders for media thumbnails, GIFs, application icons
 * and image dimensions. Glide calls applyOptions and registerComponents once while it initialises,
 * and the disk cache factory builds the cache lazily.
 */
package com.norvenia.photolab.utils.glide;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import pl.droidsonroids.gif.GifDrawable;

public class GlideConfiguration extends AppGlideModule implements GlideModule {

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        // frame(0L) makes video sources decode the frame at time zero by default.
        final RequestOptions options = new RequestOptions().apply(UtilsCommon.getGlideDefaults(context)).frame(0L);
        builder.setDefaultRequestOptions(options);
        builder.setDiskCache(new DiskCache.Factory() {

            // Capped at 100 * 1024 * 1024 = 104,857,600 bytes; the cache is placed in external
            // cache storage when that is available.
            public final DiskCache.Factory delegate = new ExternalPreferredCacheDiskCacheFactory(context, 100 * 1024 * 1024);
            public boolean cleared = false;

            @Override
            public DiskCache build() {
                // The in-memory flag keeps the preference lookup to the first build() call on this
                // factory.
                if(!cleared) {
                    cleared = true;
                    // Deletes the old internal disk cache once
                    try {
                        final SharedPreferences preferences
                                = context.getSharedPreferences("firstrun", Context.MODE_PRIVATE);
                        final boolean internalCacheCleanedFlag
                                = preferences.getBoolean("glide_internal_cache_cleared", false);
                        // The flag is written before the deletion runs, so a failed deletion is
                        // never retried on later launches.
                        preferences.edit()
                                .putBoolean("glide_internal_cache_cleared", true)
                                .apply();

                        if (!internalCacheCleanedFlag) {
                            File cache = context.getCacheDir();
                            if (cache != null) {
                                Utils.deleteFile(new File(cache, "image_manager_disk_cache"));
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AnalyticsUtils.recordException(t, context);
                    }
                }

                return delegate.build();
            }
        });
        // Runs for every request in the app, alongside any listener set on a specific request.
        RequestListener<Object> errorListener = new RequestListener<Object>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
                if(UtilsCommon.isLoggingEnabled(context)) {
                    String message = null;
                    if(e != null) {
                        message = e.getMessage();

                        Throwable cause = null;
                        // Walks down the first-cause chain, so the logged message is the deepest
                        // one. Example: e has causes [A], and A is a GlideException with causes
                        // [B], where B is an IOException. The message becomes A's and then B's,
                        // and the loop stops at B because B has no cause list.
                        while (true) {
                            List<Throwable> list;
                            if(cause == null) {
                                list = e.getCauses();
                            } else if(cause instanceof GlideException) {
                                list = ((GlideException)cause).getCauses();
                            } else {
                                list = null;
                            }

                            if(UtilsCommon.isEmpty(list)) {
                                break;
                            }

                            cause = list.get(0);
                            if(cause == null) {
                                break;
                            }

                            message = cause.getMessage();
                        }
                    }

                    AnalyticsEvent.logImageLoadError(context, model != null ? model.toString() : null, message);
                }

                // Returning false lets Glide go on to its normal error handling, such as error
                // drawables and the target's failure callback.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target<Object> target,
                                         DataSource dataSource, boolean isFirstResource) {
                // Returning false lets the resource be delivered to the target as usual.
                return false;
            }
        };
        builder.addGlobalRequestListener(errorListener);
    }

    @Override
    public void registerComponents(final Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder builder = com.norvenia.photolab.utils.OkHttpUtils
                .newClientBuilder(OkHttpUtils.CONNECT_TIMEOUT_MS, OkHttpUtils.READ_TIMEOUT_MS);
        // The client speaks only HTTP/1.1; the checks below pass for this list and keep it within
        // the combinations OkHttp accepts.
        List<Protocol> protocols = Collections.singletonList(Protocol.HTTP_1_1);
        ArrayList<Protocol> protocolsList = new ArrayList<>(protocols);

        if (!protocolsList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && !protocolsList.contains(Protocol.HTTP_1_1)) {
            throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocolsList);
        }
        if (protocolsList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && protocolsList.size() > 1) {
            throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + protocolsList);
        }
        if (protocolsList.contains(Protocol.HTTP_1_0)) {
            throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocolsList);
        }
        if (protocolsList.contains(null)) {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocolsList.remove(Protocol.SPDY_3);
        builder.protocols(Collections.unmodifiableList(protocolsList));

        // Serves images bundled in the "preload" assets folder instead of downloading them
        builder.addInterceptor(new Interceptor() {

            // Double-checked lazy initialisation. The volatile field lets threads skip the lock
            // once the set is published, and the asset listing runs at most once per interceptor.
            public final Set<String> getPreloadNames() throws IOException {
                Set<String> preloadNames = this.preloadNames;
                if (preloadNames == null) {
                    synchronized (GlideConfiguration.class) {
                        preloadNames = this.preloadNames;
                        if (preloadNames == null) {
                            String[] list = context.getAssets().list("preload");
                            // An empty or missing asset folder gives an empty set, so every
                            // request goes to the network.
                            if(UtilsCommon.isEmpty(list)) {
                                preloadNames = Collections.emptySet();
                            } else {
                                preloadNames = new HashSet<>(Arrays.asList(list));
                            }
                            this.preloadNames = preloadNames;
                        }
                    }
                }

                return preloadNames;
            }

            public volatile Set<String> preloadNames = null;

            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request request = chain.request();

                try {
                    String name = com.norvenia.photolab.utils.Utils.getFileName(request.url().toString());
                    // Matching is by file name only, so any URL ending in a bundled name is served
                    // from assets, whatever its host or path.
                    if (getPreloadNames().contains(name)) {
                        InputStream is = context.getAssets().open("preload/" + name);
                        byte[] array = null;

                        try {
                            // The buffer is sized from available(), and a single read is expected
                            // to fill it.
                            final int size = is.available();
                            array = new byte[size];
                            //noinspection ResultOfMethodCallIgnored
                            is.read(array);
                        } finally {
                            UtilsCommon.closeQuietly(is);
                        }

                        final Response.Builder builder = new Response.Builder();
                        builder.request(request);
                        builder.protocol(Protocol.HTTP_1_1);
                        // The synthetic response always reports 200 and image/jpeg, whatever the
                        // asset's real format.
                        builder.code(200);
                        builder.message("OK");
                        Buffer buffer = new Buffer();
                        buffer.write(array);
                        ResponseBody responseBody = ResponseBody.create(MediaType.parse("image/jpeg"),
                                array.length, buffer);
                        builder.body(responseBody);

                        return builder.build();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    AnalyticsUtils.recordException(t, context);
                }

                // Reached when the name is not bundled or anything above threw; the request then
                // goes to the network as normal.
                return chain.proceed(request);
            }
        });

        final OkHttpClient okHttpClient = builder.build();

        // The MediaStore thumbnail loader is added only on Android Q and later, ahead of the
        // default Uri loaders.
        if(UtilsCommon.hasAndroidQ()) {
            final Api29MediaStoreImageThumbLoader.Factory uriFactory = new Api29MediaStoreImageThumbLoader.Factory(context);
            registry.prepend(Uri.class, Bitmap.class, uriFactory);
        }

        final OkHttpUrlLoader.Factory okLoaderFactory = new OkHttpUrlLoader.Factory(okHttpClient);
        // Replaces the default URL loaders, so every network image fetch goes through the client
        // built above, including the preload interceptor.
        registry.replace(GlideUrl.class, InputStream.class, okLoaderFactory);

        final KoralGif.InputStreamKoralGifDecoder gifDecoder
                = new KoralGif.InputStreamKoralGifDecoder(registry.getImageHeaderParsers(), glide.getArrayPool());
        // Prepending puts this GIF decoder ahead of Glide's built-in decoders for InputStream
        // data.
        registry.prepend(InputStream.class, GifDrawable.class, gifDecoder);

        final ApplicationInfoModel.DrawableModelLoaderFactory appInfoFactory = new ApplicationInfoModel.DrawableModelLoaderFactory(context);
        registry.prepend(ApplicationInfo.class, Drawable.class, appInfoFactory);

        final SizeModel.InputStreamSizeDecoder inputStreamDecoder = new SizeModel.InputStreamSizeDecoder();
        // Together with the File registration and the transcoder below, this forms a chain from
        // InputStream or File to BitmapFactory.Options to Size, so callers can request Size as the
        // resource class.
        registry.prepend(InputStream.class, BitmapFactory.Options.class, inputStreamDecoder);

        final SizeModel.BitmapSizeDecoder bitmapDecoder = new SizeModel.BitmapSizeDecoder();
        registry.prepend(File.class, BitmapFactory.Options.class, bitmapDecoder);

        final SizeModel.OptionsSizeResourceTranscoder resourceTranscoder = new SizeModel.OptionsSizeResourceTranscoder();
        registry.register(BitmapFactory.Options.class, Size.class, resourceTranscoder);
    }
}
