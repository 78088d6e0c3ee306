package com.norvenia.camera;

/**
 * Camera engine stand-in (the camera library is not served): a taken picture, JPEG encoded.
 */
public class ImageContext {
    public final byte[] data;

    public ImageContext(byte[] data) {
        this.data = data;
    }
}
