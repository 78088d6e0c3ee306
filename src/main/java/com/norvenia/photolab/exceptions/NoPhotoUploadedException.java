package com.norvenia.photolab.exceptions;

/**
 * None of the chosen photos reached the processing server.
 */
public class NoPhotoUploadedException extends RuntimeException {

    public NoPhotoUploadedException() {
        super("No photo uploaded");
    }
}
