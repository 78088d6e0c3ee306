package com.norvenia.camera;

/**
 * Camera engine stand-in (the camera library is not served): flash modes.
 */
public enum FlashMode {
    OFF,
    ALWAYS,
    AUTO
}
