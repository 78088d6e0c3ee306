package com.norvenia.photolab.models.config;

import android.content.Context;
import android.util.Log;

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A text in several languages, keyed by language ("en"), or language and country ("pt_BR" or
 * "pt-BR"). In JSON it is a plain object of those keys.
 */
public class LocalizedString extends HashMap<String, String> {

    public static final String TAG = UtilsCommon.getTag(LocalizedString.class);
    public static final String DEFAULT_LANGUAGE = "en";

    public String getLocalized(Context context) {
        return getLocalizedValue(context, this);
    }

    public static String getLocalized(Context context, LocalizedString value) {
        return value == null ? null : value.getLocalized(context);
    }

    /**
     * The value may be a stored JSON object of translations or a plain text, which is returned as
     * it is.
     */
    public static String getLocalized(Context context, String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                LocalizedString parsed = Helper.getGson().fromJson(trimmed, LocalizedString.class);
                String localized = getLocalized(context, parsed);
                if (localized != null) {
                    return localized;
                }
            } catch (Throwable t) {
                Log.w(TAG, "Not a localized JSON: " + value, t);
            }
        }
        return value;
    }

    /**
     * Picks the entry for the current locale: language with country, then the language alone,
     * then English, then any entry. Null for an empty map.
     */
    public static <T> T getLocalizedValue(Context context, Map<String, T> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        T value = null;
        if (!country.isEmpty()) {
            value = values.get(language + "_" + country);
            if (value == null) {
                value = values.get(language + "-" + country);
            }
        }
        if (value == null) {
            value = values.get(language);
        }
        if (value == null) {
            value = values.get(DEFAULT_LANGUAGE);
        }
        if (value == null) {
            value = values.values().iterator().next();
        }
        return value;
    }
}
