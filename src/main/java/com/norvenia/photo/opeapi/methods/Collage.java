package com.norvenia.photo.opeapi.methods;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The collage method: a template applied to the input images, with an optional user text and
 * extra parameters (e.g. result_size for video results).
 */
public class Collage extends AnimationAvailableMethod {
    public Collage(String templateName, String userText, boolean animated, Bundle args) {
        super("collage", templateName, animated);
        if (!TextUtils.isEmpty(userText)) {
            putParam("user_text", userText);
        }
        if (args != null) {
            for (String key : args.keySet()) {
                putParam(key, args.get(key));
            }
        }
    }
}
