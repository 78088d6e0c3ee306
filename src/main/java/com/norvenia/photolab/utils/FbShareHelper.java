package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Shares a link to the Facebook app: the link, then the hashtag, as the text of a send intent.
 */
public final class FbShareHelper {

    private FbShareHelper() {
    }

    public static Intent createShareIntent(Activity activity, Uri link, String hashtag) {
        String text = link.toString();
        if (!TextUtils.isEmpty(hashtag)) {
            text += " " + (hashtag.startsWith("#") ? hashtag : "#" + hashtag);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(ShareHelper.FACEBOOK_PACKAGE);
        return intent;
    }
}
