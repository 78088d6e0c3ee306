package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.net.Uri;

public class UriHelper {

    /**
     * True for a uri readable on the device: file, content and android.resource schemes, or no
     * scheme (a plain path).
     */
    public static boolean isLocal(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        return scheme == null
                || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)
                || ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equalsIgnoreCase(scheme);
    }
}
