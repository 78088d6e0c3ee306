/*
 * Builds an avatar method step with its template and animated flag.
 */
package com.norvenia.photo.opeapi.methods;

public class Avatar extends AnimationAvailableMethod {
    public Avatar(String templateName, boolean animated) {
        super("avatar", templateName, animated);
    }
}
