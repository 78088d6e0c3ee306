package com.norvenia.photolab.models.config;

import com.google.gson.Gson;

/**
 * Shared Gson for the config models; field names come from their @SerializedName annotations.
 */
public class Helper {

    private static volatile Gson sGson;

    public static Gson getGson() {
        Gson gson = sGson;
        if (gson == null) {
            synchronized (Helper.class) {
                gson = sGson;
                if (gson == null) {
                    sGson = gson = new Gson();
                }
            }
        }
        return gson;
    }
}
