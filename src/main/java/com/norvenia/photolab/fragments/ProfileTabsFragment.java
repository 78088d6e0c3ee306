/*
 * Shows two feed pages, the user's own combos and the saved collection, in a ViewPager with tabs.
 * It keeps track of which page was last told it is shown. On each page change the page being left
 * hears onPageUnselected and the new one onPageSelected. The first page is told once after layout,
 * because the pager's listener does not fire for the page it starts on.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The signed-in user's profile: the user's own combos and the saved collection, as tabs.
 */
public class ProfileTabsFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(ProfileTabsFragment.class);

    /**
     * The order here is the tab order: a pager position indexes this array in getItem and
     * getPageTitle.
     */
    public static final FeedFragment.FeedType[] FEED_TYPES = {
            FeedFragment.FeedType.ME,
            FeedFragment.FeedType.COLLECTION
    };

    public ViewPager viewPager;
    /**
     * Page last told onPageSelected; it is the one told onPageUnselected on the next change.
     */
    public MainTabsFragment.OnPageSelectedListener currentListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_tabs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.view_pager);
        // The child manager makes the pages children of this fragment, and Utils.getPagerFragment
        // looks them up in it.
        viewPager.setAdapter(new ProfileAdapter(getChildFragmentManager()));
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // the shown feed page hears that it is shown, the one left that it is not
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (UtilsCommon.isDead(ProfileTabsFragment.this)) return;
                Fragment fragment = Utils.getPagerFragment(getChildFragmentManager(), viewPager, position);
                // Pages that don't take the callbacks are skipped, and currentListener stays on
                // the previous page.
                if (!(fragment instanceof MainTabsFragment.OnPageSelectedListener)) return;
                // Reselecting the page already current skips onPageUnselected and only repeats
                // onPageSelected.
                if (currentListener != null && currentListener != fragment) {
                    currentListener.onPageUnselected();
                }
                currentListener = (MainTabsFragment.OnPageSelectedListener) fragment;
                currentListener.onPageSelected();
            }
        });
        // Posted so the pager has added its page fragments before the lookup; this path calls no
        // onPageUnselected, since no page was current yet.
        viewPager.post(() -> {
            if (UtilsCommon.isDead(ProfileTabsFragment.this) || viewPager == null) return;
            Fragment fragment = Utils.getPagerFragment(getChildFragmentManager(), viewPager, viewPager.getCurrentItem());
            if (fragment instanceof MainTabsFragment.OnPageSelectedListener) {
                currentListener = (MainTabsFragment.OnPageSelectedListener) fragment;
                currentListener.onPageSelected();
            }
        });
    }

    public class ProfileAdapter extends FragmentPagerAdapter {
        public ProfileAdapter(FragmentManager fm) {
            // Only the page on screen is resumed; the other pages stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Called only for a position whose fragment the manager doesn't hold yet, so each feed
            // is made once per manager.
            return FeedFragment.newFragment(FEED_TYPES[position], FeedFragment.FeedMode.ALL);
        }

        @Override
        public int getCount() {
            return FEED_TYPES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // ME gets the combos title; any other type gets the collection title.
            return getString(FEED_TYPES[position] == FeedFragment.FeedType.ME
                    ? R.string.profile_combos_tab : R.string.profile_collection_tab);
        }
    }
}
