package com.norvenia.camera;

/**
 * Camera engine stand-in (the camera library is not served): the preferred camera. Cameras
 * facing that way come first; with facingExactMatch the others are left out.
 */
public class CameraSelectionCriteria {
    public Facing facing;
    public boolean facingExactMatch;
}
