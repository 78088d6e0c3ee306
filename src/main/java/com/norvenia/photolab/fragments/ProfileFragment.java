/*
 * Fills the profile tab's child container with a ProfileTabsFragment when a user token exists and
 * with a CompositionLoginFragment otherwise. updateContent makes that choice and runs on view
 * creation, on start and on each ProfileChangedEvent, which is received only between onStart and
 * onStop. The tab callbacks track login-screen analytics: loginShown marks a visible login screen,
 * leaving the tab without a token logs a "left" event and sets trackLoginSkip, and reselecting the
 * tab logs a "returned" event.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener {

    static {
        UtilsCommon.getTag(ProfileFragment.class);
    }

    @State
    public boolean trackLoginSkip;

    /**
     * Set once state is saved, so onDestroy can tell a destruction with saved state from one
     * without.
     */
    public boolean stateSaved;
    public boolean loginShown;

    /**
     * The tab id is passed on to ProfileTabsFragment by updateContent.
     */
    public static Bundle createArguments(int tabId) {
        Bundle args = new Bundle();
        args.putInt("tab_id", tabId);
        return args;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProfileChangedEvent event) {
        updateContent();
        // After refreshing, the parent tabs fragment reselects its current nav item so it reflects
        // the new profile state.
        if (!UtilsCommon.isDead(ProfileFragment.this) && getParentFragment() instanceof MainTabsFragment) {
            MainTabsFragment tabsFragment = (MainTabsFragment)getParentFragment();
            tabsFragment.selectNavItem(tabsFragment.navItemId);
        }
    }

    @Override
    public void onPageUnselected() {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        // A leave is logged only if the login screen was shown and the user is still signed out.
        if (loginShown && !UserToken.hasToken(getContext())) {
            AnalyticsEvent.loginScreenLeft(getContext(), CompositionLoginActivity.From.ProfileTab, AnalyticsEvent.LoginScreenOwner.PhotoLab);
            trackLoginSkip = true;
            loginShown = false;
        }
    }

    @Override
    public void onPageSelected() {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        if (!UserToken.hasToken(getContext())) {
            trackLoginSkip = false;
            loginShown = true;
            AnalyticsEvent.loginScreenReturned(getContext(), CompositionLoginActivity.From.ProfileTab, AnalyticsEvent.MethodOfReturn.ChangeTab, AnalyticsEvent.LoginScreenOwner.PhotoLab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the user left the login screen and the fragment is destroyed without saving state,
        // onPageSelected runs once more, which logs a return when there is still no token.
        if (trackLoginSkip && !stateSaved) {
            onPageSelected();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while started; the updateContent call below catches profile
        // changes missed while stopped.
        EventBus.getDefault().register(this);

        updateContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateContent();

        InstagramMigrateDialogFragment.showIfNeeded(getActivity());
    }

    public final void updateContent() {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.feed_container);

        if(UserToken.hasToken(getContext())) {
            // The instanceof checks skip the transaction when the right fragment is already in
            // place, so repeated calls replace nothing.
            if (!(frag instanceof ProfileTabsFragment)) {
                // Requires arguments built by createArguments; a missing tab_id reads as 0.
                int tabId = getArguments().getInt("tab_id");
                frag = new ProfileTabsFragment();
                Bundle args = new Bundle();
                args.putInt("tab_id", tabId);
                frag.setArguments(args);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.feed_container, frag, ProfileTabsFragment.TAG);
                ft.commit();
            }
        } else {
            if(!(frag instanceof CompositionLoginFragment)) {
                final CompositionLoginFragment compositionLogin = CompositionLoginFragment.newInstance(CompositionLoginActivity.From.ProfileTab, -1L, false, false);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.feed_container, compositionLogin, CompositionLoginFragment.TAG);
                ft.commit();
                // Marks the login screen as shown so a later onPageUnselected can log the user
                // leaving it.
                loginShown = true;
            }
        }
    }
}
