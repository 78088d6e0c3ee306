package com.norvenia.photolab.utils.autocomplete;

import android.text.Editable;

/**
 * Hears the autocomplete popup. By default a picked item replaces the query in the text.
 */
public interface AutocompleteCallback<T> {
    /**
     * Return true when the text was updated here; false lets Autocomplete replace the query.
     */
    default boolean onPopupItemClicked(Editable editable, T item) {
        return false;
    }

    default void onPopupVisibilityChanged(boolean shown) {
    }
}
