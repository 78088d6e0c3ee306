package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.loaders.FeedLoader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the composition API client. The base URL is a setting: the "server_urls" preference
 * (key "composition" or, with the test server chosen in the debug menu, "composition_test"),
 * falling back to the string resource of the same role.
 */
public class RestClient {

    public static final String PREFS_SERVER_URLS = "server_urls";
    public static final String KEY_COMPOSITION_URL = "composition";
    public static final String KEY_COMPOSITION_TEST_URL = "composition_test";
    public static final String PREFS_NAME = "rest_client";
    public static final String KEY_USE_TEST_SERVER = "use_test_server";

    private static final Gson sGson = new GsonBuilder().create();

    private static CompositionAPI sClient;
    private static String sClientBaseUrl;
    private static Context sClientContext;

    public static Gson getGson() {
        return sGson;
    }

    /**
     * One client per base URL (and application); a changed setting builds a new one on the next
     * call. Callbacks run on the main thread, as the callers expect.
     */
    public static synchronized CompositionAPI getClient(Context context) {
        Context appContext = context.getApplicationContext();
        String baseUrl = getBaseUrl(appContext);
        if (sClient == null || !baseUrl.equals(sClientBaseUrl) || sClientContext != appContext) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(buildHttpClient(appContext))
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create(sGson))
                    .build();
            sClient = retrofit.create(CompositionAPI.class);
            sClientBaseUrl = baseUrl;
            sClientContext = appContext;
        }
        return sClient;
    }

    public static String getBaseUrl(Context context) {
        boolean test = isUseTestServer(context);
        String url = context.getSharedPreferences(PREFS_SERVER_URLS, Context.MODE_PRIVATE)
                .getString(test ? KEY_COMPOSITION_TEST_URL : KEY_COMPOSITION_URL, null);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(test ? R.string.composition_api_test_url : R.string.composition_api_url);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Every request carries the user's token, when there is one.
     */
    static OkHttpClient buildHttpClient(final Context appContext) {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        String token = UserToken.getToken(appContext);
                        if (!TextUtils.isEmpty(token)) {
                            request = request.newBuilder()
                                    .header("Authorization", "Bearer " + token)
                                    .build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();
    }

    public static boolean isUseTestServer(Context context) {
        return getPrefs(context).getBoolean(KEY_USE_TEST_SERVER, false);
    }

    public static void setUseTestServer(Context context, boolean useTestServer) {
        getPrefs(context).edit().putBoolean(KEY_USE_TEST_SERVER, useTestServer).apply();
    }

    /**
     * Drops the token and the stored profile, then tells the profile views and the feeds.
     */
    public static void logout(Context context) {
        UserToken.clear(context);
        Profile.clear(context);
        Profile.notifyChanged(context);
        FeedLoader.invalidate(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
