package com.norvenia.camera;

import android.net.Uri;

/**
 * The host of a CameraFragment: permissions, the overlay over the preview, the gallery button and
 * the pictures taken.
 */
public interface CameraCallback {

    boolean hasPermissions(String... permissions);

    /**
     * True when all are granted; otherwise asks for them when request is set.
     */
    boolean checkPermissions(boolean request, String[] permissions);

    /**
     * The image shown over the preview, or null.
     */
    Uri getOverlayUri();

    void openGallery();

    /**
     * A camera control (shutter, flash, switch) was tapped.
     */
    void onControlClick();

    /**
     * The picture was saved to uri; frontCamera tells which camera took it.
     */
    void onPhotoTaken(Uri uri, boolean frontCamera);

    /**
     * The camera is open and its controls are enabled.
     */
    default void onCameraOpened() {
    }
}
