package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * An image file that should be there could not be opened or written.
 */
public class CouldNotOpenImageException extends IOException {

    public CouldNotOpenImageException() {
        super("Could not open image");
    }
}
