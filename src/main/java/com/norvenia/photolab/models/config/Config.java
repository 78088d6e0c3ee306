/*
 * Models the config JSON (a rules version, the settings and the categories with their templates)
 * and loads it in one of two ways. fromAssets reads the bundled asset file; fromServer makes a
 * blocking HTTP GET to the config URL with the device parameters added. Both parse with the shared
 * Gson from Helper. The asset path closes its streams itself, and the server path throws
 * IOException when no config comes back.
 */
package com.norvenia.photolab.models.config;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The remote config document: its rules (the version that names it), the app settings and the
 * effect categories with their templates. The app ships one in assets/config.json; the config
 * server serves the current one.
 */
public class Config {

    public static final String ASSETS_FILE_NAME = "config.json";

    @SerializedName("rules")
    public Rules rules;

    @SerializedName("settings")
    public Settings settings;

    @SerializedName("categories")
    public Category[] categories;

    public static class Category {
        @SerializedName("id")
        public int id;

        @SerializedName("legacy_id")
        public String legacyId;

        @SerializedName("title")
        public String title;

        @SerializedName("templates")
        public TemplateModel[] templates;
    }

    public static class Rules {
        @SerializedName("version")
        public String version;
    }

    public static Config fromAssets(Context context) throws IOException {
        InputStream is = null;
        Reader reader = null;
        try {
            is = context.getAssets().open(ASSETS_FILE_NAME);
            reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            // Gson returns null for an empty file, so callers must handle a null config as well as
            // an IOException.
            return Helper.getGson().fromJson(reader, Config.class);
        } finally {
            // The reader is closed before the stream it wraps, both on success and when opening or
            // parsing throws.
            UtilsCommon.closeSilently(reader);
            UtilsCommon.closeSilently(is);
        }
    }

    /**
     * GETs the current config from the config server (SyncConfigService.getConfigUrl, with the
     * device params).
     */
    public static Config fromServer(Context context) throws IOException {
        Request request = new Request.Builder().url(AnalyticsDeviceInfo.getInstance(context)
                .buildUrl(context, SyncConfigService.getConfigUrl(context)).build()).build();
        // execute() blocks until the response arrives, so this must run off the main thread.
        // Try-with-resources closes the response and its body on every path.
        try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
            // An HTTP error status, a missing body and an empty body all leave config null and end
            // in the IOException below, which carries the status, e.g. "No config: HTTP 404".
            Config config = response.isSuccessful() && response.body() != null
                    ? Helper.getGson().fromJson(response.body().charStream(), Config.class) : null;
            if (config == null) {
                throw new IOException("No config: HTTP " + response.code());
            }
            return config;
        }
    }
}
