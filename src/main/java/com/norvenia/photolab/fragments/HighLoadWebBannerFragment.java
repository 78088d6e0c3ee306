/*
 * Shows a banner page inside a WebView and removes itself in favour of the feed's error view when
 * the banner can't be shown. onCreateView reads the banner from the arguments and builds a
 * JavaScript-enabled WebView, or else hides the banner and returns an empty Space. Each onStart
 * resumes the WebView and starts a PlacementLoader, and onLoadFinished loads the resulting URL.
 * When that exact URL finishes loading, the history is cleared, a before_shown script runs and a
 * banner-shown event is logged. onStop blanks and pauses the page, and onDestroy preloads the next
 * placement on a background thread.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Space;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.photolab.controls.webview.BaseWebViewClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.json.JSONObject;

import java.util.Locale;

public class HighLoadWebBannerFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<PlacementLoader.PlacementResult> {
    public static final String logTag = UtilsCommon.getTag(HighLoadWebBannerFragment.class);
    public WebView webView;
    public Banner banner;
    /**
     * Set only in onLoadFinished. onPageFinished compares against its url, and onDestroy uses its
     * id to preload the next placement.
     */
    public PlacementLoader.PlacementResult placementResult;
    public String beforeShownScript;
    /**
     * Both hideBanner and the retry action cast this to FeedFragment.HighLoadBannerCallback to
     * reach the feed fragment, its container and its fragment manager.
     */
    public Callback callback;
    public ShowOnLaunchReason showReason;

    public interface Callback {
        void onRetry(View view);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = getContext();
        final Bundle args = getArguments();
        if (args != null) {
            banner = args.getParcelable(Banner.EXTRA);
            // A missing banner, or one rejected by checkAllowShowInProApp, falls through to
            // hideBanner and an empty Space.
            if (banner != null && Banner.checkAllowShowInProApp(banner)) {
                showReason = args.getParcelable("show_on_launch");
                // The placement is inserted as a quoted string, so placement "highload" gives
                // "before_shown("highload");". Locale.US keeps the text the same whatever the device
                // locale.
                beforeShownScript = String.format(Locale.US, "before_shown(%s);", JSONObject.quote(banner.getPlacement()));

                // Any Throwable from creating or configuring the WebView is recorded and the
                // banner is hidden. An empty Space is still returned, so the fragment always
                // supplies a view.
                try {
                    webView = new WebView(ctx);
                    webView.setWebViewClient(new BannerWebViewClient(ctx));
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                } catch (Throwable t) {
                    AnalyticsUtils.recordException(t, ctx);
                    t.printStackTrace();
                    hideBanner();
                    return new Space(ctx);
                }

                return webView;
            }
        }

        hideBanner();
        return new Space(ctx);
    }

    // Removes the banner and shows the feed error state instead
    public final void hideBanner() {
        // With no callback this does nothing. Otherwise it hides the feed's banner container,
        // removes the fragment through the callback's fragment manager and shows the callback's
        // error over the feed list with a retry action.
        if (callback != null) {
            final FeedFragment.HighLoadBannerCallback bannerCallback = (FeedFragment.HighLoadBannerCallback) callback;

            bannerCallback.feedFragment.highLoadContainer.setVisibility(View.GONE);

            final FragmentManager fm = bannerCallback.fragmentManager;
            fm.beginTransaction()
                    .remove(bannerCallback.fragment)
                    .commit();

            ErrorHandler.showError(bannerCallback.context, bannerCallback.throwable, bannerCallback.feedFragment.recyclerView,
                    v -> bannerCallback.onRetryClick(v), true);
        }
    }

    @Override
    public void onDestroyView() {
        // After destroy the field is nulled, so onStart, onStop and onLoadFinished skip the
        // WebView from then on.
        if (webView != null) {
            try {
                webView.destroy();
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.recordException(t, getContext());
            }
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Preloading happens only when a placement result with a non-empty id was delivered.
        if (banner != null && placementResult != null && !UtilsCommon.isEmpty(placementResult.id)) {
            // The application context is captured for the background thread instead of the
            // fragment's own context.
            final Context appContext = getContext().getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    banner.preloadNext(appContext, placementResult.id);
                }
            }).start();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webView != null) {
            try {
                webView.onResume();
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.recordException(t, getContext());
            }

            // initLoader reuses the loader with this id if it already exists. A later onStart can
            // therefore deliver the earlier result again, and onLoadFinished then reloads its URL
            // into the page that onStop blanked.
            LoaderManager.getInstance(this).initLoader(1546734632, null, this);
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            try {
                // The banner page is replaced with a blank page while the fragment is stopped.
                // Because about:blank never equals the placement URL, onPageFinished does not log
                // a second banner show for it.
                webView.loadUrl("about:blank");
                webView.onPause();
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.recordException(t, getContext());
            }
        }

        super.onStop();
    }

    @Override
    public Loader<PlacementLoader.PlacementResult> onCreateLoader(int id, Bundle args) {
        return new PlacementLoader(getContext(), banner);
    }

    @Override
    public void onLoadFinished(Loader<PlacementLoader.PlacementResult> loader, PlacementLoader.PlacementResult data) {
        // Results that arrive after the fragment has died are ignored.
        if (UtilsCommon.isDead(this)) return;
        final PlacementLoader.PlacementResult result = data;
        // A missing WebView, banner or result, or an empty url, removes the banner instead of
        // loading anything.
        if (webView == null || banner == null || result == null || TextUtils.isEmpty(result.url)) {
            hideBanner();
            return;
        }

        try {
            // Stored before loadUrl so that onPageFinished can recognise the placement URL when it
            // finishes.
            placementResult = result;
            webView.loadUrl(result.url);
        } catch (Throwable error) {
            error.printStackTrace();
            AnalyticsUtils.recordException(error, getContext());
            hideBanner();
        }
    }

    @Override
    public void onLoaderReset(Loader<PlacementLoader.PlacementResult> loader) {
    }

    public class BannerWebViewClient extends BaseWebViewClient implements WebActionUriParser.ActionCallBack {
        /**
         * Action URIs from the page are passed to this combined processor. It holds an open-URL
         * processor and an inline handler for the "retry" action.
         */
        public final WebActionUriParser.ActionProcessor actionProcessor = new WebActionUriParser.MultiActionProcessor(
                new WebActionUriParser.OpenUrlEventProcessor(HighLoadWebBannerFragment.this.getContext(), this),
                new WebActionUriParser.ActionProcessor() {
                    @Override
                    public boolean processAction(String action, Uri uri) {
                        // "retry" reloads the feed fragment if it is still alive, and counts as
                        // handled even when it is dead. Any other action returns false from this
                        // handler.
                        if ("retry".equals(action) && (callback != null)) {
                            final FeedFragment.HighLoadBannerCallback callBack = (FeedFragment.HighLoadBannerCallback) callback;
                            if (!UtilsCommon.isDead(callBack.feedFragment)) {
                                FeedFragment.reloadFragment(callBack.feedFragment);
                            }
                            return true;
                        }
                        return false;
                    }
                });

        public BannerWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onLoadError(Uri uri, String afUri, String logParam, Throwable exception) {
            // The URI is appended to the log text. Nothing is logged or recorded when no exception
            // is given.
            logParam += ", uri: " + uri;
            if (exception != null) {
                Log.e(logTag, logParam, exception);
                AnalyticsUtils.logCrashlyticsLog(logParam);
                AnalyticsUtils.recordException(exception, HighLoadWebBannerFragment.this.getContext());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d(logTag, "onPageFinished: " + url);
            if (view == null) {
                return;
            }

            // Only the placement URL itself triggers the show logic. Redirects, other pages and
            // the blank page loaded in onStop do not.
            if (url != null && placementResult != null && url.equals(placementResult.url)) {
                if (webView != null) webView.clearHistory();

                try {
                    Log.w(logTag, "Execute JS: " + beforeShownScript);
                    Utils.evaluateJavascript(view, beforeShownScript, null);
                } catch (Throwable throwable) {
                    AnalyticsUtils.recordException(throwable, HighLoadWebBannerFragment.this.getContext());
                    throwable.printStackTrace();
                }

                // The event carries the placement id and the banner's placement, plus the launch
                // reason read in onCreateView.
                AnalyticsEvent.logBannerShown(view.getContext(), placementResult == null ? null : placementResult.id,
                        banner.getPlacement(), null,  showReason);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Action URIs are consumed here and never loaded. Returning false for any other URL
            // lets the WebView navigate normally.
            if (WebActionUriParser.isActionUri(url)) {
                WebActionUriParser.processAction(url, actionProcessor);
                return true;
            }
            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null request or an empty URI falls back to normal loading.
            if (request == null) return false;
            final Uri uri = request.getUrl();
            if (UtilsCommon.isEmpty(uri)) return false;

            if (WebActionUriParser.isActionUri(uri)) {
                WebActionUriParser.processAction(uri, actionProcessor);
                return true;
            }
            return false;
        }

        @Override
        public void onHttpError(String url, boolean isForMainFrame, Integer statusCode, String message) {
            // HTTP errors are only recorded; the banner stays in place.
            HttpException exception = new HttpException(statusCode, message + ", url: " + url);
            exception.printStackTrace();
            AnalyticsUtils.recordException(exception, HighLoadWebBannerFragment.this.getContext());
        }
    }
}
