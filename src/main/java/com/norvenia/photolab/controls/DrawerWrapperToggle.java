/*
 * Bridges a DrawerLayout's open and close events to a DrawerWrapper.DrawerListener while keeping
 * the standard action-bar toggle behaviour: the super calls update the toggle's icon and
 * accessibility text first, then the listener is told.
 */
package com.norvenia.photolab.controls;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle of a DrawerWrapper that passes the drawer's open and close to its listener.
 */
public class DrawerWrapperToggle extends ActionBarDrawerToggle {
    public final DrawerWrapper drawerWrapper;
    /**
     * Must not be null, because both drawer callbacks call it without a check.
     */
    public final DrawerWrapper.DrawerListener listener;

    public DrawerWrapperToggle(DrawerWrapper drawerWrapper, Activity activity, DrawerLayout drawerLayout,
                               Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes,
                               DrawerWrapper.DrawerListener listener) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawerWrapper = drawerWrapper;
        this.listener = listener;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The base class runs first, so the toggle has already switched to its open state when the
        // listener reacts.
        super.onDrawerOpened(drawerView);
        listener.onDrawerOpened();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        listener.onDrawerClosed();
    }
}
