/*
 * Shows a tutorial popup at the bottom of the anchor's window, optionally closes it on a tap
 * anywhere on the layout, and records the tutorial as shown. ResultTutorialLayout.ShowAction
 * extends it, calling run() first and then adding its own marks.
 */
package com.norvenia.photolab.controls.tutorial;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Shows the popup, optionally dismisses it on any tap on the layout, then marks the tutorial
 * traceName as shown.
 */
public class ShowPopupRunnable<T extends FrameLayout> implements Runnable {

    public final PopupWindow popupWindow;
    public final View anchor;
    public final String traceName;
    public final boolean dismissOnClick;

    public final T layout;

    public ShowPopupRunnable(PopupWindow popupWindow, T layout, View anchor, String traceName, boolean dismissOnClick) {
        this.popupWindow = popupWindow;
        this.layout = layout;
        this.anchor = anchor;
        this.traceName = traceName;
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    public void run() {
        // Zero offsets with bottom gravity place the popup at the bottom of the window.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        if (dismissOnClick) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }
        // Marked right after the popup is shown, before any dismissal; an empty traceName marks
        // nothing.
        if (!UtilsCommon.isEmpty(traceName)) {
            Utils.setTutorialShown(anchor.getContext(), traceName);
        }
    }
}
