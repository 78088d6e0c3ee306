package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;

/**
 * Config content types. A Screen is a native screen that a category can open; its options come
 * as JSON (for example in a category's extras column).
 */
public class Content {

    public static class Screen {
        @SerializedName("id")
        public int id;

        @SerializedName("options")
        public Options options;

        public static class Options {
            @SerializedName("url")
            public String url;
        }
    }
}
