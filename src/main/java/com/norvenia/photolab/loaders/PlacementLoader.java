/*
 * Works out in the background which url a banner placement should display, and keeps it in result
 * so a restart redelivers it without loading again. The banner info's cache file comes first, then
 * an assets file matching the info's etag, then the banner's own assets file. Failures in the
 * first two steps are printed and fall through to the last.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.norvenia.photolab.models.Banner;

import java.io.File;

/**
 * Finds what a banner placement shows: the preloaded page in the cache, else the bundled asset
 * with that etag, else the placement's built-in asset. Null when there is nothing to show.
 */
public class PlacementLoader extends AsyncTaskLoader<PlacementLoader.PlacementResult> {

    public static class PlacementResult {
        public final String id;
        public final String url;

        public PlacementResult(String id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    public final Banner banner;
    public PlacementResult result;

    public PlacementLoader(Context context, Banner banner) {
        super(context);
        this.banner = banner;
    }

    @Override
    public PlacementResult loadInBackground() {
        Context context = getContext();
        try {
            Banner.BannerInfo info = banner.getBannerInfo(context);
            if (info != null) {
                File cacheFile = info.cacheFile;
                // isFile is false for a missing path or a directory, so a stale cache entry moves
                // on to the etag asset.
                if (cacheFile != null && cacheFile.isFile()) {
                    return new PlacementResult(info.id, Uri.fromFile(cacheFile).toString());
                }
                if (Banner.hasAssetsFile(context, banner.getPlacement(), info.etag)) {
                    return new PlacementResult(info.id, Banner.buildAssetsWebLink(info.etag));
                }
            }
        } catch (Throwable t) {
            // Any throwable from reading the banner info is swallowed so the built-in asset can
            // still be offered.
            t.printStackTrace();
        }
        // Reached when info is null, reading it threw, or neither the cached nor the etag file
        // exists; the id is then the fixed built-in one.
        if (banner.hasAssetsFile(context)) {
            return new PlacementResult(Banner.BUILT_IN_BANNER_ID, banner.buildAssetsWebLink(context));
        }
        return null;
    }

    @Override
    public void deliverResult(PlacementResult data) {
        // After reset the data is dropped, so an in-flight load cannot refill the cached result.
        if (isReset()) return;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onStartLoading() {
        // A null result (nothing to show) is never cached, so each start loads again.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        onStopLoading();
        result = null;
    }
}
