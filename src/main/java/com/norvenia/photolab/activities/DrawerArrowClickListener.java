/*
 * Handles clicks on a toolbar icon drawn by a DrawerArrowDrawable. It opens the side drawer while
 * the icon shows the menu shape, and sends a back action once it has fully turned into an arrow.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import com.norvenia.photolab.controls.DrawerWrapper;

public class DrawerArrowClickListener implements View.OnClickListener {
    public final ToolbarActivity activity;

    public final DrawerArrowDrawable drawable;

    public DrawerArrowClickListener(ToolbarActivity activity, DrawerArrowDrawable drawable) {
        this.activity = activity;
        this.drawable = drawable;
    }

    @Override
    public void onClick(View v) {
        // A progress of exactly 1.0 means the arrow shape. Any smaller value, including a value
        // mid-animation, counts as the menu state.
        if (drawable.getProgress() != 1.0F) {
            final DrawerWrapper drawer = activity.drawerWrapper;
            if (drawer != null) {
                drawer.open();
            }
        } else {
            activity.handleBackPressed(true);
        }
    }
}
