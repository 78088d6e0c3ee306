/*
 * Holds three optional colours and converts them to and from a Bundle. Only the colours that are
 * set are written, so from() can tell an absent colour (null) from any int value. A null bundle
 * gives a null theme, and an empty bundle gives a theme whose three colours are all null.
 */
package com.norvenia.photolab.models;

import android.os.Bundle;

/**
 * Colours of a screen's toolbar and status bar; each one is optional (null keeps the default).
 * Moves between screens as a Bundle.
 */
public class ToolbarTheme {

    private static final String KEY_TOOLBAR_COLOR = "toolbar_color";
    private static final String KEY_STATUS_BAR_COLOR = "status_bar_color";
    private static final String KEY_TOOLBAR_TINT_COLOR = "toolbar_tint_color";

    public final Integer toolbarColor;
    public final Integer statusBarColor;
    public final Integer toolbarTintColor;

    public ToolbarTheme(Integer toolbarColor, Integer statusBarColor, Integer toolbarTintColor) {
        this.toolbarColor = toolbarColor;
        this.statusBarColor = statusBarColor;
        this.toolbarTintColor = toolbarTintColor;
    }

    public static ToolbarTheme from(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return new ToolbarTheme(getColor(bundle, KEY_TOOLBAR_COLOR), getColor(bundle, KEY_STATUS_BAR_COLOR),
                getColor(bundle, KEY_TOOLBAR_TINT_COLOR));
    }

    private static Integer getColor(Bundle bundle, String key) {
        // containsKey is checked first because getInt returns 0 for a missing key, and 0 is a real
        // colour value (fully transparent black), so an unset colour would come back as
        // transparent instead of null.
        return bundle.containsKey(key) ? bundle.getInt(key) : null;
    }

    public Bundle getBundle() {
        // A new bundle is built on each call, so from(getBundle()) gives back the same three
        // values.
        Bundle bundle = new Bundle();
        if (toolbarColor != null) bundle.putInt(KEY_TOOLBAR_COLOR, toolbarColor);
        if (statusBarColor != null) bundle.putInt(KEY_STATUS_BAR_COLOR, statusBarColor);
        if (toolbarTintColor != null) bundle.putInt(KEY_TOOLBAR_TINT_COLOR, toolbarTintColor);
        return bundle;
    }
}
