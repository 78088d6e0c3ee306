package com.norvenia.stickers.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Size of the default display in pixels, read once from the system metrics.
 */
public class DisplayDimension {

    public static final int DISPLAY_WIDTH;
    public static final int DISPLAY_HEIGHT;
    public static int screenWidth;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        DISPLAY_WIDTH = metrics.widthPixels;
        DISPLAY_HEIGHT = metrics.heightPixels;
        screenWidth = DISPLAY_WIDTH;
    }
}
