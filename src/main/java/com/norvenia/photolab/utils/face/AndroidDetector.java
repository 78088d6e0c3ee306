/*
 * Finds faces with the platform detector, searching for up to MAX_FACES of them. An input that the
 * platform detector cannot read is first copied into a temporary RGB_565 bitmap of even width, and
 * that copy is recycled afterwards.
 */
package com.norvenia.photolab.utils.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.FaceDetector;

/**
 * Detector backed by the platform's android.media.FaceDetector. That detector reads only RGB_565
 * bitmaps of even width, so other bitmaps are copied into one first.
 */
public class AndroidDetector implements Detector {
    public static final int MAX_FACES = 3;

    @Override
    public boolean detect(Bitmap bitmap) {
        Bitmap source = bitmap;
        if (bitmap.getConfig() != Bitmap.Config.RGB_565 || (bitmap.getWidth() & 1) != 0) {
            // Clearing the low bit drops the last column of an odd width, e.g. 301 becomes 300. A
            // width of 1 becomes 0 and returns false below.
            int width = bitmap.getWidth() & ~1;
            if (width <= 0) {
                return false;
            }
            source = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(source);
            // RGB_565 has no alpha, so transparent areas are painted over black.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        try {
            FaceDetector detector = new FaceDetector(source.getWidth(), source.getHeight(), MAX_FACES);
            // findFaces returns how many faces it filled in, from 0 up to MAX_FACES.
            return detector.findFaces(source, new FaceDetector.Face[MAX_FACES]) > 0;
        } finally {
            // Only the temporary copy is recycled. The caller's bitmap stays usable.
            if (source != bitmap) {
                source.recycle();
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
