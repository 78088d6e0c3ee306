package com.norvenia.camera;

/**
 * Camera engine stand-in (the camera library is not served): one camera of the device.
 */
public class CameraDescriptor {
    public final Facing facing;
    public final boolean hasFlash;

    public CameraDescriptor(Facing facing, boolean hasFlash) {
        this.facing = facing;
        this.hasFlash = hasFlash;
    }

    public boolean isFrontFacing() {
        return facing == Facing.FRONT;
    }
}
