/*
 * Shows a staggered grid feed of content cells, loaded by a FeedLoader held as loader 0 in this
 * fragment's LoaderManager. Lifecycle callbacks, page selection, pull to refresh, reaching the end
 * of the list and a returning connection all start or restart that loader. Its results arrive in
 * onSuccess or onError, which fill the TypedContentAdapter inside a GroupRecyclerViewAdapter,
 * replace a SERVER feed type with the real one, switch the empty and high-load views, and report
 * to a CompositionFragment parent. The feed type, id and mode come from argument bundles built by
 * the static factories. Item clicks open the photo chooser, start the pro purchase for ad cells,
 * or hand link cells their own click handling.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.adapters.Enabled;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.RepostHeaderAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.controls.tutorial.FeedStartTutorialLayout;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.exceptions.HighLoadServerResponse;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.analytics.ContentUniqueFetcher;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.glide.GlideViewHolderRecyclerListener;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedFragment extends ToolbarFragment implements RetrofitLoader.Callback,
        MainTabsFragment.OnPageSelectedListener, TypedContentAdapter.OnImageLoadedCallback, ContentViewsCollector.SendResolver {

    public static final String TAG = UtilsCommon.getTag(FeedFragment.class);
    /**
     * Loader returned by the last loadFeed; onPageSelected compares it with the current loader 0
     * to detect that the loader was destroyed or replaced, and onError and setFeedMode set it to
     * null.
     */
    public Loader loader;
    // top best, top recent, top my, some user, ...
    public FeedType feedType;
    /**
     * Restored by Icepick after recreation; onViewCreated copies it from the arguments only when
     * there is no saved state, so a restored value is kept.
     */
    @State
    public FeedMode mFeedMode;
    /**
     * Set by the hashtag factories, otherwise filled by createLoader from "extra_hashtag", which
     * defaults to an empty string.
     */
    public String hashtag = null;
    /**
     * -1 means not yet read; createLoader takes "extra_legacy_id" from the arguments only while it
     * is still -1.
     */
    public long legacyId = -1L;
    /**
     * Set when a next-page request starts and cleared in onSuccess and onError. isLoading also
     * checks loader 0, so this flag alone does not cover a first load.
     */
    public boolean loading = false;
    /**
     * Checked first in the item click listener, so taps that follow each other too fast are
     * dropped.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    /**
     * Passed into the CompositionModel built when a doc cell is clicked, together with
     * mCelebQuery.
     */
    @State
    public boolean mIsCelebMode;
    @State
    public String mCelebQuery;
    /**
     * Created only for the ME feed when the constructor UI setting is on; it stays hidden until a
     * load returns a non-empty list.
     */
    public LayoutAdapter layoutAdapter;
    /**
     * On each scroll it asks for the next page when the end is reached and, under a
     * CompositionFragment parent, shows or hides the parent's tags list and top banner.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Pixel height of the tags list, read lazily on the first qualifying scroll and reused as
        // the distance from the top that counts as near the top.
        public Integer scrollThreshold;
        // Running total of vertical scroll deltas, clamped at 0 and reset to 0 whenever the list
        // cannot scroll further up, so drift from lost events is cleared at the top.
        public int scrollY;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if (UtilsCommon.isDead(FeedFragment.this)) return;

            // A staggered grid reports one last visible position per span, so the largest of them
            // is taken; passing null lets the layout manager allocate the array.
            int lastVisibleItemPosition = FixStaggeredGridLayoutManager
                    .maxPosition(layoutManager.findLastVisibleItemPositions(null));

            // The end is reached when the last visible position is the content adapter's last
            // item; with 20 items and a last visible position of 19 this is true, and with an
            // empty adapter it is false.
            boolean atBottom = lastVisibleItemPosition != -1
                    && contentAdapter.getItemCount() > 0
                    && lastVisibleItemPosition >= contentAdapter.getItemCount() - 1;

            // isLoading keeps a second page request from starting while one is still running.
            if (atBottom && !FeedFragment.this.isLoading()) {
                loadMore();
            }

            // A zero dy comes from layout passes rather than real scrolling, so it does not change
            // the tracked offset.
            if (getParentFragment() instanceof CompositionFragment && dy != 0) {
                // For example, with scrollY 100 and dy -150 while the list can still scroll up,
                // max(0, -50) gives 0.
                scrollY = recyclerView.canScrollVertically(-1) ? Math.max(0, scrollY + dy) : 0;
                // The offset keeps being tracked while the page is hidden, but the parent is only
                // updated while this page is visible.
                if (!visible) return;
                if (scrollThreshold == null) {
                    scrollThreshold = recyclerView.getResources().getDimensionPixelOffset(R.dimen.tags_list_height);
                }
                ((CompositionFragment) getParentFragment()).setTagsListShown(scrollY <= scrollThreshold || dy < 0);
                ((CompositionFragment) getParentFragment()).setTopBannerShown(scrollY <= scrollThreshold);
            }
        }
    };
    public EmptyRecyclerView recyclerView;
    public View emptyView;
    public View highLoadContainer;
    public SwipeRefreshLayout refreshLayout;
    public StaggeredGridLayoutManager layoutManager;
    public TypedContentAdapter contentAdapter;
    public GroupRecyclerViewAdapter groupAdapter;
    public RepostHeaderAdapter repostHeaderAdapter;

    /**
     * Set in onActivityCreated; onPageSelected starts a load only after this, since before it the
     * fragment has not yet made its first load decision.
     */
    public boolean activityCreated;
    /**
     * wasShown is set at the end of a full onPageSelected. An animated image load before that sets
     * scrollPending, and the first later onPageSelected then replays the scroll state once and
     * sets scrollRestored.
     */
    public boolean wasShown = false, scrollRestored = false, scrollPending = false;

    /**
     * Last settings applied by applyTopPadding, which repads only when either value changes;
     * onViewCreated resets both to false, so its first call repads only if at least one setting is
     * on.
     */
    public boolean tagsInFeeds, topBannerShown;
    /**
     * Spinner start offset captured before any top padding is applied, so each new offset is the
     * base plus the current padding and does not add up across calls.
     */
    public int progressOffset;

    /**
     * null after reload starts, true after a success; after an error it is true only when the
     * adapter still holds items.
     */
    public Boolean lastLoadSucceeded;

    /**
     * The EXTRA_UID argument: the user id for USER, the tab or category id for TAB and CATEGORY,
     * and 0 from newFragment; addSendParams sends it as the feed id for those types.
     */
    public int userId;

    /**
     * Collects the ids of cells whose image finished loading with animation, keyed by feed type,
     * with this fragment supplying the feed parameters through addSendParams; it is flushed in
     * onPause and its pending ids are removed from the shared set in onStop.
     */
    public final ContentViewsCollector<FeedType, Long> viewsCollector =
            new ContentViewsCollector<FeedType, Long>(200, "combos_collector", this, false);

    /**
     * true from onPageSelected to onPageUnselected; the scroll listener updates the parent only
     * while it is set.
     */
    public boolean visible = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries onPageSelected; it is posted 500 ms ahead while the activity's loading indicator is
     * visible and removed in onStop.
     */
    public final Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            if (UtilsCommon.isDead(FeedFragment.this)) return;
            onPageSelected();
        }
    };

    public static FeedFragment newHashtagBestFragment(String hashtag, boolean isCelebMode, String celebQuery) {
        return newHashtagFragment(FeedType.HASHTAG_BEST, hashtag, isCelebMode, celebQuery);
    }

    public static FeedFragment newHashtagRecentFragment(String hashtag, boolean isCelebMode, String celebQuery) {
        return newHashtagFragment(FeedType.HASHTAG_RECENT, hashtag, isCelebMode, celebQuery);
    }

    /**
     * Starts from newFragment with no mode, then stores the hashtag both in the field and in the
     * arguments, so createLoader finds it on this instance and on a recreated one.
     */
    public static FeedFragment newHashtagFragment(FeedType feedType, String hashtag, boolean isCelebMode, String celebQuery) {
        FeedFragment fragment = newFragment(feedType, null);
        fragment.hashtag = hashtag;
        Bundle args = fragment.getArguments();
        args.putString("extra_hashtag", hashtag);
        args.putBoolean("is_celeb_mode", isCelebMode);
        args.putString("celeb_query", celebQuery);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * USER is rejected because it needs a user id from newUserFragment, and CHILDREN is rejected
     * as well; the id stored for the remaining types is 0.
     */
    public static FeedFragment newFragment(FeedType feedType, FeedMode feedMode) {
        if (feedType == FeedType.USER || feedType == FeedType.CHILDREN) {
            throw new IllegalArgumentException("feedType");
        }

        FeedFragment fragment = new FeedFragment();
        Bundle bundle = new Bundle();
        feedType.saveState(bundle);
        bundle.putParcelable(FeedMode.EXTRA, feedMode);
        bundle.putInt(Intent.EXTRA_UID, 0);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A user id below 1 is rejected, since addSendParams and the loader use it as the user's id.
     */
    public static FeedFragment newUserFragment(int user_id, FeedMode feedMode) {
        if (user_id < 1) {
            throw new IllegalArgumentException("userId");
        }

        FeedFragment fragment = new FeedFragment();
        Bundle bundle = new Bundle();
        FeedType.USER.saveState(bundle);
        bundle.putParcelable(FeedMode.EXTRA, feedMode);
        bundle.putInt(Intent.EXTRA_UID, user_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns only the argument bundle, for a caller to attach to a fragment. The tab id also
     * becomes the hashtag string, so id 7 gives "7", and params is stored under "legacy_id", which
     * createLoader uses as the source.
     */
    public static Bundle tabArguments(int id, String params) {
        if (id < 1) {
            throw new IllegalArgumentException("tabId");
        }

        Bundle bundle = new Bundle();
        FeedType.TAB.saveState(bundle);
        bundle.putInt(Intent.EXTRA_UID, id);
        bundle.putString("legacy_id", params);
        bundle.putString("extra_hashtag", Long.toString(id));
        return bundle;
    }

    /**
     * Same layout as tabArguments but marked CATEGORY; createLoader takes the category id for this
     * type only from a CompositionFragment parent, not from the id stored here.
     */
    public static Bundle categoryArguments(int id, String params) {
        if (id < 1) {
            throw new IllegalArgumentException("categoryId");
        }

        Bundle bundle = new Bundle();
        FeedType.CATEGORY.saveState(bundle);
        bundle.putInt(Intent.EXTRA_UID, id);
        bundle.putString("legacy_id", params);
        bundle.putString("extra_hashtag", Long.toString(id));
        return bundle;
    }

    public static void reloadFragment(FeedFragment feedFragment) {
        feedFragment.reload();
    }

    /**
     * Builds the loader parameters from the arguments and the parent fragment. categoryId is the
     * id for TAB, else the parent's "content_id", else -1. source is "hashtag" for the hashtag
     * types, the "legacy_id" argument for TAB and CATEGORY, else the parent's "legacy_id", else
     * null.
     */
    @Override
    public RetrofitLoader<List<TypedContent>, CompositionAPI> createLoader() {
        Bundle args = getArguments();
        Context context = getContext();
        int uid = args.getInt(Intent.EXTRA_UID);
        String legacyParam = args.getString("legacy_id");

        int categoryId = -1;
        if (feedType == FeedType.TAB) {
            categoryId = uid;
        } else if (getParentFragment() instanceof CompositionFragment) {
            CompositionFragment fragment = ((CompositionFragment) getParentFragment());
            categoryId = fragment.getArguments() != null ? fragment.getArguments().getInt("content_id", -1) : -1;
        }

        String source = null;
        if (feedType == FeedType.HASHTAG_BEST || feedType == FeedType.HASHTAG_RECENT) {
            source = "hashtag";
        } else if (feedType == FeedType.TAB || feedType == FeedType.CATEGORY) {
            source = legacyParam;
        } else if (getParentFragment() instanceof CompositionFragment) {
            CompositionFragment fragment = ((CompositionFragment) getParentFragment());
            source = fragment.getArguments() != null ? fragment.getArguments().getString("legacy_id") : source;
        }

        // Filled only if no factory set the field; the empty-string default means hashtag is not
        // null after this.
        if (TextUtils.isEmpty(hashtag)) hashtag = args.getString("extra_hashtag", "");
        // Read only once; the -1 default leaves the field marked as unset when the argument is
        // missing.
        if (this.legacyId == -1) this.legacyId = args.getLong("extra_legacy_id", -1);

        return new FeedLoader(context, RestClient.getClient(context), this.feedType, uid, categoryId,
                source, hashtag, this.legacyId, mFeedMode);
    }

    /**
     * Shows the spinner before asking for loader 0 with this fragment as callback, and keeps the
     * result so onPageSelected can later tell whether loader 0 has changed.
     */
    public final void loadFeed() {
        refreshLayout.setRefreshing(true);
        this.loader = RetrofitLoader.initLoader(LoaderManager.getInstance(this), 0, FeedFragment.this);
    }

    /**
     * Asks for the next page. If loader 0 is a FeedLoader that has not loaded everything, it marks
     * gettingMore and forces a load. If loader 0 is some other loader, a fresh loadFeed is done
     * instead. If there is no loader 0 or a load is running, nothing happens.
     */
    public void loadMore() {
        if (!UtilsCommon.isDead(this)) {
            if (!isLoading() && LoaderManager.getInstance(this).getLoader(0) != null) {
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                if (loader instanceof FeedLoader) {
                    FeedLoader feedLoader = (FeedLoader) loader;
                    if (!feedLoader.allLoaded) {
                        feedLoader.gettingMore = true;
                        feedLoader.forceLoad();
                        // Marks the page request so isLoading reports true even before the loader
                        // counts as started; onSuccess and onError clear it.
                        FeedFragment.this.loading = true;
                        refreshLayout.setRefreshing(true);
                    }
                } else {
                    loadFeed();
                }
            }
        }
    }

    /**
     * The tags and banner settings may have changed, so the top padding is worked out again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent ignore) {
        if (UtilsCommon.isDead(this)) return;
        applyTopPadding();
    }

    /**
     * Called when this page becomes visible. Once the activity is created it reloads if loader 0
     * is missing or is not the loader this fragment last started. It then either defers itself
     * while the activity shows its loading indicator, or replays a pending scroll state and marks
     * the page as shown.
     */
    @Override
    public void onPageSelected() {
        if (UtilsCommon.isDead(this)) return;

        visible = true;
        if (activityCreated) {
            Loader current = LoaderManager.getInstance(this).getLoader(0);
            // Catches both a loader destroyed by onError or setFeedMode (field set to null) and
            // one that was never created.
            if (current == null || current != loader) {
                loadFeed();
            }
        }

        getContext();
        Utils.assertMainThread();

        FragmentActivity activity = getActivity();
        // While the activity's loading indicator is up, the call is retried 500 ms later and
        // wasShown stays false.
        if (activity instanceof ToolbarActivity && ((ToolbarActivity) activity).loadingVisible && recyclerView != null) {
            handler.postDelayed(showRunnable, 500);
            return;
        }

        // Runs once, only when an animated image load came in before the page was first shown.
        if (!scrollRestored && scrollPending && recyclerView != null) {
            scrollListener.onScrollStateChanged(recyclerView, recyclerView.getScrollState());
            scrollRestored = true;
        }

        wasShown = true;
    }

    @Override
    public void onPageUnselected() {
        visible = false;
    }

    /**
     * BEST, TRENDING and RECENT load here only when they are the parent's selected tab, and never
     * without a CompositionFragment parent, since isCurrentTab then returns false. Every other
     * type loads at once, and unselected tabs load later in onPageSelected.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;

        if ((feedType == FeedType.BEST || feedType == FeedType.TRENDING || feedType == FeedType.RECENT)
                ? isCurrentTab() : true) {
            loadFeed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    /**
     * Releases the group adapter that onViewCreated built for this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getContext();
        AdCellFetcher fetcher = AdCellFetcher.INSTANCE;
        if (groupAdapter != null)
            groupAdapter.release();
    }

    /**
     * Pending views are flushed unless the activity is a MainActivity whose web banner is not
     * stopped; in that case they stay queued in the collector.
     */
    @Override
    public void onPause() {
        Activity activity = getActivity();

        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).mWebBannerStopped)) {
            viewsCollector.flush();
        }

        super.onPause();
    }

    /**
     * Restarts the image animations of the doc cells that are currently on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewsCollector.setResumed(true);
        if (recyclerView != null) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof TypedContentAdapter.FxDocItemHolder) {
                    GlideUtils.startAnimatable(((TypedContentAdapter.FxDocItemHolder) holder).image);
                }
            }
        }
    }

    /**
     * The EventBus is registered here and unregistered in onStop, so events, including a sticky
     * MixLikeEvent waiting from before, arrive only while the fragment is started. With no loader
     * 0 and a network available, reload falls through to loadFeed.
     */
    @Override
    public void onStart() {
        super.onStart();
        applyTopPadding();
        EventBus.getDefault().register(this);

        if (LoaderManager.getInstance(this).getLoader(0) == null) {
            Context context = getContext();
            if (UtilsCommon.isNetworkAvailable(context)) {
                ErrorHandler.hideSnackbars();
                reload();
            }
        }
    }

    /**
     * Ids that were collected but not yet sent are removed from the fetcher's per-feed-type set
     * before events stop.
     */
    @Override
    public void onStop() {
        ContentViewsCollector<FeedType, Long> collector = this.viewsCollector;
        FeedType type = this.feedType;
        if (!collector.pendingIds.isEmpty()) {
            // views not sent yet are removed from the unique set
            ContentUniqueFetcher fetcher = AnalyticsWrapper.getFetcher(collector.key);
            ArrayDeque<Long> pendingIds = collector.pendingIds;
            Set set = (Set) fetcher.idsByType.get(type);
            if (!UtilsCommon.isEmpty(set) && !UtilsCommon.isEmpty(pendingIds)) {
                set.removeAll(pendingIds);
            }
        }
        // Drops any pending showRunnable, so onPageSelected does not run after the fragment stops.
        handler.removeCallbacks(showRunnable);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Reads the feed setup from the arguments, then builds the list: refresh layout, grid sizing,
     * the click handling, the adapters in their display order, and the reload taken when the
     * connection comes back.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        feedType = FeedType.restoreState(args);
        userId = args.getInt(Intent.EXTRA_UID);
        // After recreation the Icepick-restored fields are kept instead of the argument values.
        if (savedInstanceState == null) {
            mFeedMode = args.getParcelable(FeedMode.EXTRA);
            mIsCelebMode = args.getBoolean("is_celeb_mode");
            mCelebQuery = args.getString("celeb_query");
        }
        highLoadContainer = view.findViewById(R.id.highLoadContainer);

        Context context = getContext();
        Resources res = context.getResources();
        final RequestManager requestManager = Glide.with(this);

        this.refreshLayout = view.findViewById(android.R.id.widget_frame);
        this.refreshLayout.setColorSchemeResources(R.color.about_link);
        // Pull to refresh normally reloads from the first page, but while a next-page request is
        // running it forces that page again and leaves the spinner as it is.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This checks the stored loader field, not loader 0, together with the
                // page-request flag.
                if ((loader instanceof FeedLoader) && loading) {
                    FeedLoader feedLoader = (FeedLoader) loader;
                    if (feedLoader.gettingMore) {
                        feedLoader.forceLoad();
                        return; // do not set refreshing
                    }
                }
                reload();
            }
        });

        this.recyclerView = view.findViewById(android.R.id.list);
        this.recyclerView.addOnScrollListener(scrollListener);
        ((SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // empty view text & image
        this.emptyView = view.findViewById(R.id.empty);
        {
            FeedType feedType = this.feedType;
            // The profile screen adds bottom padding to the empty view: 168 dp for USER and 40 dp
            // for ME and COLLECTION.
            if ((feedType == FeedType.ME || feedType == FeedType.USER || feedType == FeedType.COLLECTION)
                    && ToolbarActivity.isProfileShown(getActivity())) {
                this.emptyView.setPadding(emptyView.getPaddingLeft(), emptyView.getPaddingTop(),
                        emptyView.getPaddingRight(), emptyView.getPaddingBottom() +
                                UtilsCommon.dpToPx(this.feedType == FeedType.USER ? 168 : 40));
            }
        }
        // Sets the empty view's text and icons for the current feed type and mode.
        updateEmptyView();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        int padding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int cols = res.getInteger(R.integer.mix_col_num);

        // The width is rounded up so the columns cover the screen plus both edge paddings; for a
        // 1080 px screen, 8 px padding and 2 columns, ceil(1096 / 2) = 548.
        final int cellWidth = (int) Math.ceil((float) (screenW + padding * 2) / cols);
        // Cell width over the screen height minus 82 dp; with 548 px and a 1920 px screen at
        // density 3, 548 / (1920 - 246) is about 0.327. The adapter receives this as its minimum
        // aspect ratio.
        final float minAspectRatio = (float) cellWidth / (screenH - UtilsCommon.dpToPx(82));

        // negative margins stretch the list past the screen edges so every column gets the full cell width
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
        // With the numbers above, the left margin is -8 and the right margin is -(548 * 2 - 1080)
        // = -16.
        lp.setMargins(-padding, 0, -(cellWidth * cols - screenW), 0);
        refreshLayout.setLayoutParams(lp);

        this.layoutManager = new FixStaggeredGridLayoutManager(cols, StaggeredGridLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        // Every cell gets the same padding on all four sides, which together with the negative
        // margins spaces the columns evenly.
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = outRect.top = outRect.right = outRect.bottom = padding;
            }
        });
        AdCellFetcher fetcher = AdCellFetcher.INSTANCE;
        // Each feed type gives the adapter its own id, and cells use AdCellHolder's COMBO layout.
        this.contentAdapter = new TypedContentAdapter(
                context, requestManager, cellWidth, fetcher, this.feedType.getAdapterId(),
                minAspectRatio, AdCellHolder.Layout.COMBO);
        this.contentAdapter.onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (UtilsCommon.isDead(FeedFragment.this) || groupAdapter == null) return;

                int position = holder.getAdapterPosition();
                // Clicks are ignored when the holder is detached, the tap comes too soon after the
                // last one, the fragment blocks actions, or the holder reports that it is
                // disabled.
                if (position == RecyclerView.NO_POSITION || !actionBlocker.allowAction()
                        || isActionBlocked()
                        || (holder instanceof Enabled && !((Enabled) holder).isEnabled())) {
                    return;
                }

                GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(position);
                // Maps the grid position to the child adapter, so header or builder cells and
                // stale positions are ignored here.
                if (positionInfo == null
                        || positionInfo.localPosition < 0
                        || positionInfo.adapter != contentAdapter) {
                    return;
                }

                int feedPosition = positionInfo.localPosition;
                FragmentActivity activity = getActivity();

                // Ad cells start the pro purchase from the "native_cell" placement instead of
                // opening content.
                if ((holder instanceof TypedContentAdapter.AdItemHolder)
                        || (holder instanceof TypedContentAdapter.AdScrollItemHolder)) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).startBuyPro("native_cell");
                        onUserAction();
                    }
                    return;
                }

                TypedContent typedContent = contentAdapter.getItem(feedPosition);
                if (typedContent instanceof LinkModel && activity instanceof BaseActivity) {
                    ((LinkModel) typedContent).onClick((BaseActivity) activity, FeedFragment.this);
                    return;
                }

                if (!(typedContent instanceof DocModel)) return;

                DocModel docModel = (DocModel) typedContent;

                CompositionAPI.Doc doc = docModel.doc;
                // Docs marked as deleted do not open.
                if (doc.markDeleted) return;

                // The adapter converts the feed position to a content position; analytics and the
                // CompositionModel get the content position.
                int contentPosition = contentAdapter.getContentPosition(feedPosition);
                CompositionModel model = new CompositionModel(activity,
                        doc,
                        feedType.toString(),
                        hashtag,
                        contentPosition,
                        mIsCelebMode,
                        mCelebQuery
                );

                // Only hashtag, collection, tab and category feeds send their type name as the
                // analytics section; all other feeds send null.
                String section = feedType == FeedType.HASHTAG_BEST
                        || feedType == FeedType.HASHTAG_RECENT
                        || feedType == FeedType.COLLECTION
                        || feedType == FeedType.TAB
                        || feedType == FeedType.CATEGORY
                        ? FeedFragment.this.feedType.toString() : null;

                AnalyticsEvent.logFeedItemClicked(activity, model.getAnalyticId(), contentPosition, section, hashtag);

                Intent intent = NewPhotoChooserActivity.createLazyIntent(activity, model, null,
                        Settings.isCameraPhotoChooser(context, model));
                prepareIntent(intent);
                // Any item that reaches this point is a DocModel, and it is cast to the doc cell
                // holder, whose preview is kept as pending for the shared-element transition that
                // follows.
                TypedContentAdapter.FxDocItemHolder docHolder = (TypedContentAdapter.FxDocItemHolder) holder;
                docHolder.pendingPreview = docHolder.preview;

                ContextCompat.startActivity(activity, intent, Utils.makeSceneTransitionOptions(activity, docHolder.image).toBundle());
                onUserAction();
            }
        };

        // The order of this list is the display order: a repost header or builder cell comes
        // first, then the content.
        List<GroupAdapter> groupAdapterList = new ArrayList<>(2);
        {
            tagsInFeeds = false;
            topBannerShown = false;
            // Captured before applyTopPadding runs, so progressOffset is the spinner's unpadded
            // start.
            progressOffset = refreshLayout.getProgressViewStartOffset();
            applyTopPadding();
        }
        // The reposts feed gets bottom padding and a header showing the author; tapping the header
        // opens that user's profile.
        if (this.feedType == FeedType.CHILDREN) {
            this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(),
                    this.recyclerView.getPaddingTop(),
                    this.recyclerView.getPaddingRight(),
                    res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding));
            this.repostHeaderAdapter = new RepostHeaderAdapter(context);
            this.repostHeaderAdapter.onItemClickListener = new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                    if (UtilsCommon.isDead(FeedFragment.this)) return;

                    CompositionAPI.User user = repostHeaderAdapter.user;

                    // The header can be tapped before onSuccess has set a user, so nothing opens
                    // without a valid one.
                    if (user == null || !user.isValid()) return;

                    AnalyticsEvent.logUserProfileOpened(context, false, user.uid, "creator", Integer.toString(userId));
                    Activity activity = getActivity();
                    activity.startActivity(UserProfileActivity.createIntent(activity, user, false));
                }
            };
            groupAdapterList.add(repostHeaderAdapter);
        } else if (this.feedType == FeedType.ME && Settings.isShowConstructorNewUiProfile(context)) {
            this.layoutAdapter = new LayoutAdapter(context, R.layout.item_combo_builder,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                            if (UtilsCommon.isDead(FeedFragment.this) || isActionBlocked()) return;
                            onUserAction();
                            AnalyticsEvent.logConstructorOpened(context, "profile", null);
                            startActivity(ConstructorActivity.createIntent(context));
                        }
                    });
            this.layoutAdapter.setVisible(false);
            groupAdapterList.add(this.layoutAdapter);
        }
        groupAdapterList.add(this.contentAdapter);

        // The tag carries the feed type. Stable ids let the list keep cells in place when the data
        // changes.
        this.groupAdapter = new GroupRecyclerViewAdapter(TAG + '(' + this.feedType.toString() + ')', groupAdapterList);
        this.groupAdapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.groupAdapter);
        // Recycled holders pass through a listener built with this fragment's Glide request
        // manager; the override only defers to it.
        this.recyclerView.setRecyclerListener(new GlideViewHolderRecyclerListener(requestManager) {

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);
            }
        });

        // Image loads reach onImageLoaded, which counts views and replays the scroll state.
        contentAdapter.onImageLoadedCallback = this;

        // Bound to the view lifecycle, so a returning connection clears error snackbars and
        // reloads only while the view exists.
        ConnectionLiveData.observe(getContext(), getViewLifecycleOwner(), () -> {
            ErrorHandler.hideSnackbars();
            reload();
        });
    }

    /**
     * Replaces SERVER with the type the loader reports, or with
     * CompositionFragment.DEFAULT_FEED_TYPE when loader 0 is no FeedLoader. Does nothing once
     * feedType is no longer SERVER.
     */
    public final void resolveServerFeedType() {
        // The resolved type is written back into the arguments, so a recreated fragment starts
        // with it. It is also stored in CompositionFragment's static serverFeedType, and the
        // parent's tab switches when its page still shows SERVER.
        if (this.feedType == FeedType.SERVER) {
            FeedType serverFeed = CompositionFragment.DEFAULT_FEED_TYPE;
            Loader loader = LoaderManager.getInstance(this).getLoader(0);
            if (loader != null && loader instanceof FeedLoader) {
                FeedLoader feedLoader = ((FeedLoader) loader);
                serverFeed = feedLoader.serverFeedType;
            }
            if (getArguments() != null)
                serverFeed.saveState(getArguments());
            this.feedType = serverFeed;

            if (getParentFragment() instanceof CompositionFragment) {
                CompositionFragment fragment = (CompositionFragment) getParentFragment();

                CompositionFragment.serverFeedType = serverFeed;
                if (fragment.mPage == FeedType.SERVER) {
                    fragment.mPage = serverFeed;
                    fragment.selectTab(serverFeed);
                }
            }
        }
    }

    /**
     * Only CHILDREN, COLLECTION, the hashtag types, ME and USER set text here; every other type
     * keeps the layout's default empty view.
     */
    public final void updateEmptyView() {
        if (UtilsCommon.isDead(this)) return;
        if (this.emptyView == null) {
            return;
        }

        TextView text1 = this.emptyView.findViewById(android.R.id.text1);
        if (text1 == null) {
            return;
        }

        Context context = getContext();
        boolean isExclusive = mFeedMode == FeedMode.EXCLUSIVE;

        switch (this.feedType) {
            case SIMILAR:
            case SERVER:
                break;
            case TRENDING:
                break;
            case TEASER:
                break;
            case CHILDREN:
                text1.setText(R.string.mixes_reposts_empty);
                text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                break;
            case EFFECT:
                break;
            case COLLECTION:
                text1.setText(R.string.profile_collection_star_hint);
                text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_collection_empty, 0, 0);
                break;
            case BEST:
            case RECENT:
                break;
            case HASHTAG_BEST:
            case HASHTAG_RECENT:
                text1.setText(R.string.search_posts_not_found);
                break;
            case ME: {
                // In exclusive mode ME shows its own message and hides the second line; otherwise
                // that line opens the feed tab with CLEAR_TOP and SINGLE_TOP, so an existing
                // MainActivity is brought forward.
                text1.setText(Html.fromHtml(getString(isExclusive ? R.string.mixes_empty_me_exclusive : R.string.mixes_empty_me1)));
                text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                TextView text2 = this.emptyView.findViewById(android.R.id.text2);
                text2.setVisibility(isExclusive ? View.GONE : View.VISIBLE);
                text2.setText(Html.fromHtml(getString(R.string.mixes_empty_me2)));
                text2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(FeedFragment.this)) return;

                        Activity activity = getActivity();
                        Intent intent = MainActivity.createIntent(activity, MainTabsFragment.TAB_FEED);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(intent);
                    }
                });

                // The constructor button is shown only when the new profile UI setting is on and
                // is otherwise left in its layout state.
                if (Settings.isShowConstructorNewUiProfile(context)) {
                    View button = this.emptyView.findViewById(android.R.id.button1);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UtilsCommon.isDead(FeedFragment.this) || isActionBlocked()) return;

                            onUserAction();
                            AnalyticsEvent.logConstructorOpened(context, "profile", null);
                            startActivity(ConstructorActivity.createIntent(context));
                        }
                    });
                }

                break;
            }
            case USER: {
                // In exclusive mode no icon or click action is set; otherwise tapping the text
                // closes the activity.
                text1.setText(Html.fromHtml(getString(isExclusive ? R.string.mixes_empty_user_exclusive : R.string.mixes_empty_user)));
                text1.setCompoundDrawablesWithIntrinsicBounds(0, isExclusive ? 0 : R.drawable.ic_sad, 0, 0);
                text1.setOnClickListener(isExclusive ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UtilsCommon.isDead(FeedFragment.this)) return;

                        getActivity().finish();
                    }
                });

                break;
            }
            case TAB:
                break;
            case CATEGORY:
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the feed from its first page. An existing FeedLoader has paging turned off and its
     * loaded items cleared before it is forced; with no FeedLoader a new loader is started.
     */
    public final void reload() {
        if (UtilsCommon.isDead(this)) return;

        this.lastLoadSucceeded = null;
        this.highLoadContainer.setVisibility(View.GONE);

        Loader loader = LoaderManager.getInstance(this).getLoader(0);
        if (loader instanceof FeedLoader) {
            refreshLayout.setRefreshing(true);
            FeedLoader feedLoader = (FeedLoader) loader;
            feedLoader.gettingMore = false;
            feedLoader.loadedItems.clear();
            feedLoader.forceLoad();
        } else {
            loadFeed();
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The result is cast before the dead check; nothing else touches it if the fragment is
        // gone.
        List<TypedContent> data = (List<TypedContent>) result;
        if (UtilsCommon.isDead(this)) return;

        this.lastLoadSucceeded = true;

        if (layoutAdapter != null) {
            // The builder cell is shown only when the feed has items.
            layoutAdapter.setVisible(!UtilsCommon.isEmpty(data));
        }

        // Runs before feedType is used below in onFeedChanged and isCurrentTab, so both see the
        // resolved type.
        resolveServerFeedType();

        this.highLoadContainer.setVisibility(View.GONE);
        // The empty view is attached only after the first success, so it does not show while the
        // first load runs.
        this.recyclerView.setEmptyView(this.emptyView);

        if (!UtilsCommon.isDead(this) && data != null) {
            // For reposts, the author user comes from the loader and the toolbar's share item is
            // shown once data exists.
            if (feedType == FeedType.CHILDREN && this.repostHeaderAdapter != null && data.size() > 0) {
                CompositionAPI.User user = null;
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                if (loader != null && loader instanceof FeedLoader) {
                    user = ((FeedLoader) loader).user;
                }

                RepostHeaderAdapter headerAdapter = this.repostHeaderAdapter;
                int headerItemCount = headerAdapter.getItemCount();
                headerAdapter.user = user;
                // Gets the count from before the change so the header adapter can issue its change
                // notifications from it.
                headerAdapter.notifyDataChanged(headerItemCount);

                Menu menu = ((ToolbarActivity) getActivity()).getMenu();
                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.menu_share);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
            }

            TypedContentAdapter adapter = this.contentAdapter;
            int prevItemCount = adapter.getItemCount();
            // The whole result list replaces the adapter's items on every success, first page or
            // next page.
            adapter.items = data;

            Utils.assertMainThread();
            adapter.notifyDataChanged(prevItemCount);

            // While the parent's tutorial window exists, the highlights are placed after the next
            // layout, once the new cells have their positions; the listener removes itself after
            // that pass.
            if (getParentFragment() instanceof CompositionFragment
                    && ((CompositionFragment) getParentFragment()).tutorialWindow != null) {
                ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                if ((viewTreeObserver != null) && viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (getParentFragment() instanceof CompositionFragment) {
                                CompositionFragment compositionFragment = (CompositionFragment) getParentFragment();
                                if (compositionFragment.tutorialWindow != null && compositionFragment.tutorialWindow.isShowing()) {
                                    ArrayList<Rect> tutorialSteps = compositionFragment.getFeedItemRects();
                                    if (!UtilsCommon.isEmpty(tutorialSteps)) {
                                        FeedStartTutorialLayout tutorialLayout = (FeedStartTutorialLayout) compositionFragment.tutorialWindow.getContentView();
                                        tutorialLayout.setHighlights((MainActivity) compositionFragment.requireActivity(), tutorialSteps);
                                    }
                                }
                            }
                            Utils.removeOnGlobalLayoutListener(recyclerView, viewTreeObserver, this);
                        }
                    });
                }
            }

            if (getParentFragment() instanceof FeedChangedListener) {
                ((FeedChangedListener) getParentFragment()).onFeedChanged(feedType, data.size());
            }
        }

        // Cleared after both the data and the null case, so a later scroll to the end can ask for
        // another page.
        this.loading = false;
        this.refreshLayout.setRefreshing(false);

        // The parent shows the feed only for a non-empty result on its selected tab.
        if (getParentFragment() instanceof CompositionFragment && !UtilsCommon.isEmpty(data) && isCurrentTab()) {
            ((CompositionFragment) getParentFragment()).showFeed();
        }
    }

    /**
     * True only when a CompositionFragment parent has its pager on this feed type. It is false
     * while the parent page is still SERVER or its adapter or pager is missing; with the pager on
     * an item that maps to RECENT and this type RECENT, it is true.
     */
    public final boolean isCurrentTab() {
        if (getParentFragment() instanceof CompositionFragment) {
            CompositionFragment fragment = (CompositionFragment) getParentFragment();
            FeedType selectedTab = fragment.mPage == FeedType.SERVER ? null :
                    (fragment.feedAdapter == null || fragment.viewPager == null ? null :
                            fragment.feedAdapter.getFeedType(fragment.viewPager.getCurrentItem()));
            return selectedTab == feedType;
        }
        return false;
    }

    /**
     * True while a next-page request is out, or while loader 0 exists, the LoaderManager has
     * running loaders, and loader 0 is started.
     */
    public boolean isLoading() {
        // The loader part needs loader 0 to exist and be started while the manager reports running
        // loaders; a dead fragment relies on the flag alone.
        return loading || (!UtilsCommon.isDead(this) && LoaderManager.getInstance(this).hasRunningLoaders()
                && LoaderManager.getInstance(this).getLoader(0) != null
                && LoaderManager.getInstance(this).getLoader(0).isStarted());
    }

    /**
     * The sticky event is removed once handled, so it is applied only once. The matching doc's
     * like state and count are changed in place, then the doc's content URI is notified.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(MixLikeEvent event) {
        if (UtilsCommon.isDead(this)) return;

        EventBus.getDefault().removeStickyEvent(event);

        final long id = event.docId;

        boolean reload = true;
        int position = -1;
        if (contentAdapter != null) {
            for (int i = 0; i < contentAdapter.getItemCount(); i++) {
                TypedContent model = contentAdapter.getItem(i);
                if (model instanceof DocModel && ((DocModel) model).doc.id == id) {
                    ((DocModel) model).doc.setMeLiked(event.liked);
                    ((DocModel) model).doc.likes = event.likes;
                    position = i;
                    reload = false;
                    break;
                }
            }
        }

        final ContentResolver contentResolver = getContext().getContentResolver();

        if (contentAdapter != null) {
            // The found position is checked against the item id before a single-item update;
            // otherwise the whole adapter is notified.
            if (contentAdapter.getItemCount() > position && contentAdapter.getItemId(position) == id) {
                contentAdapter.notifyItemChanged(position);
            } else {
                contentAdapter.notifyDataChanged(contentAdapter.getItemCount());
            }
        }

        if (contentResolver != null) {
            ContentObserver observer = null;
            // When the item was updated here, the loader's own observer is passed as the origin of
            // the change, so ContentResolver does not send it this change unless it asks for
            // self-notifications; when no item matched, it is left null.
            if (!reload && !UtilsCommon.isDead(this)) {
                Loader loader = LoaderManager.getInstance(this).getLoader(0);
                if (loader != null && loader instanceof FeedLoader) {
                    observer = ((FeedLoader) loader).observer;
                }
            }
            contentResolver.notifyChange(Utils.buildContentUri("d/" + id), observer);
        }

    }

    /**
     * Only BEST, TRENDING and RECENT get top padding. On a 1080 px screen with the banner on and
     * tags off, the padding is 1080 * 100 / 640 = 168 px; with both off it is the cell padding.
     */
    public final void applyTopPadding() {
        boolean tagsInFeeds = Settings.isShowTagsInFeeds(getContext());
        boolean topBanner = Settings.isShowFeedTopBanner(getContext());

        if (feedType == FeedType.BEST || feedType == FeedType.TRENDING || feedType == FeedType.RECENT) {
            if (!UtilsCommon.isDead(this)) {
                if (this.tagsInFeeds != tagsInFeeds || this.topBannerShown != topBanner) {
                    this.tagsInFeeds = tagsInFeeds;
                    this.topBannerShown = topBanner;
                    Resources res = getResources();
                    // the top banner has a 640:100 aspect ratio
                    int topPadding = (!tagsInFeeds && !topBanner ? res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding) : 0)
                            + (tagsInFeeds ? res.getDimensionPixelOffset(R.dimen.tags_list_height) : 0)
                            + (topBanner ? res.getDisplayMetrics().widthPixels * 100 / 640 : 0);
                    recyclerView.setPadding(recyclerView.getPaddingLeft(), topPadding, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
                    // The spinner start moves down by the same padding, so it appears below the
                    // tags list and banner.
                    refreshLayout.setProgressViewOffset(false, progressOffset + topPadding, refreshLayout.getProgressViewEndOffset());
                }
            }
        }
    }

    /**
     * Destroys loader 0 so the next loadFeed starts a new loader. An empty feed that hit a
     * HighLoadServerResponse while the network is up shows the high-load banner; any other error
     * shows an error with a retry action.
     */
    @Override
    public void onError(Exception exception) {
        if (UtilsCommon.isDead(this)) return;


        Context context = getContext();
        resolveServerFeedType();

        LoaderManager.getInstance(this).destroyLoader(0);
        this.loader = null;
        boolean empty = contentAdapter.getItemCount() == 0;
        this.lastLoadSucceeded = !empty;

        if (empty && UtilsCommon.isNetworkAvailable(context) && exception instanceof HighLoadServerResponse) {
            highLoadContainer.setVisibility(View.VISIBLE);

            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.highLoadContainer);

            HighLoadWebBannerFragment webBanner;

            // A banner already in the container is reused instead of adding a second one.
            if (fragment instanceof HighLoadWebBannerFragment) {
                webBanner = (HighLoadWebBannerFragment) fragment;
            } else {
                webBanner = new HighLoadWebBannerFragment();
                Bundle args = new Bundle();
                args.putParcelable(Banner.EXTRA, new Banner("highload", context));
                webBanner.setArguments(args);

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.highLoadContainer, webBanner, HighLoadWebBannerFragment.logTag);
                transaction.commit();
            }

            // The callback is replaced on each such error, so it holds the latest exception and
            // retries through reloadFragment.
            webBanner.callback = new HighLoadBannerCallback(FeedFragment.this, fm, webBanner, context, exception) {
                @Override
                public void onRetry(View view) {
                    if (UtilsCommon.isDead(FeedFragment.this)) return;

                    reloadFragment(FeedFragment.this);
                }
            };
        } else {
            highLoadContainer.setVisibility(View.GONE);

            ErrorHandler.showError(
                    context,
                    exception,
                    recyclerView,
                    view -> {
                        if (!UtilsCommon.isDead(FeedFragment.this)) {
                            reload();
                        }
                    }, true);
        }

        this.refreshLayout.setRefreshing(false);
        this.loading = false;

        // After an error on the parent's selected tab with no items, the parent marks the feed
        // hidden and updates its layout and tags.
        if (getParentFragment() instanceof CompositionFragment && isCurrentTab() && empty) {
            CompositionFragment fragment = (CompositionFragment) getParentFragment();
            fragment.feedVisible = false;
            fragment.updateLayout();
            fragment.updateActivityTags();
        }
    }

    /**
     * Only loads with animation count as views. They are passed on to a parent that handles image
     * loads, and they trigger the one-time scroll state replay, or mark it pending until the page
     * is shown.
     */
    @Override
    public void onImageLoaded(RecyclerView.ViewHolder holder, long id, boolean anim) {
        if (!UtilsCommon.isDead(this) && anim) {
            viewsCollector.collect(feedType, id);
            if (getParentFragment() instanceof TypedContentAdapter.OnImageLoadedCallback) {
                ((TypedContentAdapter.OnImageLoadedCallback) getParentFragment()).onImageLoaded(holder, id, anim);
            }

            if (!scrollRestored) {
                if (wasShown) {
                    scrollListener.onScrollStateChanged(recyclerView, recyclerView.getScrollState());
                    scrollRestored = true;
                } else {
                    scrollPending = true;
                }
            }
        }
    }

    /**
     * Does nothing for the same mode. Otherwise it hides and refreshes the empty view, then
     * destroys loader 0 and starts a new load, which createLoader builds with the new mode.
     */
    public void setFeedMode(FeedMode mode) {
        if (mode == mFeedMode) return;
        mFeedMode = mode;

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        updateEmptyView();

        LoaderManager.getInstance(this).destroyLoader(0);
        loader = null;
        loadFeed();
    }

    /**
     * Chooses the feed id for analytics: the hashtag for hashtag feeds, userId for reposts, user,
     * tab and category feeds (userId 42 gives "42"), and null otherwise.
     */
    @Override
    public void addSendParams(StringBuilder outSendParams) {
        String feedId;
        switch (feedType) {
            case TRENDING: {
                feedId = null;
                break;
            }
            case HASHTAG_BEST:
            case HASHTAG_RECENT: {
                feedId = hashtag;
                break;
            }
            case CHILDREN:
            case USER:
            case TAB:
            case CATEGORY: {
                feedId = Long.toString(userId);
                break;
            }
            default: {
                feedId = null;
                break;
            }
        }
        AnalyticsEvent.appendFeedParams(getContext(), feedType, feedId, outSendParams);
    }

    /**
     * Ordinals are what bundles store, so the order of these constants decides how saved arguments
     * are read back.
     */
    public enum FeedType {
        BEST,// top
        RECENT,// recent
        ME,// my
        USER,// user
        TRENDING,// trending
        SERVER,// from server
        TEASER,// teaser
        CHILDREN, // reposts
        HASHTAG_BEST, // celeb, search
        HASHTAG_RECENT, // celeb, search
        SIMILAR,
        COLLECTION,
        TAB,
        EFFECT,
        CATEGORY;

        public static final String EXTRA = "feed_type";

        /**
         * Out-of-range ordinals fall back to BEST; 99 gives BEST.
         */
        public static FeedType create(int i) {
            return (i >= 0 && i < values().length) ? values()[i] : BEST;
        }

        /**
         * A null bundle or missing key reads as 0, which is BEST.
         */
        public static FeedType restoreState(Bundle bundle) {
            int ordinal = bundle != null ? bundle.getInt(EXTRA, 0) : 0;
            return create(ordinal);
        }

        public void saveState(Bundle bundle) {
            bundle.putInt(EXTRA, this.ordinal());
        }

        /**
         * Gives each feed type a separate adapter id for TypedContentAdapter.
         */
        public int getAdapterId() {
            //noinspection ConstantConditions
            switch (this) {
                case BEST:
                    return 346001;
                case RECENT:
                    return 346002;
                case ME:
                    return 346003;
                case USER:
                    return 346004;
                case SERVER:
                    return 346007;
                case TEASER:
                    return 346008;
                case TRENDING:
                    return 346006;
                case CHILDREN:
                    return 346005;
                case HASHTAG_BEST:
                    return 346015;
                case HASHTAG_RECENT:
                    return 346016;
                case SIMILAR:
                    return 346010;
                case COLLECTION:
                    return 346011;
                case TAB:
                    return 346012;
                case EFFECT:
                    return 346013;
                case CATEGORY:
                    return 346014;
            }
            // Every current constant has a case, so this value is returned only for a constant
            // without one.
            return 346100;
        }

        /**
         * These strings go into analytics, the CompositionModel and the group adapter tag; ME
         * reads "my" and the hashtag types read "tag_top" and "tag_recent".
         */
        @Override
        public String toString() {
            switch (this) {
                case BEST:
                    return "best";
                case RECENT:
                    return "recent";
                case ME:
                    return "my";
                case USER:
                    return "user";
                case TRENDING:
                    return "trending";
                case SERVER:
                    return "server";
                case TEASER:
                    return "teaser";
                case CHILDREN:
                    return "children";
                case SIMILAR:
                    return "similar";
                case HASHTAG_BEST:
                    return "tag_top";
                case HASHTAG_RECENT:
                    return "tag_recent";
                case COLLECTION:
                    return "collection";
                case TAB:
                    return "tab";
                case EFFECT:
                    return "effect";
                case CATEGORY:
                    return "category";
            }
            return "recent";
        }
    }

    /**
     * Crosses bundles as its ordinal; create maps an out-of-range ordinal to null.
     */
    public enum FeedMode implements Parcelable {
        ALL, EXCLUSIVE;

        public static final String TAG = UtilsCommon.getTag(FeedMode.class);
        /**
         * The key under which the factories store the mode in the arguments.
         */
        public static final String EXTRA = TAG;

        public static FeedMode create(int i) {
            return (i >= 0 && i < values().length) ? values()[i] : null;
        }

        @Override
        public String toString() {
            // Every mode other than ALL prints as "exclusive".
            return (this == ALL) ? "all" : "exclusive";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, and CREATOR reads it back into the matching constant.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.ClassLoaderCreator<FeedMode> CREATOR = new Parcelable.ClassLoaderCreator<FeedMode>() {
            @Override
            public FeedMode createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public FeedMode createFromParcel(Parcel in, ClassLoader loader) {
                return values()[in.readInt()];
            }

            @Override
            public FeedMode[] newArray(int size) {
                return new FeedMode[size];
            }
        };
    }

    /**
     * The high-load banner's link back to its feed: what the banner needs to remove itself and show
     * the load error in its place. A retry reloads the feed.
     */
    public abstract static class HighLoadBannerCallback implements HighLoadWebBannerFragment.Callback {
        /**
         * All fields are set once at construction, when the error occurs.
         */
        public final FeedFragment feedFragment;
        public final FragmentManager fragmentManager;
        public final Fragment fragment;
        public final Context context;
        public final Throwable throwable;

        public HighLoadBannerCallback(FeedFragment feedFragment, FragmentManager fragmentManager, Fragment fragment,
                                      Context context, Throwable throwable) {
            this.feedFragment = feedFragment;
            this.fragmentManager = fragmentManager;
            this.fragment = fragment;
            this.context = context;
            this.throwable = throwable;
        }

        /**
         * Passes the banner's retry click to onRetry, which FeedFragment's instance implements by
         * reloading the feed.
         */
        public void onRetryClick(View view) {
            onRetry(view);
        }
    }

    /**
     * A parent fragment implementing this gets the feed type and item count after each successful
     * load with data.
     */
    public interface FeedChangedListener {
        void onFeedChanged(FeedType feedType, int itemCount);
    }
}
