/*
 * Runs one web image-search page of the photo chooser as a single RecyclerView. A
 * GroupRecyclerViewAdapter stacks recent web picks, a placeholder under a floating search panel,
 * suggested tags and search results. Three sources feed it: a LiveData of recents, a tag loader
 * for the tab, and an image loader for mQuery. Each source sets a ready flag, and the combined
 * adapter is attached only once every required flag is set. Typing filters the tags; picking a tag
 * or pressing search sets mQuery and reloads images, and scrolling to the end asks the image
 * loader for more. Scroll, app-bar and keyboard listeners move the search overlay and adjust its
 * margins.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.flexbox.FlexboxItemDecoration;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.appbar.AppBarLayout;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebRecentAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebTagAdapter;
import com.norvenia.photolab.adapters.groups.PlaceholderAdapter;
import com.norvenia.photolab.adapters.groups.RecentBaseAdapter;
import com.norvenia.photolab.adapters.groups.RecentGalleryDividerAdapter;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.client.ImageSearchClient;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.coordinatorlayout.PhotoChooserOverlayOffsetChangedListener;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.livedata.RecentLiveData;
import com.norvenia.photolab.loaders.ImageSearchLoader;
import com.norvenia.photolab.loaders.ImageTagLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.ContentViewsCollector;
import com.norvenia.photolab.utils.glide.GlideViewHolderRecyclerListener;
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

/**
 * Implements PhotoChooser so the parent pager's action mode can act on the checked recents. It
 * takes page callbacks so loading can wait until the page is shown, and it supplies extra
 * parameters to its tags collector.
 */
public class PhotoChooserWebFragment extends ToolbarFragment implements
        PhotoChooser, MainTabsFragment.OnPageSelectedListener,
        PhotoChooserWebTagAdapter.OnBindedCallback, ContentViewsCollector.SendResolver {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserWebFragment.class);

    /**
     * Capacity handed to tagsCollector as its first constructor argument.
     */
    private static final int MAX_TAGS_COLLECTOR_CACHE = 200;

    /**
     * Replaced from the "web_tab_iws" argument on a fresh start. The value "celebs" switches on
     * celeb mode, which changes the hint, the caption, the panel height and the celebrity JSON
     * sent with results.
     */
    @State
    public String mTab = "web";

    /**
     * An empty query means there is no image search: restartSearch then destroys the image loader,
     * and updateRecyclerAdapter stops waiting for images.
     */
    @State
    public String mQuery = "";
    public boolean loadingMore = false;
    public int columnCount;
    /**
     * Replaced in onViewCreated by one or two rows of columns. getRecentLiveData falls back to 8
     * when this is not positive.
     */
    public int recentLimit = 8;
    public View overlayContainer;
    public View searchEditTextContainer;
    public View celebsCaption;
    public EditText searchEditText;
    public ProgressBar searchProgressBar;
    public ProgressBar tagsProgressBar;
    public EmptyRecyclerView recyclerView;
    public FlexboxLayoutManager layoutManager;
    public GroupRecyclerViewAdapter adapter;
    public PhotoChooserWebImageAdapter imageAdapter;
    public PhotoChooserWebRecentAdapter recentAdapter;
    public RecentGalleryDividerAdapter recentDividerAdapter;
    public PlaceholderAdapter topPlaceholderAdapter;
    public PhotoChooserWebTagAdapter tagAdapter;
    public PlaceholderAdapter bottomPlaceholderAdapter;
    public View emptyView;

    public AppBarLayout appBarLayout;
    public AppBarLayout.OnOffsetChangedListener appBarListener;
    public OverlayListener overlayListener;
    /**
     * Set at the start of startLoading, even when it returns early, so that onPageSelected does
     * not call startLoading a second time.
     */
    public boolean loadersStarted;
    public String celebrityJson;
    /**
     * Height in pixels of the search panel, chosen by updateSearchPanelHeight. The top
     * placeholder, the bottom placeholder and OverlayListener all size themselves from it.
     */
    public int searchPanelHeight;
    public boolean tagsLoading = false;
    public Unregistrar keyboardUnregistrar;
    public boolean keyboardVisible;

    /**
     * Flushed by flushContentViews and switched on and off by onResume and onPause. Passing this
     * fragment as the resolver lets addSendParams add the tab parameters when it sends.
     */
    public final ContentViewsCollector<String, String> tagsCollector =
            new ContentViewsCollector<>(MAX_TAGS_COLLECTOR_CACHE, "tags_collector", this, false);

    /**
     * Number of results in the last successful search. A new query resets it to 0, and the
     * analytics event reports it as the previous offset before it is replaced.
     */
    @State
    public int mResultOffset;

    public boolean pageVisible;

    @State
    public TemplateModel mTemplateModel;

    /**
     * Raw text of the search field, which may not have been submitted. It is captured in
     * onSaveInstanceState and restored in preference to mQuery.
     */
    @State
    public String mCurrentEditText;

    /**
     * Records how the current query was chosen ("search" from the keyboard, "list" from a tag) for
     * the search analytics events.
     */
    public String searchSource = null;

    public View closeButton;
    public boolean celebMode;
    public boolean showCelebCaption;

    /**
     * Uses the activity's LoaderManager while attached, so the two loader IDs below belong to the
     * activity and outlive this fragment's view. Detached, it falls back to the fragment's own
     * manager.
     */
    @Override
    public LoaderManager getLoaderManager() {
        Activity activity = getActivity();
        return LoaderManager.getInstance(activity != null ? getActivity() : this);
    }

    @Override
    public void onPageSelected() {
        // A dead fragment still gets no loading, but pageVisible stays unchanged, so
        // onActivityCreated can start loading later.
        if (UtilsCommon.isDead(this)) {
            return;
        }
        pageVisible = true;
        if (!loadersStarted) {
            startLoading();
        }
    }

    @Override
    public void onPageUnselected() {
        // Cleared before the dead check, so a dead fragment is still marked hidden.
        pageVisible = false;

        if (UtilsCommon.isDead(this)) {
            return;
        }
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            hideKeyboard();
        }
    }

    @Override
    public boolean canSelectMore() {
        // True only while a multi-choice session holds at least one checked recent. With a null
        // adapter the count is 0, so it returns false.
        return (recentAdapter != null ? recentAdapter.multiChoiceController.checkedPositions.size() : 0) > 0;
    }

    @Override
    public void selectPhoto(String jsonPhoto) {
        if (!canSelectMore()) {
            return;
        }

        if (recentAdapter != null) {
            // Removal of the checked recents is handed to PhotoChooserImageFragment together with
            // the photo's JSON. It is only done when at least one position is checked.
            List positions = recentAdapter.multiChoiceController.checkedPositions;
            if (positions.size() > 0) {
                PhotoChooserImageFragment.removeSelectedRecents(this, recentAdapter, positions, jsonPhoto);
            }
        }
    }

    @Override
    public void clearSelection() {
        if (!canSelectMore()) {
            return;
        }
        recentAdapter.multiChoiceController.clearSelection(recentAdapter.recyclerView);
    }

    @Override
    public void submit() {

    }

    public void setQuery(String query) {
        // TextUtils.equals also treats two nulls as equal, so setting the same query twice does
        // nothing and does not restart the search.
        if (TextUtils.equals(mQuery, query)) {
            return;
        }
        mQuery = query;
        mCurrentEditText = query;

        if (imageAdapter != null) {
            // The old count is read before items is cleared, so notifyDataChanged knows how many
            // rows disappeared. For example, with 30 results shown, it clears 30 rows.
            int itemCount = imageAdapter.getItemCount();
            imageAdapter.items = null;
            imageAdapter.notifyDataChanged(itemCount);
            emptyView.setVisibility(View.GONE);
        }
        // With an empty query this destroys the image loader. Otherwise it reuses or creates the
        // loader for the new text.
        restartSearch();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers the case where the page was selected before the activity existed, since
        // onPageSelected only starts loading once.
        if (pageVisible) {
            startLoading();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_web_fragment, container, false);
    }

    public void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Waits for recents and tags, and for images only when a query is set. For example, with
        // mQuery "cats" the list stays unattached until imageSearchCallback sets imagesReady.
        // Comparing against the current adapter keeps it from being attached twice.
        if (recyclerView.getAdapter() != adapter
                && recentReady
                && tagsReady
                && (TextUtils.isEmpty(mQuery) || imagesReady)) {
            recyclerView.setAdapter(adapter);
        }
    }

    public boolean updateSearchPanelHeight(Resources res) {
        int oldValue = searchPanelHeight;
        // Sets celebMode and showCelebCaption as a side effect. updateSearchPanel reads both, so
        // this method must run first.
        celebMode = "celebs".equals(mTab);
        showCelebCaption = celebMode && Settings.isPhotoChooserShowCelebCaption(getContext());
        searchPanelHeight = res.getDimensionPixelOffset(showCelebCaption ? R.dimen.photo_chooser_search_panel_height_celebs : R.dimen.photo_chooser_search_panel_height);
        // Returns true when the height changed. For example, toggling the celeb caption setting
        // swaps between the two dimension resources.
        return oldValue != searchPanelHeight;
    }

    public void updateSearchPanel(Resources res) {
        if (celebsCaption != null) {
            celebsCaption.setVisibility(showCelebCaption ? View.VISIBLE : View.GONE);
        }

        if (searchEditText != null) {
            searchEditText.setHint(celebMode ? R.string.photo_chooser_web_tag_search_celeb : R.string.photo_chooser_web_tag_search);
        }

        // recalculateOffsets only does work when searchPanelHeight differs from its cached value.
        if (overlayListener != null) {
            overlayListener.recalculateOffsets();
        }

        if (bottomPlaceholderAdapter != null) {
            // The bottom placeholder's height subtracts searchPanelHeight, so it is recomputed
            // whenever the panel height may have changed.
            bottomPlaceholderAdapter.setHeight(calculatePlaceholderHeight(res));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final Resources res = context.getResources();
        final Activity activity = getActivity();
        final RequestManager glide = Glide.with(this);
        final PhotoChooserPagerFragment pagerFragment = getParentFragment() instanceof PhotoChooserPagerFragment
                ? (PhotoChooserPagerFragment) getParentFragment() : null;
        // Also marks the page visible when the parent pager already shows it, since no
        // onPageSelected call may arrive for a page that starts out current.
        pageVisible = pageVisible || pagerFragment != null && pagerFragment.getCurrentFragment() == this;

        if (savedInstanceState == null) {
            // Arguments are read only on a fresh start. After recreation the restored @State
            // values win.
            Bundle args = getArguments();
            mTemplateModel = args.getParcelable(TemplateModel.EXTRA);
            mTab = args.getString("web_tab_iws", "web");
        }

        // Must come before the placeholders and OverlayListener are created, because they read
        // searchPanelHeight when they are built.
        updateSearchPanelHeight(res);

        overlayContainer = view.findViewById(R.id.overlay_container);

        searchEditTextContainer = view.findViewById(R.id.search_edit_text_container);
        searchEditText = view.findViewById(R.id.search_edit_text);
        celebsCaption = view.findViewById(R.id.search_edit_celebs_caption);
        // Restores unsubmitted typing when there is some, otherwise the last query.
        searchEditText.setText(mCurrentEditText == null ? mQuery : mCurrentEditText);
        if (savedInstanceState == null) {
            hideKeyboard();
        }

        closeButton = view.findViewById(R.id.search_close_button);
        closeButton.setVisibility(TextUtils.isEmpty(searchEditText.getText()) ? View.GONE : View.VISIBLE);
        // Clears the query first so the image results go away. setText("") then fires
        // onTextChanged, which refilters the tags with empty text.
        closeButton.setOnClickListener(v -> {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                return;
            }
            setQuery("");
            searchEditText.setText("");
            closeButton.setVisibility(View.GONE);
            setTagAdapterExpanded(true);
        });

        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                return;
            }
            if (hasFocus) {
                AnalyticsEvent.webSearchFieldTap(getContext(), mTab);
            }
        });
        searchEditText.setOnClickListener(v -> {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                return;
            }

            AnalyticsEvent.webSearchFieldTap(getContext(), mTab);
            searchEditText.setCursorVisible(true);
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                    return;
                }
                setTagAdapterExpanded(true);
                setQuery("");
                tagAdapter.getFilter().filter(query, filterListener);
                if (TextUtils.isEmpty(query)) {
                    closeButton.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled. Blank or whitespace-only text returns
                // false, so the keyboard's default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                        return false;
                    }
                    String query = searchEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(query)) {
                        return false;
                    }

                    applySearchQuery(query);

                    searchSource = "search";
                    AnalyticsEvent.webSearchQuery(getContext(), query, searchSource, mTab);
                    return true;
                }
                return false;
            }
        });

        searchProgressBar = view.findViewById(R.id.search_progressbar);
        tagsProgressBar = view.findViewById(R.id.tags_progressbar);
        Utils.tintProgressBar(context, searchProgressBar);
        Utils.tintProgressBar(context, tagsProgressBar);

        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);

        // One measured value serves as item spacing for the image and recent adapters and as
        // OverlayListener's maxOffset.
        final int gridSpacing = PhotoChooserImageFragment.calcItemWidth(recyclerView);
        columnCount = PhotoChooserImageFragment.calcSpanCountForView(recyclerView);
        // One row of recents in landscape and two in portrait. For example, with 4 columns that
        // gives 8 in portrait and 4 in landscape.
        recentLimit = columnCount * (res.getBoolean(R.bool.landscape) ? 1 : 2);

        layoutManager = new FlexboxLayoutManager(view.getContext());
        FlexboxItemDecoration decoration = new FlexboxItemDecoration(context);
        final int dividerSize = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        // A transparent drawable that reports the divider size as its intrinsic size makes the
        // flexbox decoration insert blank gaps of that size.
        decoration.setDrawable(new ColorDrawable(Color.TRANSPARENT) {
            @Override
            public int getIntrinsicWidth() {
                return dividerSize;
            }

            @Override
            public int getIntrinsicHeight() {
                return dividerSize;
            }
        });

        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setRecyclerListener(new GlideViewHolderRecyclerListener(glide));
        recyclerView.addOnScrollListener(scrollListener);

        final OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                // Bails out when the pager is gone, since every path below calls into
                // pagerFragment.
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)
                        || adapter == null
                        || UtilsCommon.isDead(pagerFragment)) {
                    return;
                }

                final int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                // Maps the global position to a group adapter and a local index. Only recents and
                // web image rows can open a photo; anything else shows an error toast.
                GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(pos);
                if (positionInfo == null || positionInfo.localPosition == RecyclerView.NO_POSITION) {
                    Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }
                GroupAdapter groupAdapter = positionInfo.adapter;
                if (!((groupAdapter instanceof PhotoChooserRecentAdapter)
                        || (groupAdapter instanceof PhotoChooserWebImageAdapter))
                        || !groupAdapter.isValidPosition(positionInfo.localPosition)) {
                    Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                // The pager is told before the photo is opened, on both the recent path and the
                // image path.
                pagerFragment.onPhotoChosen();

                int position = positionInfo.localPosition;
                if (groupAdapter instanceof PhotoChooserRecentAdapter) {
                    if (!groupAdapter.isValidPosition(position)) {
                        Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                        return;
                    }

                    RecentData recentData = ((PhotoChooserRecentAdapter) groupAdapter).getItem(position);
                    if (recentData != null) {
                        pagerFragment.openRecent(recentData.sourceUri, recentData.originalSize,
                                recentData.cacheFile, recentData.remoteUri,
                                recentData.uploadSize, mTab,
                                ((RecentBaseAdapter.RecentHolder) holder).thumbnail, position, recentData.celebrity);
                    }
                } else {
                    // With no connection, a web image cannot be fetched. The error snackbar's
                    // retry reloads the tags and reruns the search.
                    if (!UtilsCommon.isOnline(context)) {
                        hideKeyboard();
                        ErrorHandler.showError(context, new IOException(), recyclerView, v1 -> {
                            if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                                return;
                            }
                            retryLoadTags(PhotoChooserWebFragment.this);
                            restartSearch();
                        }, false);
                        return;
                    }
                    ImageSearchAPI.SearchItem item = ((PhotoChooserWebImageAdapter) groupAdapter).getItem(position);
                    Uri sourceUri = item == null ? null : Utils.parseUri(item.contentUrl);
                    if (UtilsCommon.isUriEmpty(sourceUri)) {
                        return;
                    }

                    // Stores the result's thumbnail URL in the shared static map, keyed by the
                    // source Uri, before the photo is opened.
                    CacheAndUpload.webThumbnailUrls.put(sourceUri, item.thumbnailUrl);

                    List<Uri> uris = Collections.singletonList(sourceUri);
                    // The query and the current celebrity JSON are passed along with the single
                    // Uri, the tab and the local position.
                    pagerFragment.openPhotos(uris,
                            ((PhotoChooserWebImageAdapter.ImageHolder) holder).imageView,
                            mTab, position, mQuery, celebrityJson
                    );
                }
            }
        };

        // Ties the recents multi-choice mode to the pager's action mode: it starts when selection
        // begins, ends when it finishes, and its title shows the checked count.
        final MultiChoiceController.OnMultiChoiceListener multiChoiceListener = new MultiChoiceController.OnMultiChoiceListener() {
            @Override
            public void onSelectionStarted() {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                    // do nothing;
                } else if (pagerFragment != null) {
                    pagerFragment.startActionMode(PhotoChooserWebFragment.this);
                }
            }

            @Override
            public void onSelectionFinished() {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                    // do nothing;
                } else if (pagerFragment != null) {
                    pagerFragment.finishActionMode(PhotoChooserWebFragment.this);
                }
            }

            @Override
            public void onSelectionCleared() {

            }

            @Override
            public void onCheckedCountChanged(int count) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                    // do nothing;
                } else if (pagerFragment != null && pagerFragment.actionMode != null) {
                    pagerFragment.actionMode.setTitle(Integer.toString(count));
                }
            }
        };

        imageAdapter = new PhotoChooserWebImageAdapter(activity, glide, gridSpacing, onItemClickListener);

        recentAdapter = new PhotoChooserWebRecentAdapter(activity, glide, gridSpacing,
                savedInstanceState, onItemClickListener, multiChoiceListener);

        recentDividerAdapter = new RecentGalleryDividerAdapter(activity, RecentGalleryDividerAdapter.Type.WEB, false);

        topPlaceholderAdapter = new PlaceholderAdapter(activity, searchPanelHeight, true);

        tagAdapter = new PhotoChooserWebTagAdapter(context);
        tagAdapter.bindedCallback = this;
        tagAdapter.itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v) {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                    return;
                }

                final int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                // Ignores a tag tap while isClickLocked reports a lock.
                if (isClickLocked()) {
                    return;
                }

                GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(pos);
                // Rejects positions that don't belong to tagAdapter, because the shared adapter's
                // positions span all groups.
                if (positionInfo == null
                        || positionInfo.adapter != tagAdapter
                        || positionInfo.localPosition < 0) {
                    return;
                }

                ImageSearchAPI.Tag tag = tagAdapter.getItem(positionInfo.localPosition);
                if (tag == null) {
                    return;
                }

                searchSource = "list";
                AnalyticsEvent.webSearchQuery(getContext(), tag.tag, searchSource, mTab);
                // The analytics event fires before applySearchQuery, so it reports the tag with
                // source "list".
                applySearchQuery(tag.tag);
            }
        };

        // Fills the screen below the bars and the search panel, so even a short list can scroll
        // its content up under the panel.
        bottomPlaceholderAdapter = new PlaceholderAdapter(activity, calculatePlaceholderHeight(res), true);

        // The list order defines the screen layout from top to bottom: the recents divider, the
        // recents, a placeholder sized to the search panel, the tags, the results and the bottom
        // filler.
        List<GroupAdapter> groupAdapters = new ArrayList<>(6);
        groupAdapters.add(recentDividerAdapter);
        groupAdapters.add(recentAdapter);
        groupAdapters.add(topPlaceholderAdapter);
        groupAdapters.add(tagAdapter);
        groupAdapters.add(imageAdapter);
        groupAdapters.add(bottomPlaceholderAdapter);

        adapter = new GroupRecyclerViewAdapter(TAG, groupAdapters);

        // The overlay listener is only installed in NewPhotoChooserActivity. onDestroyView unhooks
        // it only if the activity still holds this same instance.
        if (activity instanceof NewPhotoChooserActivity) {
            overlayListener = new OverlayListener(gridSpacing);
            NewPhotoChooserActivity chooserActivity = (NewPhotoChooserActivity) activity;
            chooserActivity.mOffsetChangedListener = overlayListener;
            PhotoChooserOverlayOffsetChangedListener offsetChangedListener = chooserActivity.mOverlayOffsetListener;
            if (offsetChangedListener != null) {
                offsetChangedListener.childListener = overlayListener;
            }
        }

        AppBarLayout foundAppBar = null;
        // Tries app_bar_similar first and falls back to app_bar_layout. If neither is an
        // AppBarLayout, no listener is added.
        View appBarView = activity.findViewById(R.id.app_bar_similar);
        if (appBarView instanceof AppBarLayout
                || (appBarView = activity.findViewById(R.id.app_bar_layout)) instanceof AppBarLayout) {
            foundAppBar = (AppBarLayout) appBarView;
        }
        appBarLayout = foundAppBar;
        if (appBarLayout != null) {
            appBarListener = new AppBarLayout.OnOffsetChangedListener() {

                boolean expanded = false;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                    // Offset 0 means the app bar is fully expanded. The keyboard is hidden only on
                    // a change into the expanded state, not on every offset event.
                    boolean newExpanded = offset == 0;
                    if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                        return;
                    }
                    if (newExpanded != expanded) {
                        expanded = newExpanded;
                        if (expanded) {
                            hideKeyboard();
                        }
                    }
                }
            };
            appBarLayout.addOnOffsetChangedListener(appBarListener);
        }

        // When the keyboard appears, the app bar collapses and the list scrolls by the overlay's
        // translation, which brings the search panel to the top.
        keyboardUnregistrar = Utils.setKeyboardVisibilityListener(activity, visible -> {
            keyboardVisible = visible;
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this) || !visible) {
                return;
            }

            if (appBarLayout != null) {
                appBarLayout.setExpanded(false);
            }

            int translationY = (int) overlayContainer.getTranslationY();
            if (translationY != 0) {
                recyclerView.smoothScrollBy(0, translationY);
            }
        });

        // Tags start expanded only when no query is active. Otherwise the restored results show
        // without the tag list.
        setTagAdapterExpanded(TextUtils.isEmpty(mQuery));

        updateRecyclerAdapter();

        // When the connection returns, the error snackbars are dropped and both the tags and the
        // search are reloaded.
        ConnectionLiveData.observeReconnect(context, getViewLifecycleOwner(), () -> {
            ErrorHandler.hideSnackbars();
            refreshTags();
            restartSearch();
        });

        updateSearchPanel(res);

        // A celebrity query from the template is applied only on a fresh start in the celebs tab,
        // so recreation does not repeat it.
        final String celebModeQuery = mTemplateModel != null && savedInstanceState == null && celebMode ? mTemplateModel.getCelebModeQuery() : null;
        if (!TextUtils.isEmpty(celebModeQuery)) {
            applySearchQuery(celebModeQuery);
        }
    }

    @Nullable
    public RecentLiveData getRecentLiveData() {
        // Both missing-parent cases are recorded and logged, and return null. startLoading then
        // skips the recents observer, so recentReady never becomes true.
        PhotoChooserPagerFragment photoChooserPagerFragment = getParentFragment() instanceof PhotoChooserPagerFragment
                ? (PhotoChooserPagerFragment) getParentFragment() : null;
        if (photoChooserPagerFragment == null) {
            Exception e = new IllegalStateException("PhotoChooserPagerFragment not found");
            AnalyticsUtils.recordException(e, getContext());
            Log.e(TAG, "", e);
            return null;
        }
        PhotoChooserViewModel viewModel = photoChooserPagerFragment.getViewModel();
        if (viewModel == null) {
            Exception e = new IllegalStateException("NewPhotoChooserActivity.getViewModel() == null");
            AnalyticsUtils.recordException(e, getContext());
            Log.e(TAG, "", e);
            return null;
        }
        // Created once and kept in the view model, so it survives view recreation. Its tab and
        // limit come from the first call.
        if (viewModel.webRecentLiveData == null) {
            viewModel.webRecentLiveData = new RecentLiveData(viewModel.appContext, mTab, recentLimit > 0 ? recentLimit : 8);
        }
        return viewModel.webRecentLiveData;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
        }
        // Both fields are cleared after removal, so a second onDestroyView does not remove the
        // listener again.
        if (appBarListener != null && appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(appBarListener);
            appBarLayout = null;
            appBarListener = null;
        }
        if (overlayListener != null) {
            Activity activity = getActivity();
            if (activity instanceof NewPhotoChooserActivity) {
                NewPhotoChooserActivity chooserActivity = (NewPhotoChooserActivity) activity;
                if (chooserActivity.mOffsetChangedListener == overlayListener) {
                    chooserActivity.mOffsetChangedListener = null;
                    PhotoChooserOverlayOffsetChangedListener offsetChangedListener = chooserActivity.mOverlayOffsetListener;
                    if (offsetChangedListener != null) {
                        offsetChangedListener.childListener = null;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Flushes while the collector still counts as resumed, then marks it paused.
        flushContentViews();
        tagsCollector.setResumed(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        tagsCollector.setResumed(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (searchEditText != null) {
            // Copies the field's current text into the @State field before delegating to super.
            mCurrentEditText = searchEditText.getText().toString();
        }
        super.onSaveInstanceState(outState);
    }

    public void flushContentViews() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Inside MainActivity, flushing happens only once mWebBannerStopped is set. Other
        // activities always flush.
        if (activity instanceof MainActivity && !((MainActivity) activity).mWebBannerStopped) {
            return;
        }
        tagsCollector.flush();
    }

    @Override
    public void onStart() {
        super.onStart();

        LoaderManager loaderManager = getLoaderManager();
        // Reloads when online and the tag loader is missing, or a query is set but its image
        // loader is missing. Both error callbacks destroy their loader, which leads to this case.
        if (((!TextUtils.isEmpty(mQuery) && loaderManager.getLoader(IMAGE_LOADER_ID) == null)
                || loaderManager.getLoader(TAG_LOADER_ID) == null)
                && UtilsCommon.isOnline(getContext())) {
            ErrorHandler.hideSnackbars();
            if (!UtilsCommon.isDead(this)) {
                refreshTags();
                restartSearch();
            }
        }
    }

    /**
     * Readiness flags read by updateRecyclerAdapter. They are set by the recents observer, by
     * filterListener or tag errors, and by either image callback.
     */
    public boolean recentReady;
    public boolean tagsReady;
    public boolean imagesReady;

    public void startLoading() {
        loadersStarted = true;
        if (adapter == null) {
            return;
        }

        LiveData<List<RecentData>> liveData = getRecentLiveData();
        if (liveData != null) {
            // Each emission hides the divider when the list is empty, diffs the new recents into
            // the adapter, resizes the overlay placeholder and scrolls to the top.
            liveData.observe(getViewLifecycleOwner(), data -> {
                recentDividerAdapter.setVisible(!UtilsCommon.isEmpty(data));
                recentAdapter.diffSetter.apply(new RecentData.DiffUtil(recentAdapter.items, data));
                if (overlayListener != null) {
                    overlayListener.updateMargins();
                }
                layoutManager.scrollToPosition(0);
                // After 100 ms, the scroll listener is run by hand to reposition the overlay once
                // the new rows are laid out.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                            return;
                        }
                        scrollListener.onScrolled(recyclerView, 0, 0);
                    }
                }, 100L);

                recentReady = true;
                updateRecyclerAdapter();
            });
        }

        startTagLoader();

        // Images load only for a non-empty query. The tag loader always starts.
        if (!TextUtils.isEmpty(mQuery)) {
            startImageLoader();
        }
    }

    final private static int IMAGE_LOADER_ID = 44465;
    /**
     * The two IDs differ, so the tag and image loaders keep separate slots in the activity-scoped
     * LoaderManager.
     */
    final private static int TAG_LOADER_ID = IMAGE_LOADER_ID + 30196;

    public void startImageLoader() {
        LoaderManager loaderManager = getLoaderManager();

        searchProgressBar.setVisibility(View.VISIBLE);
        // initLoader returns an existing loader for this ID if there is one, so createLoader runs
        // only when none exists yet.
        RetrofitLoader.initLoader(loaderManager, IMAGE_LOADER_ID, imageSearchCallback);
    }

    public void startTagLoader() {
        setTagProgressVisible(true);
        RetrofitLoader.initLoader(getLoaderManager(), TAG_LOADER_ID, tagSearchCallback);
    }

    public void restartSearch() {
        LoaderManager loaderManager = getLoaderManager();
        // An empty query hides the spinner and destroys the image loader. updateRecyclerAdapter
        // then stops waiting on images.
        if (TextUtils.isEmpty(mQuery)) {
            searchProgressBar.setVisibility(View.GONE);
            loaderManager.destroyLoader(IMAGE_LOADER_ID);
            return;
        }
        Loader loader = loaderManager.getLoader(IMAGE_LOADER_ID);
        if (loader instanceof ImageSearchLoader) {
            searchProgressBar.setVisibility(View.VISIBLE);
            // Reuses the live loader with the new query and forceLoad cleared. The scroll
            // listener's load-more path sets forceLoad instead.
            ImageSearchLoader l = (ImageSearchLoader) loader;
            l.forceLoad = false;
            l.query = mQuery;
            l.reload();
        } else {
            startImageLoader();
        }
    }

    public void refreshTags() {
        Loader loader = getLoaderManager().getLoader(TAG_LOADER_ID);
        // Only an existing tag loader gets the reload and the reload analytics event. Otherwise a
        // new loader is created.
        if (loader instanceof ImageTagLoader) {
            setTagProgressVisible(true);
            ((ImageTagLoader) loader).reload();

            AnalyticsEvent.webTagsReload(getContext(), mTab);
        } else {
            startTagLoader();
        }
    }

    /**
     * Runs when a tag filter pass finishes. It marks tags ready and scrolls to the top, since the
     * filtered list may be shorter.
     */
    public final Filter.FilterListener filterListener = i -> {
        if (UtilsCommon.isDead(PhotoChooserWebFragment.this)
                || layoutManager == null
                || recyclerView == null) {
            return;
        }
        tagsReady = true;
        layoutManager.scrollToPosition(0);
        updateRecyclerAdapter();
    };

    public final RetrofitLoader.Callback<ImageSearchAPI.SearchResult> imageSearchCallback =
            new RetrofitLoader.Callback<ImageSearchAPI.SearchResult>() {

                @Override
                public RetrofitLoader<ImageSearchAPI.SearchResult, ?> createLoader() {
                    final Context context = getContext();
                    return new ImageSearchLoader(context, ImageSearchClient.getClient(context), mTab, mQuery, columnCount);
                }

                @Override
                public void onSuccess(ImageSearchAPI.SearchResult data) {
                    if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                        return;
                    }

                    // Null or empty results show the empty view and set the offset to 0. For
                    // example, 30 results hide it and set the offset to 30, after the previous
                    // offset is reported.
                    final boolean errorOrNoData = (data == null || UtilsCommon.isEmpty(data.value));
                    emptyView.setVisibility(errorOrNoData ? View.VISIBLE : View.GONE);

                    // The query is sent with the celebrity data only in the celebs tab. A null
                    // result sets the field to null.
                    celebrityJson = data == null ? null : ImageSearchAPI.Celebrity.toJson(data.socialAccount, "celebs".equals(mTab) ? mQuery : null);
                    int newOffset = errorOrNoData ? 0 : data.value.size();
                    AnalyticsEvent.webSearchResult(getContext(), mQuery, searchSource, newOffset, mTab, mResultOffset);
                    mResultOffset = newOffset;

                    if (imageAdapter != null) {
                        int itemCount = imageAdapter.getItemCount();
                        // Items are replaced with this result's list, and the old count lets the
                        // adapter report removed or added rows.
                        imageAdapter.items = data == null ? null : data.value;
                        imageAdapter.notifyDataChanged(itemCount);
                    }

                    loadingMore = false;
                    searchProgressBar.setVisibility(View.GONE);
                    imagesReady = true;
                    updateRecyclerAdapter();
                }

                @Override
                public void onError(Exception exception) {
                    if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                        return;
                    }

                    Context context = getContext();
                    // The loader is destroyed so that the retry, onStart or the reconnect observer
                    // builds a fresh one.
                    getLoaderManager().destroyLoader(IMAGE_LOADER_ID);

                    hideKeyboard();

                    ErrorHandler.showError(context, exception,
                            recyclerView, v -> {
                                if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                                    return;
                                }
                                retryLoadTags(PhotoChooserWebFragment.this);
                                restartSearch();
                            }, false);

                    searchProgressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    loadingMore = false;
                    // Marked ready even on failure, so the list is attached without results
                    // instead of staying blank.
                    imagesReady = true;
                    updateRecyclerAdapter();
                }
            };

    public final RetrofitLoader.Callback<List<ImageSearchAPI.Tag>> tagSearchCallback =
            new RetrofitLoader.Callback<List<ImageSearchAPI.Tag>>() {

                @Override
                public RetrofitLoader<List<ImageSearchAPI.Tag>, ?> createLoader() {
                    Context context = getContext();
                    return new ImageTagLoader(context, ImageSearchClient.getClient(context), mTab);
                }

                @Override
                public void onSuccess(List<ImageSearchAPI.Tag> data) {
                    if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                        return;
                    }

                    setTagProgressVisible(false);

                    tagsLoading = false;
                    AnalyticsEvent.webTagsLoaded(getContext(), mTab);

                    // Filters with the field's current text, so restored typing narrows the new
                    // tags. filterListener then sets tagsReady asynchronously.
                    if (data != null && tagAdapter != null && searchEditText != null) {
                        Editable filter = searchEditText.getText();
                        tagAdapter.allTags = data;
                        tagAdapter.getFilter().filter(filter, filterListener);
                    } else {
                        tagsReady = true;
                        updateRecyclerAdapter();
                    }
                }

                @Override
                public void onError(Exception exception) {
                    if (UtilsCommon.isDead(PhotoChooserWebFragment.this)) {
                        return;
                    }

                    setTagProgressVisible(false);
                    getLoaderManager().destroyLoader(TAG_LOADER_ID);

                    hideKeyboard();

                    // A failed tag load still unblocks the list. The recents and the search can
                    // show without tags.
                    tagsReady = true;
                    updateRecyclerAdapter();
                }
            };

    public static void retryLoadTags(PhotoChooserWebFragment fragment) {
        fragment.refreshTags();
    }

    /**
     * Tracks whether the app bar has collapsed past the overlay. When it has, it widens the right
     * margins of the search box and the caption and may shrink the top placeholder.
     */
    public class OverlayListener implements AppBarLayout.OnOffsetChangedListener {
        public final ViewGroup.MarginLayoutParams searchContainerParams;
        public final ViewGroup.MarginLayoutParams captionParams;
        public final int maxOffset;
        public final int normalMargin;
        public final int collapsedMargin;
        public int minOffset;
        public int cachedHeight;
        public Boolean lastCollapsed = null;
        public Boolean collapsed;

        public OverlayListener(int maxOffset) {
            this.maxOffset = maxOffset;
            searchContainerParams = (ViewGroup.MarginLayoutParams) searchEditTextContainer.getLayoutParams();
            captionParams = (ViewGroup.MarginLayoutParams) celebsCaption.getLayoutParams();
            normalMargin = UtilsCommon.dpToPx(12);
            // For example, if maxOffset is 150 px and 8 dp is 24 px, the collapsed margin is 174
            // px, against a normal margin of 12 dp.
            collapsedMargin = maxOffset + UtilsCommon.dpToPx(8);
            recalculateOffsets();
        }

        public void updateMargins() {
            // collapsed stays null until the first onOffsetChanged, so the margins are untouched
            // until then.
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this) || collapsed == null) {
                return;
            }

            // When collapsed with no recents, the top placeholder shrinks to minOffset. Otherwise
            // it uses the full panel height.
            boolean recentEmpty = collapsed && (recentAdapter == null || recentAdapter.getItemCount() == 0);

            topPlaceholderAdapter.setHeight(recentEmpty ? minOffset : cachedHeight);

            // The placeholder height is set on every call, but the layout params are reapplied
            // only when the collapsed state flips.
            if (lastCollapsed != null && lastCollapsed == collapsed) {
                return;
            }

            ViewGroup.MarginLayoutParams searchParams = searchContainerParams;
            ViewGroup.MarginLayoutParams captionParams = this.captionParams;
            final int margin = collapsed ? collapsedMargin : normalMargin;
            captionParams.rightMargin
                    = searchParams.rightMargin
                    = margin;
            searchEditTextContainer.setLayoutParams(searchContainerParams);
            celebsCaption.setLayoutParams(captionParams);
            lastCollapsed = collapsed;
        }

        public void recalculateOffsets() {
            // Does nothing unless the panel height changed. For example, a panel of 120 with
            // maxOffset 150 gives minOffset 150.
            if (cachedHeight == searchPanelHeight) {
                return;
            }

            cachedHeight = searchPanelHeight;
            minOffset = Math.max(searchPanelHeight, maxOffset);
            // Resetting lastCollapsed forces updateMargins to reapply the margins for the new
            // height.
            lastCollapsed = null;
            updateMargins();
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // AppBarLayout offsets go negative as it collapses. For example, with a height of 200
            // and maxOffset 50, it counts as collapsed once the offset drops below -150.
            collapsed = offset < maxOffset - appBarLayout.getHeight();
            updateMargins();
        }
    }

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private boolean fadeHidden;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        // While the keyboard is up, it scrolls the list by any leftover overlay translation so the
        // panel ends at the top.
        private final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isDead(PhotoChooserWebFragment.this) || !keyboardVisible) {
                    return;
                }
                int regularOffsetY = (int) overlayContainer.getTranslationY();
                if (regularOffsetY != 0) {
                    recyclerView.smoothScrollBy(0, regularOffsetY);
                }
            }
        };

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (UtilsCommon.isDead(PhotoChooserWebFragment.this) || layoutManager == null || adapter == null) {
                return;
            }

            // The overlay follows the top placeholder's row. It sits at 0 when that row is first,
            // at the row's top when visible, or below the last visible row when the placeholder
            // lies beyond it.
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            final GroupRecyclerViewAdapter.PositionInfo overlayInfo = PhotoChooserWebFragment.this.recyclerView == null || adapter == null || topPlaceholderAdapter == null
                    ? null
                    : adapter.getPositionInfo(topPlaceholderAdapter, 0);
            final int overlayIndex = overlayInfo == null ? RecyclerView.NO_POSITION : overlayInfo.position;

            int newOffset = 0;
            View overlayView;
            if (overlayIndex == 0) {
                // overlay is the first item, offset stays 0
            } else if (overlayIndex != RecyclerView.NO_POSITION && (overlayView = layoutManager.findViewByPosition(overlayIndex)) != null) {
                newOffset = Math.max(0, overlayView.getTop());
            } else if (lastVisible != RecyclerView.NO_POSITION && overlayIndex > lastVisible) {
                View view = layoutManager.findViewByPosition(lastVisible);
                if (view != null) {
                    newOffset = Math.max(0, view.getBottom());
                }
            }

            // Debounces by 200 ms: each scroll cancels the pending realignment and posts it again.
            if (newOffset != 0 && keyboardVisible) {
                PhotoChooserWebFragment.this.recyclerView.removeCallbacks(scrollRunnable);
                PhotoChooserWebFragment.this.recyclerView.postDelayed(scrollRunnable, 200);
            }

            overlayContainer.setTranslationY(newOffset);

            // The caption fades out when the overlay sits at 0 and its placeholder row is scrolled
            // above the top or not laid out. The stored flag limits animations to real changes.
            if (showCelebCaption) {
                boolean fadeHidden;
                if (newOffset == 0) {
                    if (overlayIndex != RecyclerView.NO_POSITION) {
                        View view1 = layoutManager.findViewByPosition(overlayIndex);
                        fadeHidden = view1 == null ? true : (view1.getTop() < 0);
                    } else {
                        fadeHidden = true;
                    }
                } else
                    fadeHidden = false;

                if (this.fadeHidden != fadeHidden) {
                    this.fadeHidden = fadeHidden;
                    celebsCaption.animate().alpha(fadeHidden ? 0 : 1).setDuration(150).start();
                }
            }

            if (lastVisible == RecyclerView.NO_POSITION) {
                return;
            }
            int itemCount = adapter.getItemCount();
            // Load more only once the last row of the combined adapter is visible.
            if (!(itemCount > 0 && lastVisible >= itemCount - 1)) {
                return;
            }
            // Skips when a page is already loading, when the image loader is running, when there
            // is no query, or when no image loader exists.
            if (loadingMore
                    || (!UtilsCommon.isDead(PhotoChooserWebFragment.this) && getLoaderManager().hasRunningLoaders() && getLoaderManager().getLoader(IMAGE_LOADER_ID) != null && getLoaderManager().getLoader(IMAGE_LOADER_ID).isStarted())
                    || TextUtils.isEmpty(mQuery) || getLoaderManager().getLoader(IMAGE_LOADER_ID) == null) {
                return;
            }

            Loader imageSearchLoader = getLoaderManager().getLoader(IMAGE_LOADER_ID);
            if (imageSearchLoader instanceof ImageSearchLoader) {
                // A rate-limited loader is left alone. Otherwise forceLoad is set and it reloads,
                // and loadingMore blocks repeats until a callback clears it.
                if (((ImageSearchLoader) imageSearchLoader).rateLimited) {
                    return;
                }
                ((ImageSearchLoader) imageSearchLoader).forceLoad = true;
                ((ImageSearchLoader) imageSearchLoader).reload();
                loadingMore = true;
                searchProgressBar.setVisibility(View.VISIBLE);
            } else {
                startImageLoader();
            }
        }
    };

    @Override
    public void addSendParams(StringBuilder builder) {
        AnalyticsEvent.appendWebTabParams(getContext(), builder, mTab);
    }

    public void setTagAdapterExpanded(boolean expanded) {
        // Only acts on a real change. The old count is read first so notifyDataChanged can add or
        // remove the tag rows.
        if (tagAdapter != null && tagAdapter.enabled != expanded) {
            int itemCount = tagAdapter.getItemCount();
            tagAdapter.enabled = expanded;
            tagAdapter.notifyDataChanged(itemCount);
        }
    }

    public void setTagProgressVisible(boolean visible) {
        if (tagsProgressBar != null) {
            tagsProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public int calculatePlaceholderHeight(Resources res) {
        // For example, with a 1920 px screen, a status bar of 72, a toolbar of 168, tabs of 144
        // and a panel of 300, the height is 1236 px.
        return res.getDisplayMetrics().heightPixels
                - res.getDimensionPixelOffset(R.dimen.status_bar_height)
                - res.getDimensionPixelOffset(R.dimen.toolbar_height)
                - res.getDimensionPixelOffset(R.dimen.photo_chooser_tabs_height)
                - searchPanelHeight;
    }

    public void applySearchQuery(String query) {
        // The order matters: setText fires onTextChanged, which clears mQuery and expands the
        // tags. setQuery and the collapse run after it to undo that.
        mResultOffset = 0;
        searchEditText.setText(query);
        searchEditText.setSelection(query.length());
        setQuery(query);
        setTagAdapterExpanded(false);
        searchEditText.setCursorVisible(false);
        hideKeyboard();
    }

    public void hideKeyboard() {
        // Needs a live fragment and the search field, because the keyboard is hidden through that
        // field's window.
        if (UtilsCommon.isDead(this) || searchEditText == null) {
            return;
        }
        Utils.hideKeyboard(getActivity(), searchEditText);
    }
}
