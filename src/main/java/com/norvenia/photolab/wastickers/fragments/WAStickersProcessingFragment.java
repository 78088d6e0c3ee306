package com.norvenia.photolab.wastickers.fragments;

import android.content.Context;
import android.content.Intent;

import com.norvenia.photolab.activities.MainActivity;

/**
 * The sticker tab's processing lives in the main screen: its notification brings that back.
 */
public final class WAStickersProcessingFragment {

    private WAStickersProcessingFragment() {
    }

    public static Intent getLaunchIntent(Context context) {
        return MainActivity.createLaunchIntent(context);
    }
}
