package com.norvenia.photolab.models.neuroport;

/**
 * A layout a neuro portrait can be put into, shown by its preview image.
 */
public class NeuroLayout {

    public final int id;
    public final String previewUrl;

    public NeuroLayout(int id, String previewUrl) {
        this.id = id;
        this.previewUrl = previewUrl;
    }
}
