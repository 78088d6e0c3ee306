package com.norvenia.photo.opeapi.exceptions;

/**
 * The server could not read an input image.
 */
public class BadImage extends OpeApiException {
    /**
     * The input images of the failed step, set by the caller.
     */
    public String uri;

    public BadImage(String code, String description) {
        super(code, description);
    }
}
