package com.norvenia.photo.opeapi.retrofit;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photo.opeapi.ImageProcessModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mask that the server made for a result (e.g. the body mask), by name and url. A step's masks
 * are kept in its output options under {@link #EXTRA} as a HashMap from name to url; the same
 * names are sent back as attributes of an input image in later requests.
 */
public class Mask {
    public static final String EXTRA = "alt_masks";

    @SerializedName("name")
    public String name;

    @SerializedName("url")
    public String url;

    public static void putToOutOptions(Bundle outOptions, List<Mask> masks) {
        if (masks == null || masks.isEmpty()) {
            return;
        }
        HashMap<String, String> map = getFromOutOptions(outOptions);
        for (Mask mask : masks) {
            if (mask != null && !TextUtils.isEmpty(mask.name) && !TextUtils.isEmpty(mask.url)) {
                map.put(mask.name, mask.url);
            }
        }
        outOptions.putSerializable(EXTRA, map);
    }

    /**
     * Adds the alternative masks that were sent with the step's input images; masks the server
     * returned for the result keep their urls.
     */
    public static void addAltMasksToOutOptions(Bundle outOptions, ImageProcessModel[] imageModels) {
        if (imageModels == null) {
            return;
        }
        HashMap<String, String> map = getFromOutOptions(outOptions);
        boolean changed = false;
        for (ImageProcessModel model : imageModels) {
            if (model == null || model.masks == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : model.masks.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())
                        && !map.containsKey(entry.getKey())) {
                    map.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }
        }
        if (changed) {
            outOptions.putSerializable(EXTRA, map);
        }
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getFromOutOptions(Bundle outOptions) {
        Serializable value = outOptions == null ? null : outOptions.getSerializable(EXTRA);
        return value instanceof HashMap ? new HashMap<>((HashMap<String, String>) value) : new HashMap<String, String>();
    }
}
