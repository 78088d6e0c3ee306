package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/**
 * A 401 answer: the session is no longer valid and the user has to log in again.
 */
public class UnauthorizedResponse extends ErrorServerResponse {

    public UnauthorizedResponse(Response<?> response) {
        super(response);
    }
}
