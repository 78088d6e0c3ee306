package com.norvenia.photolab.models;

/**
 * Defaults for templates that are not loaded from the template list (the constructor, steps made
 * on the fly).
 */
public final class StubModel {

    // no crop aspects: photos are taken as they are
    public static final float[][] DEFAULT_ASP = new float[0][];

    private StubModel() {
    }
}
