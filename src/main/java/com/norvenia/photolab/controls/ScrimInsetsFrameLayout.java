/*
 * Receives the window insets dispatched to this frame, hands their system window part to an
 * optional listener as a Rect (left, top, right, bottom), and consumes that part so it does not
 * reach the children.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

/**
 * Drawer panel that reports the system window insets it receives to its listener, so the content
 * can lay out below the status bar.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface InsetChangeListener {
        void onInsetsChanged(Rect insets);
    }

    public InsetChangeListener insetChangeListener;

    public ScrimInsetsFrameLayout(Context context) {
        this(context, null);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered in the two-argument constructor, which the one-argument constructor also goes
        // through.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            if (insetChangeListener != null) {
                insetChangeListener.onInsetsChanged(new Rect(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom()));
            }
            // The insets are consumed even when no listener is set, so children never see system
            // window insets.
            return insets.consumeSystemWindowInsets();
        });
    }

    public void setInsetChangeListener(InsetChangeListener insetChangeListener) {
        this.insetChangeListener = insetChangeListener;
    }
}
