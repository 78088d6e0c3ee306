package com.norvenia.photo.opeapi.exceptions;

/**
 * The crop rect of an input image is not valid.
 */
public class InvalidRectangle extends OpeApiException {
    public InvalidRectangle(String code, String description) {
        super(code, description);
    }
}
