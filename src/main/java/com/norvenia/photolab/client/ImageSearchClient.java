/*
 * Builds the Retrofit client of the image search service and keeps it for reuse, checking the
 * configured base URL on every call. A changed preference makes the next call build a new client.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.text.TextUtils;

import com.norvenia.creepyartist.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the image search client. The base URL is the "image_search" key of the "server_urls"
 * preference, falling back to the string resource.
 */
public class ImageSearchClient {

    public static final String KEY_IMAGE_SEARCH_URL = "image_search";

    private static ImageSearchAPI sClient;
    /**
     * The URL sClient was built with, compared on each call.
     */
    private static String sClientBaseUrl;

    public static synchronized ImageSearchAPI getClient(Context context) {
        Context appContext = context.getApplicationContext();
        String baseUrl = getBaseUrl(appContext);
        if (sClient == null || !baseUrl.equals(sClientBaseUrl)) {
            // Unlike RestClient, no OkHttp client or callback executor is set, so no Authorization
            // header is added and callbacks use Retrofit's default executor.
            sClient = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                                        .addConverterFactory(GsonConverterFactory.create(RestClient.getGson()))
                    .build()
                    .create(ImageSearchAPI.class);
            sClientBaseUrl = baseUrl;
        }
        return sClient;
    }

    public static String getBaseUrl(Context context) {
        String url = context.getSharedPreferences(RestClient.PREFS_SERVER_URLS, Context.MODE_PRIVATE)
                .getString(KEY_IMAGE_SEARCH_URL, null);
        // An empty stored value counts as unset.
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.image_search_api_url);
        }
        // Retrofit needs a base URL ending in '/', so "api" becomes "api/".
        return url.endsWith("/") ? url : url + "/";
    }
}
