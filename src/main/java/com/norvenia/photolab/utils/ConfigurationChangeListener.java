package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

/**
 * Runs its callback when an activity starts with a language other than the one seen before,
 * so content cached in the old language is dropped. The first start only records the language.
 */
public class ConfigurationChangeListener {

    private static final String TAG = UtilsCommon.getTag(ConfigurationChangeListener.class);

    private final Runnable onChanged;
    private String lastLocale;

    public ConfigurationChangeListener(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    @SuppressWarnings("deprecation")
    public void onActivityStarted(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String current = locale == null ? "" : locale.toString();
        String previous = lastLocale;
        lastLocale = current;
        if (previous != null && !previous.equals(current)) {
            Log.i(TAG, "Locale changed: " + previous + " -> " + current);
            onChanged.run();
        }
    }
}
