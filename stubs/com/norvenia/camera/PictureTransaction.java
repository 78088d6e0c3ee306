package com.norvenia.camera;

import android.os.Bundle;

/**
 * Camera engine stand-in (the camera library is not served): a request for one picture, with
 * optional extras that come back with it.
 */
public class PictureTransaction {
    public final Bundle extras;

    public PictureTransaction(Bundle extras) {
        this.extras = extras;
    }
}
