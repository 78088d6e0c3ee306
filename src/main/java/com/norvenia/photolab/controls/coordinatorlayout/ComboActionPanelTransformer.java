package com.norvenia.photolab.controls.coordinatorlayout;

import android.view.View;

/**
 * Moves the action panel of a combo with its collapsing preview: the panel follows the bottom of
 * the visible preview and fades out as the preview collapses.
 */
public class ComboActionPanelTransformer {
    public final View panel;
    public float collapseFraction;
    public int previewBottom;

    public ComboActionPanelTransformer(View panel) {
        this.panel = panel;
    }

    /**
     * collapseFraction goes from 0 (expanded) to 1 (collapsed); previewBottom is the bottom of
     * the visible preview in the panel's parent.
     */
    public void transform(float collapseFraction, int previewBottom) {
        this.collapseFraction = collapseFraction;
        this.previewBottom = previewBottom;
        update();
    }

    /**
     * Applies the last state again, for example after the panel was laid out anew.
     */
    public void update() {
        panel.setTranslationY(previewBottom - panel.getTop());
        panel.setAlpha(Math.max(0f, 1f - collapseFraction));
    }
}
