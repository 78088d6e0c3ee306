/*
 * Preloads web banners for ad placements in the background. onHandleIntent takes either the single
 * placement passed in the intent or the configured preload order, and runs preloadBanner for each
 * placement allowed in the pro app while holding that placement's lock. preloadBanner sends a HEAD
 * request and uses its Banner-Id and Etag headers to decide whether a cached or bundled copy
 * already exists. If none does, it GETs the banner, writes it to a temporary file and hands it to
 * Banner to store, then marks the banner shown or hidden. Analytics events record each request and
 * response, with a short body preview for failed ones; started and placementLocks are static state
 * shared by all callers.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebBannerPreloaderService extends BaseIntentService {
    public static final String logTag = UtilsCommon.getTag(WebBannerPreloaderService.class);

    /**
     * The first call to markStartedOnce flips this to true and starts the service; later calls see
     * true and return.
     */
    public static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds one lock per placement string, created lazily by getPlacementLock and reused for later
     * preloads of the same placement, so preloads of one placement from onHandleIntent do not
     * overlap while different placements can proceed.
     */
    public static final HashMap<String, Lock> placementLocks = new HashMap<>();

    public WebBannerPreloaderService() {
        super(logTag);
    }

    /**
     * Observers registered on the content URI built from "banner/all" are told that banner data
     * changed.
     */
    public static void notifyBannersChanged(Context context) {
        String path = "banner" + "/" + "all";
        Uri uri = Utils.buildContentUri(path);

        context.getContentResolver().notifyChange(uri, null);
    }

    public static void markStartedOnce(Context context) {
        // getAndSet is atomic, so among concurrent callers only the one that reads false goes on
        // to start the service.
        if (started.getAndSet(true)) {
            return;
        }
        context.startService(new Intent(context, WebBannerPreloaderService.class));
    }

    public static boolean isPreloadEnabled(final Context context) {
        return true;
    }

    public static void ignorePlacement(Context context, String placement) {
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        String[] placements = null;

        // The placements extra carries a single placement name, which is wrapped into a
        // one-element array; without it the configured preload order is used.
        if(intent != null && intent.hasExtra("placements")) {
            placements = new String[] { intent.getStringExtra("placements") };
        }
        else {
            placements = Settings.getPlacementsPreloadOrder(this);
        }

        // A null or empty placement list means there is nothing to preload.
        if(UtilsCommon.isEmptyArray(placements)) {
            return;
        }

        for (String placement : placements) {
            // Placements not allowed in the pro app are skipped without taking a lock.
            if (Banner.checkAllowShowInProApp(placement)) {
                Lock lock = getPlacementLock(placement);
                // The lock is taken before the try so that the finally only unlocks a lock that is
                // held, even when preloadBanner throws.
                lock.lock();
                try {
                    preloadBanner(WebBannerPreloaderService.this, placement);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    public static void preloadBanner(Context context, String placement) {
        // An empty placement returns before any banner state is read or any request is made.
        if(UtilsCommon.isEmpty(placement)) {
            return;
        }

        Banner banner = new Banner(placement, context);
        // A banner not active for preloading returns before any network traffic.
        if(!banner.isActiveToPreload(context)) {
            return;
        }
        
        Response head = null;
        try {
            String errorPreview = null;
            String bannerId = null;
            String headUrl = banner.buildHeadRequestUrl(context);
            // An empty HEAD URL is recorded as an exception, and no request is sent.
            if (TextUtils.isEmpty(headUrl)) {
                Exception e = new IOException("Empty " + placement + " url!");
                Log.e(logTag, "", e);
                AnalyticsUtils.recordException(e, context);
                return;
            }
            Request headRequest = new Request.Builder()
                    .url(headUrl)
                    .head()
                    .build();

            OkHttpClient client = OkHttpUtils.getClient();
            // The setting is in seconds and is applied to both timeouts, so 5 gives 5000 ms; zero
            // or a negative value keeps the shared client's own timeouts.
            int requestTimeout = Settings.getWebProBannerRequestTimeout(context);
            if(requestTimeout > 0) {
                long requestTimeoutMs = requestTimeout * 1000;
                client = OkHttpUtils.withTimeouts(
                        client, requestTimeoutMs, requestTimeoutMs
                );
            }

            AnalyticsEvent.webBannerRequest(context, "head", placement);

            Call call = client.newCall(headRequest);
            head = call.execute();
            int headCode = head.code();

            String etag;
            File file;
            boolean nativeDownloaded = false;
            // Any throwable while handling the HEAD response is reported as a head response, with
            // the error preview when there is one, and is then rethrown to the outer catch.
            try {
                // The body preview is read before throwing so the catch below can attach it to the
                // analytics event.
                if (!head.isSuccessful()) {
                    errorPreview = readResponsePreview(context, head);
                    throw new HttpException(headCode, head.message());
                }

                // A 204 reply means there is no banner to show: the banner is hidden, the reply is
                // reported and no GET follows.
                if(headCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    banner.setActiveToShow(context, false);
                    AnalyticsEvent.webBannerHeadResponse(
                            context, headCode, null, "head",
                            null, placement, null
                    );
                    return;
                }

                bannerId = head.headers().get("Banner-Id");
                etag = Utils.normalizeEtag(head.headers().get("Etag"));

                // The headers needed are already read, so the HEAD response is closed here and
                // nulled, and the outer finally then has nothing left to close.
                UtilsCommon.closeSilently(head);
                head = null;

                if (TextUtils.isEmpty(etag)) {
                    Exception e = new IOException("Banner (placement=\" + placement + \") head request returned empty etag! " + headUrl);
                    Log.e(logTag, "", e);
                    AnalyticsUtils.recordException(e, context);
                    AnalyticsEvent.webBannerHeadResponse(
                            context, headCode, null, "head",
                            bannerId, placement, null
                    );
                    return;
                }

                // The cache file path is derived from the HEAD etag; the download below writes
                // next to this path.
                file = Banner.getCacheFile(context, etag, false);
                if (file == null) {
                    Exception e = new IOException("Nullable cache file! etag: " + etag + ", url: " + headUrl);
                    Log.e(logTag, "", e);
                    AnalyticsUtils.recordException(e, context);
                    AnalyticsEvent.webBannerHeadResponse(
                            context, headCode, null, "head",
                            bannerId, placement, null
                    );
                    return;
                }

                try {
                    // When a cached file or a bundled asset already exists for this etag, nothing
                    // is downloaded. The id and etag are stored only if a Banner-Id header came
                    // back, and any error in this check falls back to downloading.
                    if (file.exists() || Banner.hasAssetsFile(context, placement, etag)) {
                        nativeDownloaded = true;
                        if (!TextUtils.isEmpty(bannerId)) {
                            banner.setIdAndEtag(context, bannerId, etag);
                        }
                        banner.setActiveToShow(context, true);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    AnalyticsUtils.recordException(th, context);
                    nativeDownloaded = false;
                }
            } catch (Throwable headError) {
                // report the failed head request before rethrowing
                AnalyticsEvent.webBannerHeadResponse(
                        context, headCode, errorPreview, "head",
                        bannerId, placement, null
                );
                throw headError;
            }

            // A successful HEAD is reported together with whether a local copy was found.
            AnalyticsEvent.webBannerHeadResponse(
                    context, headCode, null, "head",
                    bannerId, placement, nativeDownloaded
            );

            if(nativeDownloaded) {
                return;
            }

            // Without a banner id the GET URL cannot be built, so the download is abandoned.
            if (TextUtils.isEmpty(bannerId)) {
                Exception e = new IOException("Empty banner id! " + headUrl);
                Log.e(logTag, "", e);
                AnalyticsUtils.recordException(e, context);
                return;
            }

            // A banner id of "-1" means the content is fetched from the HEAD URL itself; any other
            // id builds a separate GET URL from the HEAD URL and the id.
            String url = "-1".equals(bannerId) ? headUrl : banner.buildGetRequestUrl(context, headUrl, bannerId);

            Request getRequest = new Request.Builder()
                    .url(url)
                    .build();

            Call getCall = client.newCall(getRequest);
            Response get = getCall.execute();

            AnalyticsEvent.webBannerRequest(context, "get", placement);

            int getCode = get.code();

            InputStream is = null;
            BufferedInputStream bis = null;
            ResponseBody getResponseBody = null;
            try {
                if (!get.isSuccessful()) {
                    errorPreview = readResponsePreview(context, get);
                    throw new HttpException(getCode, get.message());
                }

                // A 204 reply to the GET also hides the banner.
                if (getCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    banner.setActiveToShow(context, false);
                    return;
                }

                String getEtag = get.headers().get("Etag");
                getEtag = Utils.normalizeEtag(getEtag);
                // etag is non-empty here, since an empty HEAD etag returned earlier. An empty GET
                // etag abandons the download without recording an exception. A different non-empty
                // etag is recorded but the download goes on, and it is stored under the GET etag.
                if (!etag.equals(getEtag)) {
                    if (TextUtils.isEmpty(getEtag)) {
                        Exception e = new IOException("Banner (placement=\" + placement + \") head request returned empty etag! " + url);
                        Log.e(logTag, "", e);
                        return;
                    } else {
                        Exception e = new IOException("Different placement(" + placement + ") etag(head/get): " + etag + "/" + getEtag + ", head: " + headUrl);
                        Log.e(logTag, "", e);
                        AnalyticsUtils.recordException(e, context);
                    }
                }

                getResponseBody = get.body();
                is = getResponseBody.byteStream();
                bis = new BufferedInputStream(is);
                // The body is written to a ".tmp" sibling of the cache file, and the banner is
                // shown only if setIdEtagCache reports success for that file.
                File tmpFile = new File(file.getAbsolutePath() + ".tmp");
                UtilsCommon.copyStreamToFile(bis, tmpFile);

                boolean done = banner.setIdEtagCache(context, bannerId, getEtag, tmpFile);
                if (done) {
                    banner.setActiveToShow(context, true);
                }

            } finally {
                // Streams are closed innermost first, then the body and the response. The GET
                // response is reported on every path out of this block, including the 204 and etag
                // early returns; errorPreview is set only when the reply was unsuccessful.
                UtilsCommon.closeSilently(bis);
                UtilsCommon.closeSilently(is);
                UtilsCommon.closeSilently(getResponseBody);
                UtilsCommon.closeSilently(get);
                AnalyticsEvent.webBannerGetResponse(context, getCode, errorPreview, "get", placement, bannerId);
            }
        } catch(SocketTimeoutException ste) {
            // Timeouts are only logged as warnings. Every other throwable, including an
            // HttpException from either request, is logged and recorded.
            Log.w(logTag, "Web banner(Placement=" + placement + ") preload skipped - SocketTimeoutException");
        } catch (Throwable th) {
            Log.e(logTag, "Web banner(Placement=" + placement + ") preload ", th);
            AnalyticsUtils.logCrashlyticsLog("preload placement=" + placement);
            AnalyticsUtils.recordException(th, context);
        }
        finally {
            // head is still non-null only when the flow left before it was closed and nulled, so
            // this releases it on those early exits and on errors.
            UtilsCommon.closeSilently(head);
        }
    }
    
    /**
     * Reads at most 80 characters with a single read call and keeps the first 40, so an
     * 100-character body yields 40 characters and a 25-character body yields all 25. A single read
     * may return fewer characters than the body holds, so the preview can be shorter than 40. It
     * returns null when nothing is read or on any error, and it always closes the response body.
     */
    public static String readResponsePreview(Context context, Response response) {

        final int LIMIT = 40;

        ResponseBody getResponseBody = response.body();
        InputStream is = null;
        InputStreamReader isr = null;
        String errorPreview = null;

        try {
            is = getResponseBody.byteStream();
            isr = new InputStreamReader(is);
            char[] buf = new char[LIMIT * 2];
            int len = isr.read(buf, 0, buf.length);
            if (len > 0) {
                errorPreview = new String(buf, 0, len);
                if (errorPreview.length() > LIMIT) {
                    errorPreview = errorPreview.substring(0, LIMIT);
                }
            }
        } catch (SocketTimeoutException ignored) {
            // a timed out body gives no preview and is not reported
        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.recordException(th, context);
        } finally {
            UtilsCommon.closeSilently(isr);
            UtilsCommon.closeSilently(is);
            UtilsCommon.closeSilently(getResponseBody);
        }

        return errorPreview;
    }

    public static Lock getPlacementLock(String placement) {
        // The first lookup runs without locking. When two threads both miss, the repeated lookup
        // inside the synchronized block lets only the first insert a new lock and makes the other
        // reuse it.
        Lock result = placementLocks.get(placement);
        if(result == null) {
            synchronized (placementLocks) {
                result = placementLocks.get(placement);
                if(result == null) {
                    result = new ReentrantLock();
                    placementLocks.put(placement, result);
                }
            }
        }
        return result;
    }
}
