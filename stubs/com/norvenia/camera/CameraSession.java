package com.norvenia.camera;

/**
 * Camera engine stand-in (the camera library is not served): an opened camera and its flash mode.
 */
public class CameraSession {
    public final CameraDescriptor descriptor;
    public final FlashMode flashMode;
    public final CameraView preview;

    public CameraSession(CameraDescriptor descriptor, FlashMode flashMode, CameraView preview) {
        this.descriptor = descriptor;
        this.flashMode = flashMode;
        this.preview = preview;
    }
}
