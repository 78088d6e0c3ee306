package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * The external storage is not mounted, so nothing can be saved there.
 */
public class ExternalStorageAbsent extends IOException {

    public ExternalStorageAbsent() {
        super("External storage is not available");
    }
}
