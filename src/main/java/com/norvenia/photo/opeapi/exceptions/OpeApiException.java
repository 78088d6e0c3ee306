/*
 * Carries a server error's code and description; create picks the subclass that matches the code,
 * so callers can catch one kind of error by its type.
 */
package com.norvenia.photo.opeapi.exceptions;

/**
 * An error answer of the processing server: its error code and description. The code picks the
 * subclass, see {@link #create(String, String)}.
 */
public class OpeApiException extends RuntimeException {
    public static final String CODE_BAD_IMAGE = "bad_image";
    public static final String CODE_NO_FACE = "no_face";
    public static final String CODE_NO_SUCH_TEMPLATE = "no_such_template";
    public static final String CODE_INVALID_RECTANGLE = "invalid_rectangle";
    public static final String CODE_IMAGE_URL_NOT_FOUND = "image_url_not_found";

    /**
     * The server's error code, which may be null; create keeps it on whatever class it returns.
     */
    public final String code;
    public final String description;

    /**
     * The description is also the exception message, so getMessage returns it.
     */
    public OpeApiException(String code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    /**
     * For example, "no_face" gives a NoFace; a null code, or any code outside the five constants,
     * gives a plain OpeApiException that still holds that code.
     */
    public static OpeApiException create(String code, String description) {
        // A switch on a null String throws NullPointerException, so null goes straight to the
        // fallback.
        if (code != null) {
            switch (code) {
                case CODE_BAD_IMAGE:
                    return new BadImage(code, description);
                case CODE_NO_FACE:
                    return new NoFace(code, description);
                case CODE_NO_SUCH_TEMPLATE:
                    return new NoSuchTemplate(code, description);
                case CODE_INVALID_RECTANGLE:
                    return new InvalidRectangle(code, description);
                case CODE_IMAGE_URL_NOT_FOUND:
                    return new ImageUrlNotFound(code, description);
            }
        }
        return new OpeApiException(code, description);
    }
}
