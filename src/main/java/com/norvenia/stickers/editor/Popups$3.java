package com.norvenia.stickers.editor;

/**
 * Closes the popups again after they were opened to show what the add button offers.
 */
public class Popups$3 implements Runnable {

    public final Popups popups;

    public Popups$3(Popups popups) {
        this.popups = popups;
    }

    @Override
    public void run() {
        if (popups.isShown() && popups.anchorView.isAttachedToWindow()) {
            popups.hide();
        }
    }
}
