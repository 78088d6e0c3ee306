package com.norvenia.photolab.exceptions;

import java.io.IOException;

/**
 * A non-2xx HTTP answer with its status code and description.
 */
public class HttpException extends IOException {

    public final int code;
    public final String description;

    public HttpException(int code, String description) {
        super(code + ": " + description);
        this.code = code;
        this.description = description;
    }
}
