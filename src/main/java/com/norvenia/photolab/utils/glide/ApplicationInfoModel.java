/*
 * Teaches Glide to load an installed app's icon from its ApplicationInfo. The factory builds a
 * loader that accepts any ApplicationInfo and keys the result by package name. Its IconFetcher
 * asks the PackageManager for the icon and hands the drawable, or the failure, to Glide's
 * callback.
 */
package com.norvenia.photolab.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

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
 * Loads the launcher icon of an installed app (its ApplicationInfo) as a Drawable.
 */
public class ApplicationInfoModel {

    public static class DrawableModelLoaderFactory implements ModelLoaderFactory<ApplicationInfo, Drawable> {
        private final Context context;

        public DrawableModelLoaderFactory(Context context) {
            // Keeps the application context, so the factory holds no activity.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public ModelLoader<ApplicationInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ModelLoader<ApplicationInfo, Drawable>() {
                @Override
                public LoadData<Drawable> buildLoadData(@NonNull final ApplicationInfo model, int width, int height, @NonNull Options options) {
                    // The requested width and height play no part here. One key per package means
                    // every size of a request shares the same cached icon.
                    return new LoadData<>(new ObjectKey(model.packageName), new IconFetcher(context, model));
                }

                @Override
                public boolean handles(@NonNull ApplicationInfo model) {
                    // Every ApplicationInfo is accepted, so this loader is tried for each such
                    // model.
                    return true;
                }
            };
        }

        @Override
        public void teardown() {
        }
    }

    static class IconFetcher implements DataFetcher<Drawable> {
        private final Context context;
        private final ApplicationInfo info;

        IconFetcher(Context context, ApplicationInfo info) {
            this.context = context;
            this.info = info;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
            try {
                // Any exception from the PackageManager is passed to Glide as a failed load
                // instead of escaping the fetcher.
                callback.onDataReady(context.getPackageManager().getApplicationIcon(info));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // The icon comes from the device itself, hence LOCAL.
            return DataSource.LOCAL;
        }
    }
}
