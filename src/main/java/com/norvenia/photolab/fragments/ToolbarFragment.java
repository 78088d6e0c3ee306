package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;

import icepick.Icepick;

/**
 * Base of the fragments that live in a ToolbarActivity's content.
 */
public abstract class ToolbarFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the @State fields (saved by the NAME$$Icepick savers).
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * The toolbar of the host ToolbarActivity.
     */
    public Toolbar getToolbar() {
        FragmentActivity activity = getActivity();
        return activity instanceof ToolbarActivity ? ((ToolbarActivity) activity).toolbar : null;
    }

    /**
     * Passes the host ToolbarActivity's theme on to the screen the intent opens.
     */
    public Intent prepareIntent(Intent intent) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).attachThemeExtra(intent);
        }
        return intent;
    }

    /**
     * True right after a user action of the host activity, so a double tap opens one screen.
     */
    public boolean isActionBlocked() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity && ((BaseActivity) activity).isRecentAction();
    }

    public void onUserAction() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).updateActionTime();
        }
    }

    public boolean isClickLocked() {
        return isActionBlocked();
    }

    public void lockClicks() {
        onUserAction();
    }
}
