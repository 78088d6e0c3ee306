/*
 * Builds a caricature method step with its template and animated flag.
 */
package com.norvenia.photo.opeapi.methods;

public class Caricature extends AnimationAvailableMethod {
    public Caricature(String templateName, boolean animated) {
        super("caricature", templateName, animated);
    }
}
