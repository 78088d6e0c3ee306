package com.norvenia.photo.opeapi.exceptions;

/**
 * The server could not fetch an input image from its url.
 */
public class ImageUrlNotFound extends OpeApiException {
    public ImageUrlNotFound(String code, String description) {
        super(code, description);
    }
}
