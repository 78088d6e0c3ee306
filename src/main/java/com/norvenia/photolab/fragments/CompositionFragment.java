/*
 * Shows a tabbed pager of feed fragments, with a sideways row of tag chips, an optional top banner
 * (image, GIF or video), a create button owned by the activity and a one-time start tutorial
 * popup. When the page is the SERVER marker, view creation first asks the server for the default
 * feed type and attaches the pager adapter in the callback; otherwise it attaches the adapter at
 * once. Page changes are passed to child fragments and decide whether the feed, tags and banner
 * are visible. Tags come from a loader kept under one fixed id, which is reloaded when
 * connectivity changes and destroyed on error so that onStart or showFeed can create it again.
 * Settings events arrive over EventBus between onStart and onStop, while the nested adapter
 * registers through the view lifecycle and rebuilds its tab list.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.CompositionTagActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.tutorial.FeedStartTutorialLayout;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.loaders.TagsLoader;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionFragment extends ToolbarFragment
        implements MainTabsFragment.OnPageSelectedListener,
        RetrofitLoader.Callback,
        TypedContentAdapter.OnImageLoadedCallback {
    public static final String TAG = UtilsCommon.getTag(CompositionFragment.class);
    public static final Interpolator INTERPOLATOR = new LinearOutSlowInInterpolator();
    public static final FeedFragment.FeedType DEFAULT_FEED_TYPE = FeedFragment.FeedType.BEST;
    /**
     * Shared by all instances. It starts as the SERVER marker and, once a default-feed response
     * arrives, holds the resolved type, so later fragments starting from it skip the request.
     */
    public static FeedFragment.FeedType serverFeedType = FeedFragment.FeedType.SERVER;
    public ViewPager viewPager;
    public FeedAdapter feedAdapter;
    public MainTabsFragment.OnPageSelectedListener currentPageListener;
    public FloatingActionButton createComboFab;
    public RecyclerView tagsList;
    public TagChipAdapter tagChipAdapter;
    /**
     * Set by showFeed once the current feed has loaded, and cleared when a load fails. It gates
     * the tag row, the banner, the tags button and the tutorial.
     */
    public boolean feedVisible;
    public ViewPropertyAnimatorCompat tagsAnimator;
    public ViewPropertyAnimatorCompat bannerAnimator;
    /**
     * Tracks the animated slide state of the tag row; showTags, by contrast, is the settings flag
     * that decides whether the row exists at all.
     */
    public boolean tagsShown;
    public boolean showTags;
    public View topBanner;
    public ImageView topBannerImage;
    public PlayerView topBannerVideo;
    /**
     * Last translation requested for the banner, so repeated calls with the same value skip
     * animating.
     */
    public boolean bannerShown;
    public boolean hasTopBanner;
    public LinkModel topBannerLink;
    public VideoPlayerManager videoPlayerManager;
    //Tutorial stuff
    public boolean tutorialPending;
    public PopupWindow tutorialWindow;
    @State
    public FeedFragment.FeedType mPage = serverFeedType;
    /**
     * Ensures tutorialCheck is handed to MainActivity at most once per fragment instance.
     */
    public boolean tutorialScheduled = false;
    /**
     * Posted to MainActivity when the tutorial cannot show yet, and re-enters maybeShowTutorial
     * when the activity runs it.
     */
    public final Runnable tutorialCheck = new Runnable() {
        @Override
        public void run() {
            if (UtilsCommon.isDead(CompositionFragment.this)) return;
            maybeShowTutorial(requireActivity());
        }
    };

    /**
     * Packs the two values under the keys content_id and legacy_id.
     */
    public static Bundle createArgs(int count, String typeData) {
        Bundle args = new Bundle();
        args.putInt("content_id", count);
        args.putString("legacy_id", typeData);
        return args;
    }

    /**
     * Returns null until the adapter is attached, which for the SERVER page means until the
     * default-feed request finishes.
     */
    public Fragment getCurrentFragment() {
        if (viewPager == null || viewPager.getAdapter() == null) return null;
        long currentPosition = viewPager.getCurrentItem();
        //only nested fragments
        return Utils.getPagerFragment(getChildFragmentManager(), viewPager, currentPosition);
    }

    /**
     * Builds a full-width popup over the main content, highlighting the first visible item of each
     * span. Requires a visible feed and no open window; on dismiss it records the tutorial as
     * shown and restores the tags button.
     */
    public void showTutorial() {
        if (UtilsCommon.isDead(this)) return;
        if (tutorialWindow != null || !feedVisible) return;

        MainActivity activity = (MainActivity) requireActivity();

        ArrayList<Rect> rects = getFeedItemRects();
        // With no usable item rects, nothing is shown and tutorialWindow stays null, so a later
        // call can try again.
        if (UtilsCommon.isEmpty(rects)) return;

        final FeedStartTutorialLayout layout = new FeedStartTutorialLayout(activity, rects);
        final View parent = activity.findViewById(R.id.main_content_parent);

        PopupWindow window = null;
        try {
            // Height matches the content parent, so the overlay covers the content area and not
            // the whole screen.
            window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight(), true);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setAnimationStyle(R.style.help_left_animation);
            int[] location = new int[2];
            parent.getLocationOnScreen(location);
            window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            layout.setOnClickListener(new FeedStartTutorialLayout.DismissOnClick(window));
        } catch (Throwable e) {
            e.printStackTrace();
            ShareHelper.logException(e);
            window = null;
        }
        tutorialWindow = window;
        if (window != null) {
            // The tags button is hidden while the popup is open; updateActivityTags also checks
            // tutorialWindow for the same reason.
            activity.setTagsButtonVisible(false);
            window.setOnDismissListener(() -> {
                // Cleared first, so showTutorial can run again even when the fragment is gone.
                tutorialWindow = null;
                if (UtilsCommon.isDead(CompositionFragment.this)) return;
                Utils.setTutorialShown(layout.getContext(), "feed_start_tutorial");
                activity.setTagsButtonVisible(true);
            });
        }
    }

    @Override
    public void onSuccess(Object result) {
        List list = (List) result;
        if (UtilsCommon.isDead(this)) return;

        if (tagChipAdapter == null) return;
        if (!UtilsCommon.isEmpty(list)) {
            List withMore = new ArrayList<>(list);
            withMore.add(TagChipAdapter.MORE_TAG);
            list = withMore;
        }
        int oldCount = tagChipAdapter.getItemCount();
        tagChipAdapter.items = list;
        tagChipAdapter.notifyDataChanged(oldCount);
    }

    /**
     * Slides the tag row up by its own height to hide it; for example, a 48 px row gets
     * translationY -48, and 0 brings it back.
     */
    public void setTagsListShown(boolean show) {
        if (tagsList != null && tagsShown != show) {
            tagsShown = show;
            ViewPropertyAnimatorCompat animator = tagsAnimator = ensureAnimator(tagsAnimator, tagsList);
            float height = show ? 0.0F : -tagsList.getHeight();
            animator.translationY(height);
            animator.start();
        }
    }

    /**
     * The banner sits below the tag row, so hiding it moves it up by both heights; for example, a
     * 168 px banner under a 48 px row goes to -216.
     */
    public void setTopBannerShown(boolean show) {
        if (topBanner != null && bannerShown != show) {
            bannerShown = show;
            ViewPropertyAnimatorCompat animator = bannerAnimator = ensureAnimator(bannerAnimator, topBanner);
            float height = show ? 0.0F : -topBanner.getHeight() - tagsList.getHeight();
            animator.translationY(height);
            animator.start();
        }

    }

    @Override
    public RetrofitLoader<List<CompositionAPI.Tag>, CompositionAPI> createLoader() {
        Context context = requireContext();
        return new TagsLoader(context, RestClient.getClient(context));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        if (UtilsCommon.isDead(this) || !event.success) return;

        if (createComboFab != null) {
            createComboFab.setVisibility(Settings.isShowConstructorNewUiFeed(requireContext()) ?
                    View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageSelected() {
        if (UtilsCommon.isDead(this)) return;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof FeedFragment) {
            currentPageListener = (MainTabsFragment.OnPageSelectedListener) fragment;
            FeedFragment feedFragment = (FeedFragment) fragment;
            feedFragment.onPageSelected();
            if (feedFragment.lastLoadSucceeded != null) {
                if (feedFragment.lastLoadSucceeded.booleanValue()) {
                    showFeed();
                } else {
                    feedVisible = false;
                    updateLayout();
                    updateActivityTags();
                }
            }
        }
        updateActivityTags();
    }

    @Override
    public void onPageUnselected() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof FeedFragment) {
            FeedFragment feedFragment = (FeedFragment) fragment;
            feedFragment.visible = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTagsLoader();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_tabs, container, false);
    }

    @Override
    public void onDestroyView() {
        if (createComboFab != null) {
            createComboFab.setVisibility(View.GONE);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tutorialWindow != null) {
            Activity a = getActivity();
            boolean webBannerStopped = a instanceof MainActivity && ((MainActivity) a).mWebBannerStopped;
            if (!webBannerStopped) {
                tutorialWindow.dismiss();
                if (a instanceof MainActivity) {
                    MainActivity main = (MainActivity) a;
                    Runnable checkAfterMain = () -> {
                        if (UtilsCommon.isDead(this)) return;
                        showTutorial();
                    };
                    if (!main.tryRun(checkAfterMain)) {
                        main.pendingRunnable = checkAfterMain;
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = requireContext();
        applySettings(context);
        EventBus.getDefault().register(this);

        if (LoaderManager.getInstance(this).getLoader(563432) == null
                && UtilsCommon.isOnline(context)) {
            initTagsLoader();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = requireContext();
        final Activity activity = requireActivity();

        // Only a fresh creation takes the page from the activity; a restored fragment keeps its
        // saved mPage.
        if (savedInstanceState == null) {
            FragmentActivity a = getActivity();
            FeedFragment.FeedType type = null;
            if (a instanceof MainActivity) {
                type = ((MainActivity) a).mFeedType;
            }
            mPage = (type == null) ? serverFeedType : type;
        }

        createComboFab = activity.findViewById(R.id.create_combo_fab);
        if (createComboFab != null) {
            createComboFab.setVisibility(Settings.isShowConstructorNewUiFeed(context) ?
                    View.VISIBLE : View.GONE);
            createComboFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isDead(CompositionFragment.this)) return;
                    // The click lock stops a double tap from launching the constructor twice.
                    if (isClickLocked()) return;

                    lockClicks();

                    AnalyticsEvent.constructorOpen(context, "feed", null);
                    Intent intent = ConstructorActivity.createIntent(context);
                    prepareIntent(intent);
                    startActivity(intent);
                }
            });
            TooltipCompat.setTooltipText(createComboFab, context.getString(R.string.feed_tutorial_create));
        }

        viewPager = view.findViewById(R.id.view_pager);

        // The adapter observes the view lifecycle, so its EventBus registration ends with the
        // view, not the fragment.
        feedAdapter = new FeedAdapter(context, getViewLifecycleOwner().getLifecycle(), getChildFragmentManager());

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        //skip the analytics event for the page selected while restoring state
        long startTime = savedInstanceState != null ? SystemClock.uptimeMillis() + 500L : 0L;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Previous position, used to find the page that must be told it was unselected when no
            // listener has been recorded yet.
            int lastPosition = -1;
            Runnable pendingRunnable;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                if (UtilsCommon.isDead(CompositionFragment.this) || viewPager == null || feedAdapter == null)
                    return;
                setTagsListShown(true);
                setTopBannerShown(true);
                Fragment fragment = getCurrentFragment();
                // On the first change after creation, currentPageListener is still null, so the
                // fragment at the previous position is looked up to receive onPageUnselected.
                if (currentPageListener == null && lastPosition != -1) {
                    Fragment last = Utils.getPagerFragment(getChildFragmentManager(), viewPager, lastPosition);
                    if (last instanceof MainTabsFragment.OnPageSelectedListener) {
                        currentPageListener = (MainTabsFragment.OnPageSelectedListener) last;
                    }
                }
                if (fragment instanceof MainTabsFragment.OnPageSelectedListener) {
                    if (currentPageListener != null && currentPageListener != fragment) {
                        currentPageListener.onPageUnselected();
                    }
                    ((MainTabsFragment.OnPageSelectedListener) fragment).onPageSelected();
                    currentPageListener = (MainTabsFragment.OnPageSelectedListener) fragment;
                }
                ErrorHandler.hideSnackbars();
                CompositionFragment.this.onPageSelected();

                // Debounces analytics: each selection cancels the pending event, so only a tab
                // that stays selected for a second is logged.
                viewPager.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
                final FeedFragment.FeedType feedType = feedAdapter.getFeedType(position);
                if (SystemClock.uptimeMillis() > startTime) {
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isDead(CompositionFragment.this)) return;
                            AnalyticsEvent.feedTabOpened(context, feedType, null);
                        }
                    };
                    viewPager.postDelayed(pendingRunnable, 1000);
                }
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // SERVER means the default tab is not yet known, so the adapter is attached only in the
        // callback to avoid showing the wrong page first.
        if (mPage == FeedFragment.FeedType.SERVER) {
            CompositionAPI api = RestClient.getClient(context);
            final String url = Settings.getFeedDefaultUrl(context);
            Call<CompositionAPI.DefaultFeed> call = (TextUtils.isEmpty(url)) ? api.defaultFeed() : api.defaultFeed(url);

            call.enqueue(new Callback<CompositionAPI.DefaultFeed>() {

                @Override
                public void onResponse(Call<CompositionAPI.DefaultFeed> call, Response<CompositionAPI.DefaultFeed> response) {
                    FeedFragment.FeedType defaultFeedType = DEFAULT_FEED_TYPE;
                    Context c = getContext();
                    if (c != null && ErrorHandler.handleResponseError(c, response)) {
                        try {
                            // The server type is upper-cased with Locale.US to match enum names,
                            // so "trending" becomes TRENDING. An unknown value or a null body
                            // throws, is recorded, and leaves BEST.
                            defaultFeedType = FeedFragment.FeedType.valueOf(response.body().type.toUpperCase(Locale.US));
                        } catch (Throwable e) {
                            AnalyticsUtils.recordException(e, c);
                            e.printStackTrace();
                        }
                    }
                    applyFeedType(defaultFeedType);
                }

                @Override
                public void onFailure(Call<CompositionAPI.DefaultFeed> call, Throwable t) {
                    applyFeedType(DEFAULT_FEED_TYPE);
                }

                // The resolved type is stored statically even when the fragment is dead, so later
                // instances skip the request. mPage is replaced only while it still holds the
                // SERVER marker.
                public final void applyFeedType(FeedFragment.FeedType defaultFeedType) {
                    if (UtilsCommon.isDead(CompositionFragment.this)) {
                        serverFeedType = defaultFeedType;
                        return;
                    }
                    viewPager.setAdapter(feedAdapter);
                    serverFeedType = defaultFeedType;
                    if (mPage == FeedFragment.FeedType.SERVER) {
                        mPage = defaultFeedType;
                        selectTab(mPage);
                    }
                    onPageSelected();
                }
            });
        } else {
            viewPager.setAdapter(feedAdapter);
            selectTab(mPage);
        }

        // The banner and tag flags are read here, and applySettings compares against them later to
        // detect changes.
        topBannerLink = Settings.getFeedTopBannerLinkModel(context);
        hasTopBanner = topBannerLink != null;

        showTags = Settings.isShowTagsInFeeds(context);

        topBanner = view.findViewById(R.id.feed_top_banner);
        topBannerImage = view.findViewById(R.id.feed_top_banner_image);
        topBannerVideo = view.findViewById(R.id.feed_top_banner_video);

        topBanner.setOnClickListener(v -> {
            if (UtilsCommon.isDead(CompositionFragment.this) || isClickLocked()) return;
            if (topBannerLink != null) {
                topBannerLink.onClick((BaseActivity) activity, CompositionFragment.this);
            }
        });

        loadTopBanner();
        // Old animators were bound to views of a previous view hierarchy, so they are dropped; the
        // new row starts untranslated, hence tagsShown is true.
        bannerAnimator = null;
        tagsAnimator = null;
        tagsShown = true;

        tagsList = view.findViewById(R.id.tags_list);

        updateLayout();

        tagsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tagChipAdapter = new TagChipAdapter(context, true);
        tagsList.setAdapter(tagChipAdapter);
        tagChipAdapter.onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View view) {
                if (UtilsCommon.isDead(CompositionFragment.this)
                        || tagsList == null
                        || tagChipAdapter == null) {
                    return;
                }
                int pos = vh.getAdapterPosition();
                // NO_POSITION occurs while the adapter is being updated, when the holder no longer
                // maps to an item.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (isClickLocked()) {
                    return;
                }
                CompositionAPI.Tag item = tagChipAdapter.getItem(pos);
                if (item == null) return;
                FragmentActivity a = requireActivity();
                AnalyticsEvent.tagClick(a, item, false, null, pos);
                // MORE_TAG is matched by identity: it is the sentinel appended in onSuccess, and
                // it opens the tags screen instead of a single tag.
                if (item == TagChipAdapter.MORE_TAG && a instanceof MainActivity) {
                    ((MainActivity) a).openTags(true, true);
                    return;
                }
                Intent intent = CompositionTagActivity.createLaunchIntent(a, item.term);
                prepareIntent(intent);
                startActivity(intent);
                lockClicks();
            }
        };
        // Each connectivity change reloads or recreates the tag loader.
        ConnectionLiveData.observe(context, this, this::onConnectionChanged);
    }

    /**
     * Reloads the existing tag loader, or creates one when onError destroyed it or none was
     * started.
     */
    public final void onConnectionChanged() {
        if (UtilsCommon.isDead(this)) return;

        Loader loader = LoaderManager.getInstance(this).getLoader(563432);
        if (loader instanceof TagsLoader) {
            ((TagsLoader) loader).reload();
        } else {
            initTagsLoader();
        }
    }

    public final void initTagsLoader() {
        RetrofitLoader.initLoader(LoaderManager.getInstance(this), 563432, this);
    }

    /**
     * Collects the on-screen bounds of the first visible item in each span of the current feed,
     * keeping only FxDocItemHolder items with non-zero size. If any rect overlaps the tag row, the
     * row is slid away so it does not cover the highlight. Returns null when the current page is
     * not a live feed fragment.
     */
    public final ArrayList<Rect> getFeedItemRects() {
        Fragment fragment = getCurrentFragment();
        ArrayList<Rect> rects = null;
        if (fragment instanceof FeedFragment) {
            FeedFragment f = (FeedFragment) fragment;
            if (!UtilsCommon.isDead(f)) {
                StaggeredGridLayoutManager layoutManager = f.layoutManager;
                if (layoutManager != null) {
                    // first visible item position of each span
                    int spanCount = layoutManager.getSpanCount();
                    // One entry per span. A span with no visible item gives NO_POSITION, for which
                    // no view holder is found, so it is skipped.
                    int[] positions = layoutManager.findFirstVisibleItemPositions(null);
                    rects = new ArrayList<>(2);
                    for (int i = 0; i < spanCount; i++) {
                        int position = positions[i];
                        if (f.recyclerView.findViewHolderForAdapterPosition(position) instanceof TypedContentAdapter.FxDocItemHolder) {
                            View itemView = f.layoutManager.findViewByPosition(position);
                            if (itemView != null && itemView.getWidth() != 0 && itemView.getHeight() != 0) {
                                Rect rect = new Rect();
                                itemView.getGlobalVisibleRect(rect);
                                rects.add(rect);
                            }
                        }
                    }
                }
            }
        }
        if (tagsShown && !UtilsCommon.isEmpty(rects)) {
            Rect tagsRect = new Rect();
            tagsList.getGlobalVisibleRect(tagsRect);
            for (Rect rect : rects) {
                if (Rect.intersects(rect, tagsRect)) {
                    setTagsListShown(false);
                    break;
                }
            }
        }
        return rects;
    }

    /**
     * Marks the feed visible and starts the tag loader if it was never created or was destroyed
     * after an error while offline.
     */
    public void showFeed() {
        feedVisible = true;
        updateLayout();
        updateActivityTags();
        if (LoaderManager.getInstance(this).getLoader(563432) == null && UtilsCommon.isOnline(getContext())) {
            initTagsLoader();
        }
    }

    /**
     * The tags button shows only when settings allow tags, no tutorial popup is open and the feed
     * is visible.
     */
    public final void updateActivityTags() {
        MainActivity a = (MainActivity) requireActivity();
        boolean visible = Settings.isShowTagsInFeeds(a) && tutorialWindow == null;
        a.setTagsButtonVisible(visible && feedVisible);
    }

    @Override
    public void onImageLoaded(RecyclerView.ViewHolder holder, long millis, boolean success) {
        if (!success) return;
        tutorialPending = true;
        if (UtilsCommon.isDead(this)) return;
        maybeShowTutorial(requireActivity());
    }

    /**
     * Does nothing once the tutorial was shown or before any image has loaded. If MainActivity's
     * web banner is stopped, it shows the popup now; otherwise it hands tutorialCheck to the
     * activity once, to run now if it can or later as its pending runnable.
     */
    public void maybeShowTutorial(Activity a) {
        if (FeedStartTutorialLayout.wasShown(a)) return;
        if (!tutorialPending) return;

        boolean webBannerStopped = a instanceof MainActivity && ((MainActivity) a).mWebBannerStopped;
        if (webBannerStopped) {
            showTutorial();
        } else if (!tutorialScheduled) {
            if (a instanceof MainActivity) {
                MainActivity main = (MainActivity) a;
                if (!main.tryRun(tutorialCheck)) {
                    main.pendingRunnable = tutorialCheck;
                }
            }
            tutorialScheduled = true;
        }
    }

    /**
     * Applies visibility to the tag row and banner. The banner's top margin clears the tabs, plus
     * the tag row when tags are on, and its height is width*100/640; for example, 1080 px gives
     * 168 px.
     */
    public void updateLayout() {
        if (UtilsCommon.isDead(this)) return;
        if (tagsList == null) return;

        tagsList.setVisibility((feedVisible && showTags) ? View.VISIBLE : View.GONE);

        boolean visible = feedVisible && hasTopBanner;
        topBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            Resources res = getResources();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) topBanner.getLayoutParams();
            lp.topMargin = res.getDimensionPixelOffset(R.dimen.tabs_height);
            if (showTags) {
                lp.topMargin += res.getDimensionPixelOffset(R.dimen.tags_list_height);
            }
            lp.height = res.getDisplayMetrics().widthPixels * 100 / 640;
            topBanner.setLayoutParams(lp);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent event) {
        if (UtilsCommon.isDead(this)) return;
        applySettings(requireContext());
    }

    /**
     * Runs on start and on each settings event. The banner link is always refreshed, layout is
     * redone only when a flag actually changed, and the banner is reloaded only when it turns on.
     */
    public void applySettings(Context context) {
        topBannerLink = Settings.getFeedTopBannerLinkModel(context);
        boolean hasNewTopBannerLink = topBannerLink != null;


        boolean newShowTags = Settings.isShowTagsInFeeds(context);
        if (showTags != newShowTags) {
            showTags = newShowTags;
            updateLayout();
            if (showTags) {
                setTagsListShown(true);
            }
        }
        if (hasTopBanner != hasNewTopBannerLink) {
            hasTopBanner = hasNewTopBannerLink;
            updateLayout();
            if (hasTopBanner) {
                setTopBannerShown(true);

                loadTopBanner();
            }
        }
    }

    @Override
    public void onError(Exception e) {
        if (UtilsCommon.isDead(this)) return;

        LoaderManager.getInstance(this).destroyLoader(563432);
    }

    /**
     * Jumps to the tab of the given type without animation; a type missing from the list falls
     * back to position 0, which is BEST.
     */
    public final void selectTab(FeedFragment.FeedType type) {
        if (viewPager == null || feedAdapter == null) return;
        int position = 0;
        for (int i = 0; i < feedAdapter.feedTypes.length; i++) {
            if (type == feedAdapter.feedTypes[i]) {
                position = i;
                break;
            }
        }
        viewPager.setCurrentItem(position, false);
        requireContext();
        AdCellFetcher fetcher = AdCellFetcher.INSTANCE;
        type.getAdapterId();
    }

    /**
     * Creates a 200 ms animator on first use, or cancels the running one so the new target
     * replaces it instead of queueing.
     */
    public final ViewPropertyAnimatorCompat ensureAnimator(ViewPropertyAnimatorCompat animator, View view) {
        if (animator == null) {
            animator = ViewCompat.animate(view);
            animator.setDuration(200L);
            animator.setInterpolator(INTERPOLATOR);
        } else {
            animator.cancel();
        }
        return animator;
    }

    /**
     * Picks a player or an image load from the URL's MIME type. The video path releases any
     * previous player and clears the image view; the image path releases the player and hides the
     * video view. A GIF is loaded as GifDrawable, and anything else is center-cropped without
     * animation.
     */
    public void loadTopBanner() {
        if (topBannerImage == null || topBannerVideo == null || !hasTopBanner) {
            return;
        }
        String urlStr = Settings.getFeedTopBannerUrl(requireContext());
        Uri uri = Utils.parseUri(urlStr);
        if (UtilsCommon.isEmpty(uri)) return;

        RequestManager manager = Glide.with(this);
        final String bannerType = ShareHelper.getMimeType(uri);

        if (ShareHelper.isVideoMimeType(bannerType)) {
            Context context = requireContext();
            topBannerVideo.setVisibility(View.VISIBLE);

            String tempUrl = VideoProxy.getProxyUrl(context, uri.toString());
            // The proxy URL is used when VideoProxy returns one; otherwise the original URI is
            // played.
            Uri currentUri = !TextUtils.isEmpty(tempUrl) ? Utils.parseUri(tempUrl) : uri;
            if (videoPlayerManager != null) {
                videoPlayerManager.release();
            }
            videoPlayerManager = new VideoPlayerManager(getLifecycle(), context, topBannerVideo, currentUri, 0.f, null);

            manager.clear(topBannerImage);
        } else {
            topBannerVideo.setVisibility(View.GONE);
            if (videoPlayerManager != null) {
                videoPlayerManager.release();
                videoPlayerManager = null;
            }
            if (ShareHelper.isGifMimeType(bannerType)) {
                manager.as(GifDrawable.class)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(topBannerImage);
            } else {
                GlideUtils.load(manager, uri)
                        .dontAnimate()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(topBannerImage);
            }
        }
    }

    /**
     * Pager adapter with the tabs BEST and TRENDING, plus RECENT when settings allow. Its EventBus
     * registration follows the lifecycle it observes, and settings events rebuild the tab list.
     */
    public class FeedAdapter extends FragmentPagerAdapter implements LifecycleObserver {

        public final Context context;
        public FeedFragment.FeedType[] feedTypes;

        public FeedAdapter(Context context, Lifecycle lifecycle, FragmentManager fragmentManager) {
            // With this behavior, only the current page's fragment reaches the resumed state.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
            if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                EventBus.getDefault().register(this);
            }
            lifecycle.addObserver(this);
            updateFeedTypes();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            EventBus.getDefault().register(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            EventBus.getDefault().unregister(this);
        }

        @Override
        public Fragment getItem(int position) {
            FeedFragment.FeedType type = getFeedType(position);
            return FeedFragment.newFragment(type, null);
        }

        public FeedFragment.FeedType getFeedType(int position) {
            // Returns null for positions outside the current list instead of throwing.
            return position < 0 || position >= feedTypes.length ? null : feedTypes[position];
        }

        @Override
        public int getCount() {
            return feedTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // RECENT and any unmatched type both use the recent title; an empty title is returned
            // when the fragment is gone.
            if (UtilsCommon.isDead(CompositionFragment.this)) return "";
            FeedFragment.FeedType type = getFeedType(position);
            int id = R.string.mixes_tab_recent;
            if (type == FeedFragment.FeedType.BEST) {
                id = R.string.mixes_tab_best;
            } else if (type == FeedFragment.FeedType.TRENDING) {
                id = R.string.mixes_tab_trending;
            } else if (type == FeedFragment.FeedType.RECENT) {
                id = R.string.mixes_tab_recent;
            }
            return getString(id);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handle(ConfigSettingsChangedEvent event) {
            if (UtilsCommon.isDead(CompositionFragment.this)) return;
            if (updateFeedTypes()) {
                notifyDataSetChanged();
            }
        }

        /**
         * Returns false when the list exists and its RECENT presence already matches the setting.
         * For example, [BEST, TRENDING] with RECENT now enabled is rebuilt to three tabs and
         * returns true.
         */
        public boolean updateFeedTypes() {
            Context context = this.context;

            boolean isMixesTabRecentExist = Settings.isFeedRecentExist(context);
            if (feedTypes != null
                    && Utils.contains(feedTypes, FeedFragment.FeedType.RECENT) == isMixesTabRecentExist) {
                return false;
            }

            feedTypes = isMixesTabRecentExist
                    ? new FeedFragment.FeedType[]{
                    FeedFragment.FeedType.BEST,
                    FeedFragment.FeedType.TRENDING,
                    FeedFragment.FeedType.RECENT}
                    : new FeedFragment.FeedType[]{
                    FeedFragment.FeedType.BEST,
                    FeedFragment.FeedType.TRENDING};

            return true;
        }
    }

}
