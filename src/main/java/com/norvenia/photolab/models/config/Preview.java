package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;

/**
 * An image from the config: its URL and an optional display size in dp.
 */
public class Preview {

    @SerializedName("url")
    public String url;

    @SerializedName("size")
    public Size size;

    public static class Size {
        @SerializedName("width")
        public int width;

        @SerializedName("height")
        public int height;

        public boolean isValid() {
            return width > 0 && height > 0;
        }
    }
}
