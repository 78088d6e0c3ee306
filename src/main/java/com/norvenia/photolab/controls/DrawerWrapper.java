package com.norvenia.photolab.controls;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The side drawer of a ToolbarActivity: its layout, the panel inside it and the toggle that
 * listens to it.
 */
public class DrawerWrapper {

    /**
     * Told when the drawer panel finishes opening or closing.
     */
    public interface DrawerListener {
        default void onDrawerOpened() {
        }

        default void onDrawerClosed() {
        }
    }

    public final DrawerLayout drawerLayout;
    public View drawerContainer;
    public ActionBarDrawerToggle drawerToggle;

    public DrawerWrapper(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void open() {
        if (drawerContainer != null) {
            drawerLayout.openDrawer(drawerContainer);
        }
    }

    public void close() {
        if (drawerContainer != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    public boolean isOpen() {
        return drawerContainer != null && drawerLayout.isDrawerOpen(drawerContainer);
    }
}
