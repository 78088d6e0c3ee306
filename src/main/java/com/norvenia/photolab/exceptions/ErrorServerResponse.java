package com.norvenia.photolab.exceptions;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Response;

/**
 * The server answered with an error status. The message is the server's "error" text when the
 * body holds one, else the HTTP code and message.
 */
public class ErrorServerResponse extends Exception {

    public final int code;

    public ErrorServerResponse(String message) {
        super(message);
        this.code = 0;
    }

    public ErrorServerResponse(Response<?> response) {
        super(buildMessage(response));
        this.code = response.code();
    }

    private static String buildMessage(Response<?> response) {
        String serverError = ErrorHandler.extractErrorMessage(response);
        return UtilsCommon.isEmpty(serverError)
                ? response.code() + " " + response.message() : serverError;
    }
}
