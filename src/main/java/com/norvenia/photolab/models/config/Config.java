package com.norvenia.photolab.models.config;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The remote config document: its rules (the version that names it) and the app settings. The
 * app ships one in assets/config.json.
 */
public class Config {

    public static final String ASSETS_FILE_NAME = "config.json";

    @SerializedName("rules")
    public Rules rules;

    @SerializedName("settings")
    public Settings settings;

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
            return Helper.getGson().fromJson(reader, Config.class);
        } finally {
            UtilsCommon.closeSilently(reader);
            UtilsCommon.closeSilently(is);
        }
    }
}
