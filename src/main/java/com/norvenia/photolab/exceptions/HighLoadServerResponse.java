/*
 * ErrorServerResponse subtype built from a message or a Retrofit response, told apart only by its
 * type.
 */
package com.norvenia.photolab.exceptions;

import retrofit2.Response;

public class HighLoadServerResponse extends ErrorServerResponse {

    public HighLoadServerResponse(String message) {
        super(message);
    }

    public HighLoadServerResponse(Response<?> response) {
        super(response);
    }
}
