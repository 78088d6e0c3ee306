package com.norvenia.camera;

/**
 * Camera engine stand-in (the camera library is not served): which way a camera faces.
 */
public enum Facing {
    FRONT,
    BACK
}
