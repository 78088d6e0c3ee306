/*
 * Shows two feed tabs, best and recent, for one hashtag, optionally in celeb mode with a query. On
 * first creation onCreate reads the tag and mode from the extras; otherwise it relies on the
 * restored state fields. It then wires TagAdapter, a page-change listener and the TabLayout to one
 * ViewPager. The listener notifies the fragments of the page being left and the page being shown,
 * and logs each tab selection to analytics. TagAdapter reads the same three fields when it builds
 * the FeedFragment for each page.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionTagActivity extends ToolbarActivity {

    /**
     * Extra keys read in onCreate on first creation.
     */
    public static final String HASH_TAG_KEY = "hash_tab";
    public static final String IS_CELEB_MODE_KEY = "is_celeb_mode";
    public static final String CELEB_QUERY_KEY = "celeb_query";

    @State
    public String mHashTag = "";
    @State
    public boolean mIsCelebMode;
    @State
    public String mCelebQuery;

    @Override
    @SuppressWarnings({"ConstantConditions"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilsCommon.checkLollipop();

        final View toolbar = findViewById(R.id.app_bar_layout);
        if (toolbar != null) {
            toolbar.setElevation(0);
        }
        super.setContentBackground(R.color.default_background);

        ViewGroup layout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_composition_tag, layout, true);

        // Extras are read only on first creation; after recreation the fields come back from saved
        // state. An intent with no extras at all ends the activity before any view is wired.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mHashTag = extras.getString(HASH_TAG_KEY);
                mIsCelebMode = extras.getBoolean(IS_CELEB_MODE_KEY);
                mCelebQuery = extras.getString(CELEB_QUERY_KEY);
            } else {
                finish();
                return;
            }
        }
        // The title always starts with a hash, added only when missing: "cats" becomes "#cats",
        // while "#cats" stays as it is.
        setToolbarTitle(mHashTag.startsWith("#") ? mHashTag : "#" + mHashTag, 0);

        final TagAdapter tagAdapter = new TagAdapter(getSupportFragmentManager());
        final ViewPager viewPager = findViewById(R.id.view_pager);
        final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

            // -1 means no page has been selected yet, so there is no previous page to recover.
            public int lastPosition = -1;
            // Fragment of the page last reported as selected; it receives onPageUnselected when a
            // different fragment takes over.
            public MainTabsFragment.OnPageSelectedListener currentListener;

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int selected) {
                if (UtilsCommon.isFinishingOrDestroyed(CompositionTagActivity.this)) return;

                // feedTypes is indexed by page position, so position 0 logs HASHTAG_BEST and
                // position 1 logs HASHTAG_RECENT.
                AnalyticsEvent.hashtagTabSelected(CompositionTagActivity.this, tagAdapter.feedTypes[selected], mHashTag);

                Fragment pickerFragment =
                        Utils.getPagerFragment(getSupportFragmentManager(), viewPager, selected);

                // Recovers the previous page's fragment so it still receives onPageUnselected when
                // no listener is held.
                if (currentListener == null && lastPosition != -1) {
                    Fragment lastFragment = Utils.getPagerFragment(getSupportFragmentManager(), viewPager, lastPosition);
                    if (lastFragment instanceof MainTabsFragment.OnPageSelectedListener) {
                        currentListener = (MainTabsFragment.OnPageSelectedListener) lastFragment;
                    }
                }

                if (pickerFragment instanceof MainTabsFragment.OnPageSelectedListener) {
                    // The identity check avoids unselecting a fragment that is simply selected
                    // again.
                    if (currentListener != null && currentListener != pickerFragment) {
                        currentListener.onPageUnselected();
                    }
                    currentListener = (MainTabsFragment.OnPageSelectedListener) pickerFragment;
                    ((MainTabsFragment.OnPageSelectedListener) pickerFragment).onPageSelected();
                }

                lastPosition = selected;
            }
        };
        viewPager.addOnPageChangeListener(mOnPageChangeListener);
        viewPager.setAdapter(tagAdapter);
        // ViewPager does not report onPageSelected for the page it shows first, so the listener is
        // run by hand in a posted task once setup has finished, unless the activity is already
        // closing.
        viewPager.post(() -> {
            if (UtilsCommon.isFinishingOrDestroyed(this)) return;
            mOnPageChangeListener.onPageSelected(viewPager.getCurrentItem());
        });

        TabLayout mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(viewPager);
    }

    public static Intent createLaunchIntent(Context context, String hashTag) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static Intent createLaunchIntentWithMode(Context context, String hashTag, boolean isCelebMode, String celebQuery) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Serves one page per entry of feedTypes, in that order.
     */
    public class TagAdapter extends FragmentPagerAdapter {

        public final FeedFragment.FeedType[] feedTypes = new FeedFragment.FeedType[]{
                FeedFragment.FeedType.HASHTAG_BEST,
                FeedFragment.FeedType.HASHTAG_RECENT
        };

        public TagAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the current page's fragment is moved to RESUMED; the other
            // pages stop at STARTED.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment;
            // Each position builds a new FeedFragment for its type from the activity's current tag
            // fields; any type outside the two listed throws.
            switch (feedTypes[pos]) {
                case HASHTAG_RECENT:
                    fragment = FeedFragment.newHashtagRecentFragment(mHashTag, mIsCelebMode, mCelebQuery);
                    break;
                case HASHTAG_BEST:
                    fragment = FeedFragment.newHashtagBestFragment(mHashTag, mIsCelebMode, mCelebQuery);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return feedTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title once the activity is finishing or destroyed, without reading
            // string resources.
            if (UtilsCommon.isFinishingOrDestroyed(CompositionTagActivity.this)) return "";
            switch (feedTypes[position]) {
                case HASHTAG_RECENT:
                    return getString(R.string.mixes_tab_recent);
                case HASHTAG_BEST:
                    return getString(R.string.mixes_tab_best);
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
