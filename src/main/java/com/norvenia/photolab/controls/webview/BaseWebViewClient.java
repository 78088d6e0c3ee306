/*
 * Routes WebView's error callbacks to two abstract hooks: failed loads go to onLoadError and HTTP
 * error responses go to onHttpError. The older error callback always builds an exception. The
 * newer one builds it only for main-frame requests and passes null for sub-resources. Both
 * request-based callbacks return without calling a hook when the request is null.
 */
package com.norvenia.photolab.controls.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that turns WebView's error callbacks into two calls: onLoadError for pages that
 * could not be loaded and onHttpError for HTTP error answers. Only main-frame load errors carry
 * an exception; errors of sub-resources pass null.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    public final Context context;

    public BaseWebViewClient(Context context) {
        this.context = context;
    }

    public abstract void onLoadError(Uri uri, String code, String message, Throwable exception);

    public abstract void onHttpError(String url, boolean isForMainFrame, Integer statusCode, String message);

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Called only for the main frame.
        String code = Integer.toString(errorCode);
        // String.valueOf turns a null url or description into the text "null" instead of passing
        // null on.
        onLoadError(Uri.parse(String.valueOf(failingUrl)), code, String.valueOf(description),
                new Exception("WebView error " + code + ": " + description));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request == null) {
            return;
        }
        // A null error gives an empty code and description, so the hook gets non-null strings from
        // this path.
        String code = error == null ? "" : Integer.toString(error.getErrorCode());
        String description = error == null || error.getDescription() == null ? "" : error.getDescription().toString();
        Throwable exception = request.isForMainFrame()
                ? new Exception("WebView error " + code + ": " + description) : null;
        onLoadError(request.getUrl(), code, description, exception);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request == null) {
            return;
        }
        // The status code is null when there is no response object, and a null reason phrase
        // becomes "null" through String.valueOf.
        Integer statusCode = errorResponse == null ? null : errorResponse.getStatusCode();
        String message = errorResponse == null ? "" : String.valueOf(errorResponse.getReasonPhrase());
        onHttpError(String.valueOf(request.getUrl()), request.isForMainFrame(), statusCode, message);
    }
}
