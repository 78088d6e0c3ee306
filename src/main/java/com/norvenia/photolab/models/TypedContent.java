package com.norvenia.photolab.models;

import android.text.TextUtils;

/**
 * An item of a content list (feed, categories, ...): an id plus the type name that tells which
 * model and which view it is.
 */
public class TypedContent {

    public final long id;
    public final String type;

    public TypedContent(long id, String type) {
        this.id = id;
        this.type = type;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(type);
    }
}
