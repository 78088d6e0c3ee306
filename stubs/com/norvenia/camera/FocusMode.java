package com.norvenia.camera;

/**
 * Camera engine stand-in (the camera library is not served): focus modes.
 */
public enum FocusMode {
    CONTINUOUS,
    OFF
}
