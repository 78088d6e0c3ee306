package com.norvenia.photolab.adapters;

/**
 * A view holder that can refuse clicks while its item is not usable.
 */
public interface Enabled {
    boolean isEnabled();
}
