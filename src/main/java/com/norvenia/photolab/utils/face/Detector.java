package com.norvenia.photolab.utils.face;

import android.graphics.Bitmap;

/**
 * A face detector that FaceFinder can run on a bitmap.
 */
public interface Detector {

    /**
     * True when at least one face is found in the bitmap.
     */
    boolean detect(Bitmap bitmap) throws Exception;

    boolean isAvailable();
}
