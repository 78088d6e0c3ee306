package com.norvenia.photo.opeapi.exceptions;

/**
 * The server does not know the requested template.
 */
public class NoSuchTemplate extends OpeApiException {
    /**
     * The template of the failed step, set by the caller.
     */
    public String effectName;

    public NoSuchTemplate(String code, String description) {
        super(code, description);
    }
}
