package com.norvenia.photolab.controls;

/**
 * A photo chooser page with multi-choice selection of its photos.
 */
public interface PhotoChooser {
    /**
     * True while something is checked, so more photos can be added to the choice.
     */
    boolean canSelectMore();

    void selectPhoto(String photo);

    void clearSelection();

    /**
     * Brings the page's list back to its head.
     */
    void submit();
}
