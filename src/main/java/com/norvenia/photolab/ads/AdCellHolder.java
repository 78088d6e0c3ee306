package com.norvenia.photolab.ads;

/**
 * Stand-in for the view holder of a native ad cell (ads are a service that is not rebuilt). Only
 * the layout kinds the feeds ask for are kept.
 */
public class AdCellHolder {

    /** Which cell layout an ad would take in a feed. */
    public enum Layout {
        COMBO
    }
}
