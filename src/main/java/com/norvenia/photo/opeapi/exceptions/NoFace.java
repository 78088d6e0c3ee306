package com.norvenia.photo.opeapi.exceptions;

/**
 * No face was found on the input image.
 */
public class NoFace extends OpeApiException {
    public NoFace(String code, String description) {
        super(code, description);
    }
}
