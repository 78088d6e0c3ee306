package com.norvenia.photo.opeapi;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvenia.creepyartist.R;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photo.opeapi.retrofit.ProcessQueueResult;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.OkHttpUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Client of the processing server. A request is an XML document signed with HMAC-SHA1 under
 * {@link #SECRET_KEY} (hex encoded); it is pushed to the queue, which answers with a request id,
 * and the result is then polled by that id. The base URL is a setting: the "ope_api" key of the
 * "server_urls" preferences, falling back to the ope_api_url string resource.
 */
public class OpeApi {
    public static final String API_KEY = "creepyartist_app";
    public static final String SECRET_KEY = "creepyartist_processing_secret";

    public static final String PREFS_SERVER_URLS = "server_urls";
    public static final String KEY_OPE_API_URL = "ope_api";

    /**
     * Two-digit lower-case hex text of each byte value 0..255.
     */
    public static final String[] HEX_CHARS = new String[256];

    static {
        final char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < 256; i++) {
            HEX_CHARS[i] = new String(new char[]{digits[i >> 4], digits[i & 0xf]});
        }
    }

    public interface Service {
        @FormUrlEncoded
        @POST("queue")
        Call<ProcessQueueResult> pushToQueue(@Field("template_id") String templateId,
                                             @Field("sub_template_index") Integer subTemplateIndex,
                                             @Field("app_id") String apiKey,
                                             @Field("data") String data,
                                             @Field("sign_data") String sign,
                                             @Field("app_signature") String appSignature);

        @GET("result")
        Call<ProcessQueueResult> getResult(@Query("request_id") String requestId);
    }

    public final Service service;
    /**
     * Digest of the app's signing certificate, sent with each request; empty when unknown.
     */
    public final String appSignature;

    /**
     * A null client uses the app's shared one; a null base URL uses the setting.
     */
    public OpeApi(Context context, OkHttpClient client, String appSignature, String baseUrl) {
        this.appSignature = appSignature;
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = getBaseUrl(context);
        }
        this.service = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client != null ? client : OkHttpUtils.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public static String getBaseUrl(Context context) {
        String url = context.getSharedPreferences(PREFS_SERVER_URLS, Context.MODE_PRIVATE)
                .getString(KEY_OPE_API_URL, null);
        return TextUtils.isEmpty(url) ? context.getString(R.string.ope_api_url) : url;
    }

    /**
     * Polls the result of a queued request. Returns null while it is in progress; when ready,
     * puts its variants and masks into outOptions and returns the result url. A server error is
     * thrown as the matching OpeApiException.
     */
    public Uri fetchResult(Context context, String requestId, Bundle outOptions) throws IOException {
        final Response<ProcessQueueResult> response = service.getResult(requestId).execute();
        if (!response.isSuccessful()) {
            throw new HttpException(response.code(), response.message());
        }
        final ProcessQueueResult result = response.body();
        if (result == null) {
            throw new IOException("Illegal server answer");
        }
        if (result.isInProgress()) {
            return null;
        }
        result.throwIfError(context);
        if (TextUtils.isEmpty(result.resultUrl)) {
            throw new IOException("Illegal server answer: no result url");
        }
        if (result.variants != null && !result.variants.isEmpty()) {
            outOptions.putParcelableArrayList(ResultVariant.EXTRA, result.variants);
        }
        Mask.putToOutOptions(outOptions, result.masks);
        return Uri.parse(result.resultUrl);
    }
}
