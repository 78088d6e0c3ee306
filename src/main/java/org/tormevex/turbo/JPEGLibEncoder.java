/*
 * Wraps a native JPEG-writing session kept as a ByteBuffer handle: the constructor opens it for a
 * file name and size, write sends Bitmaps to native code, and release closes it and clears the
 * handle, which finalize also calls if still set.
 */
package org.tormevex.turbo;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class JPEGLibEncoder {   
    public ByteBuffer handle = null;

    public final native ByteBuffer init(String filename, int w, int h);

    public final native String write(ByteBuffer handle, Bitmap src);

    public final native String close(ByteBuffer handle);

    public JPEGLibEncoder(String filename, int w, int h) {
        if (handle != null) {
            release();
        }
        handle = init(filename,w,h);
    }

    public String release() {
        if (handle == null) {
            // With no open handle, this returns a marker string without reaching native close.
            return "Null _handler";
        }
        String rs = close(handle);
        // Clearing the handle makes later release or finalize calls skip close.
        handle = null;
        return rs;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (handle == null) {
            return;
        }
        
        release();
    }
    
    static {
    	System.loadLibrary("stlport_shared");
        System.loadLibrary("jpegwrap");
    }
}
