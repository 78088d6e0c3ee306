package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {

    /**
     * Darkness of a colour from 0 (white) to 1 (black), from its perceived luminance.
     */
    public static double getDarkness(int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /**
     * True when the average darkness of the bitmap's opaque-weighted pixels is at least 0.5.
     */
    public static boolean isDark(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return false;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Samples at most about 32x32 pixels.
        final int stepX = Math.max(1, w / 32);
        final int stepY = Math.max(1, h / 32);
        double sum = 0;
        double weight = 0;
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                double alpha = Color.alpha(pixel) / 255d;
                sum += getDarkness(pixel) * alpha;
                weight += alpha;
            }
        }
        return weight > 0 && sum / weight >= 0.5d;
    }
}
