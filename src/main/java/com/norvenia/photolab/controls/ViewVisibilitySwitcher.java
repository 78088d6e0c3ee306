package com.norvenia.photolab.controls;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Shows the second view (the small overlay preview) only while the first (the large preview)
 * is mostly scrolled or collapsed out of sight. It re-checks on every layout of either view;
 * the owner removes it from both observers when done.
 */
public class ViewVisibilitySwitcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View first;
    public final View second;
    public ViewTreeObserver firstObserver;
    public ViewTreeObserver secondObserver;
    public boolean firstListenerAdded;
    public boolean secondListenerAdded;
    public boolean switchEnabled = true;
    public final Rect visibleRect = new Rect();

    public ViewVisibilitySwitcher(View first, View second) {
        this.first = first;
        this.second = second;
        firstObserver = first.getViewTreeObserver();
        firstObserver.addOnGlobalLayoutListener(this);
        firstListenerAdded = true;
        secondObserver = second.getViewTreeObserver();
        secondObserver.addOnGlobalLayoutListener(this);
        secondListenerAdded = true;
    }

    public void setSwitchEnabled(boolean enabled) {
        switchEnabled = enabled;
        if (enabled) {
            onGlobalLayout();
        }
    }

    @Override
    public void onGlobalLayout() {
        // A second view taken out (GONE, e.g. its image failed to load) stays out.
        if (!switchEnabled || second.getVisibility() == View.GONE) {
            return;
        }
        boolean firstShown = first.getGlobalVisibleRect(visibleRect)
                && visibleRect.height() * 2 >= first.getHeight();
        int visibility = firstShown ? View.INVISIBLE : View.VISIBLE;
        if (second.getVisibility() != visibility) {
            second.setVisibility(visibility);
        }
    }
}
