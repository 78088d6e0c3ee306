package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvenia.creepyartist.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The main screen's pages under a bottom tab bar: the combos feed, the profile and the promo
 * page. Each tab has a content id (the id that tab intents and deep links name); the page that
 * loses the selection hears onPageUnselected, the one that gains it onPageSelected.
 */
public class MainTabsFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    public static final String TAG = UtilsCommon.getTag(MainTabsFragment.class);
    public static final String ARG_TAB_ID = "tab_id";

    public static final int TAB_FEED = 1000;
    public static final int TAB_PROFILE = 2000;
    public static final int TAB_PROMO = 3000;

    /**
     * A page of the tab bar.
     */
    public interface OnPageSelectedListener {
        void onPageSelected();

        void onPageUnselected();
    }

    public BottomNavigationView navigationView;
    public int navItemId;

    public static MainTabsFragment newInstance(int tabId) {
        MainTabsFragment fragment = new MainTabsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_ID, tabId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The nav item of a tab's content id; an unknown id gives the feed.
     */
    public static int getNavItemId(int tabId) {
        switch (tabId) {
            case TAB_PROFILE:
                return R.id.tab_profile;
            case TAB_PROMO:
                return R.id.tab_promo;
            default:
                return R.id.tab_feed;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tabs_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigationView = view.findViewById(R.id.main_tabs_navigation);
        navigationView.setOnNavigationItemSelectedListener(this);
        int itemId = savedInstanceState != null ? savedInstanceState.getInt("nav_item_id")
                : getNavItemId(requireArguments().getInt(ARG_TAB_ID, TAB_FEED));
        selectNavItem(itemId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("nav_item_id", navItemId);
    }

    /**
     * Opens the page of a tab's content id, as a tab intent asks.
     */
    public void selectTab(int tabId) {
        selectNavItem(getNavItemId(tabId));
    }

    public void selectNavItem(int itemId) {
        if (navigationView.getSelectedItemId() != itemId) {
            navigationView.setSelectedItemId(itemId);
        } else {
            showPage(itemId);
        }
    }

    @Override
    public boolean onNavigationItemSelected(android.view.MenuItem item) {
        showPage(item.getItemId());
        return true;
    }

    /**
     * Shows the page of a nav item, creating it on first use and keeping the others hidden.
     */
    public void showPage(int itemId) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        String tag = TAG + itemId;
        Fragment previous = itemId == navItemId ? null : fm.findFragmentByTag(TAG + navItemId);
        Fragment page = fm.findFragmentByTag(tag);
        FragmentTransaction transaction = fm.beginTransaction();
        if (previous != null) {
            transaction.hide(previous);
        }
        if (page == null) {
            page = createPage(itemId);
            transaction.add(R.id.main_tabs_page, page, tag);
        } else {
            transaction.show(page);
        }
        transaction.commitNow();
        navItemId = itemId;

        if (previous instanceof OnPageSelectedListener) {
            ((OnPageSelectedListener) previous).onPageUnselected();
        }
        if (page instanceof OnPageSelectedListener) {
            ((OnPageSelectedListener) page).onPageSelected();
        }
    }

    public Fragment createPage(int itemId) {
        Fragment page;
        if (itemId == R.id.tab_profile) {
            page = new ProfileFragment();
            page.setArguments(ProfileFragment.createArguments(TAB_PROFILE));
        } else if (itemId == R.id.tab_promo) {
            page = new PromoFragment();
            page.setArguments(PromoFragment.newInstance(TAB_PROMO));
        } else {
            page = new CompositionFragment();
            page.setArguments(CompositionFragment.createArgs(TAB_FEED, null));
        }
        return page;
    }
}
