/*
 * Shows one page of the photo chooser as a grid: album images, recent items or found faces, picked
 * by the Type stored in the arguments. onViewCreated builds an ordered list of group adapters
 * (optional camera tile, the content for that Type, and for some pages a divider, a second image
 * section and a progress row) and wraps them in one GroupRecyclerViewAdapter. loadItems, run once
 * the page is selected, observes LiveData held by the parent pager's view model, diffs each new
 * list into its adapter and attaches the root adapter on the first emission. Face pages enqueue a
 * background face-finder run whenever the grid is scrolled to its last item, tracked through
 * faceFinderWorkId, isFaceFinderRunning and faceFinderFinished. Multi-selection of recents drives
 * the pager's action mode and is kept across state saves.
 */
package com.norvenia.photolab.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.FaceFinderProgressAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserListAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.adapters.groups.RecentBaseAdapter;
import com.norvenia.photolab.adapters.groups.RecentGalleryDividerAdapter;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.diffutil.LongDiffUtil;
import com.norvenia.photolab.livedata.FacesLiveData;
import com.norvenia.photolab.livedata.RecentLiveData;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.GlideViewHolderRecyclerListener;
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

/**
 * Used as a page inside PhotoChooserPagerFragment; most actions return early when getPagerFragment
 * finds no such parent.
 */
public class PhotoChooserImageFragment extends ToolbarFragment implements PhotoChooser, MainTabsFragment.OnPageSelectedListener {

    /**
     * Parcelled by ordinal, so reordering the constants changes what an already saved bundle
     * decodes to.
     */
    public enum Type implements Parcelable{
        Album,
        Recent,
        Face,
        GalleryRecent,
        FaceRecent;

        /**
         * Argument key is the enum's fully qualified class name; newInstance writes it and
         * onViewCreated reads it.
         */
        public static final String EXTRA = Type.class.getName();

        public static final Creator<Type> CREATOR = new Creator<Type>() {
            public Type createFromParcel(Parcel source) {
                // An ordinal outside the current constant range makes values() throw
                // ArrayIndexOutOfBoundsException.
                return Type.values()[source.readInt()];
            }

            public Type[] newArray(int n) {
                return new Type[n];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static final String TAG = UtilsCommon.getTag(PhotoChooserImageFragment.class);

    /**
     * Read from the arguments in onViewCreated and null before that; loadItems and the click
     * listener switch on it.
     */
    public Type contentType;

    /**
     * Filled only for Album pages; on Recent pages it stays null and is still passed to
     * getAlbumImages when face mode is off.
     */
    public String albumName;

    public EmptyRecyclerView recyclerView;

    public FullSpanGridLayoutManager layoutManager;

    public View emptyView;

    public RecentGalleryDividerAdapter dividerAdapter;

    public FaceFinderProgressAdapter faceProgressAdapter;

    public GroupRecyclerViewAdapter rootAdapter;

    /**
     * Main section of the grid: an image adapter on Album and Face pages, the recent adapter on
     * Recent pages; selection and empty-state checks look only at this adapter.
     */
    public GroupAdapter contentAdapter;

    /**
     * Set only on Recent pages, where it holds the gallery or face images shown below the divider.
     */
    public PhotoChooserImageAdapter imageAdapter;

    /**
     * Only null-checked in the face observer; nothing in this class assigns it.
     */
    public PhotoChooserListAdapter listAdapter;

    public boolean hasCameraItem;

    /**
     * Computed once per view from the window width; maybeRunFaceFinder uses it to round requests
     * up to full rows.
     */
    public int spanCount;

    /**
     * Updated from the worker status list and set to true right after an enqueue; it stops
     * maybeRunFaceFinder from enqueueing again while a run is active.
     */
    public boolean isFaceFinderRunning;

    /**
     * Non-null from a successful enqueue until that run reaches a finished state; while set, no
     * further run is enqueued.
     */
    public UUID faceFinderWorkId;

    /**
     * faceFinderFinished stays true once a run reports the end, ending all further runs for this
     * fragment; loading is reset per view and keeps onPageSelected from registering observers
     * twice.
     */
    public boolean faceFinderFinished, pageSelected, faceMode, loading;

    /**
     * Works out the running flag before the liveness check, so the flag stays current even after
     * the view is gone; when no run is active it tries to start the next one, then syncs the
     * progress row and empty view.
     */
    public Observer<List<WorkInfo>> faceFinderObserver = new Observer<List<WorkInfo>>() {
        @Override
        public void onChanged(List<WorkInfo> list) {
            isFaceFinderRunning = FaceFinderService.isRunning(list);
            // faceProgressAdapter exists only on Face pages and face-mode Recent pages, so other
            // pages stop here.
            if (UtilsCommon.isDead(PhotoChooserImageFragment.this) || faceProgressAdapter == null) return;
            if (!isFaceFinderRunning) {
                maybeRunFaceFinder(PhotoChooserImageFragment.this);
            }
            faceProgressAdapter.setVisible(isFaceFinderRunning);
            updateEmptyState();
        }
    };

    /**
     * The "album_name" key must match the one read in onViewCreated.
     */
    public static PhotoChooserImageFragment newAlbumInstance(String albumName){
        PhotoChooserImageFragment f = newInstance(Type.Album);
        f.getArguments().putString("album_name", albumName);
        return f;
    }

    public static PhotoChooserImageFragment newFaceInstance() {
        return newInstance(Type.Face);
    }

    public static PhotoChooserImageFragment newRecentInstance() {
        return newInstance(Type.Recent);
    }

    /**
     * May arrive before the view exists; then only pageSelected is set, because loadItems returns
     * while rootAdapter is null and onViewCreated checks the flag.
     */
    @Override
    public void onPageSelected() {
        if (UtilsCommon.isDead(this)) return;
        pageSelected = true;
        if (!loading) loadItems();
    }

    @Override
    public void onPageUnselected() {
        pageSelected = false;
    }

    /**
     * True only when something is already checked; clearSelection and selectPhoto act only in that
     * case.
     */
    @Override
    public boolean canSelectMore(){
        return getSelectedCount() > 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_image_grid, container, false);
    }

    /**
     * Reopens the pager's action mode with the current count when a selection is restored, for
     * example after a configuration change.
     */
    @Override
    public void onResume() {
        super.onResume();

        PhotoChooserPagerFragment pager = getPagerFragment();
        if (pager != null) {
            final int checked = getSelectedCount();
            if(checked > 0){
                pager.startActionMode(this);
                pager.setActionModeCount(checked);
            }
        }
    }

    /**
     * Only recent-item selections are saved; the recent adapter gets savedInstanceState in its
     * constructor and can read them back under the same key.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contentAdapter instanceof RecentBaseAdapter) {
            MultiChoiceController controller = ((RecentBaseAdapter) contentAdapter).multiChoiceController;
            int checkedCount = controller.checkedPositions.size();
            if (checkedCount > 0) {
                ArrayList<Integer> checked = new ArrayList<>(checkedCount);
                checked.addAll(controller.checkedPositions);
                outState.putIntegerArrayList(RecentBaseAdapter.multiChoiceStateKey, checked);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = requireContext();
        final PhotoChooserPagerFragment pager = getPagerFragment();

        final RequestManager requestManager = Glide.with(this);
        // Assumes the fragment was built through newInstance; without arguments this dereference
        // fails before the Type check.
        contentType = getArguments().getParcelable(Type.EXTRA);
        if(contentType == null){
            throw new IllegalArgumentException("Invalid type!");
        }

        recyclerView = view.findViewById(R.id.recycler_view);

        emptyView = view.findViewById(R.id.empty_view);
        // Top padding of one item width pushes the empty message below where the first row of
        // tiles would be.
        final int padding = calcItemWidth(emptyView);
        emptyView.setPadding(0, padding, 0, 0);

        final TextView text = emptyView.findViewById(R.id.empty_view_text);
        //noinspection ConstantConditions
        text.setText(contentType == Type.Recent ? R.string.photo_chooser_recent_empty : (contentType == Type.Face ? R.string.photo_chooser_faces_empty : R.string.photo_chooser_album_empty));

        // Based on the window's visible width rather than the list's measured width, so it works
        // before the first layout pass.
        spanCount = calcSpanCountForView(recyclerView);
        final int imageDivider = context.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);

        layoutManager = new FullSpanGridLayoutManager(context, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // Same divider size is used both ways; the layout manager's full-span positions let
        // divider and progress rows stretch across all columns.
        recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(spanCount, imageDivider, false,
                imageDivider, false, 1f));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setRecyclerListener(new GlideViewHolderRecyclerListener(requestManager));

        // Shared by all content sections: the global position is mapped through PositionInfo to
        // the owning group adapter and its local position, and the adapter type decides how the
        // item opens.
        final OnItemClickListener imageClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                if(UtilsCommon.isDead(PhotoChooserImageFragment.this) || rootAdapter == null || contentType == null) return;

                if(pager == null || UtilsCommon.isDead(pager)) return;

                final int pos = vh.getAdapterPosition();
                // NO_POSITION appears when the holder is being removed or the data changed before
                // layout.
                if(pos == RecyclerView.NO_POSITION) return;
                final GroupRecyclerViewAdapter.PositionInfo pi = rootAdapter.getPositionInfo(pos);

                if (pi == null || pi.localPosition == -1 || !pi.adapter.isValidPosition(pi.localPosition)) {
                    Utils.showToast(context, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                // Called before the item is fetched, so it still runs when the item later turns
                // out to be null.
                pager.onPhotoChosen();

                if (pi.adapter instanceof PhotoChooserImageAdapter) {
                    final Long imageId = ((PhotoChooserImageAdapter) pi.adapter).getItem(pi.localPosition);
                    if (imageId == null) return;
                    // A MediaStore id such as 42 becomes EXTERNAL_CONTENT_URI with /42 appended.
                    final Uri sourceUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                    pager.openPhotos(Collections.singletonList(sourceUri), ((PhotoChooserImageAdapter.ImageHolder) vh).imageView, null, pi.localPosition, null, null);
                } else if (pi.adapter instanceof PhotoChooserListAdapter) {
                    ((PhotoChooserListAdapter) pi.adapter).openItem(pi.localPosition);
                } else if (pi.adapter instanceof PhotoChooserRecentAdapter) {
                    if (!pi.adapter.isValidPosition(pi.localPosition)) {
                        Utils.showToast(context, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                        return;
                    }
                    final RecentData item = ((PhotoChooserRecentAdapter) pi.adapter).getItem(pi.localPosition);
                    if (item == null) return;
                    pager.openRecent(item.sourceUri, item.originalSize, item.cacheFile, item.remoteUri, item.uploadSize,
                            null, ((RecentBaseAdapter.RecentHolder) vh).thumbnail, pi.localPosition, null);
                }
            }
        };

        // Decides whether the lower section of a Recent page shows found faces or album images,
        // and whether a progress row is added.
        faceMode = pager != null && pager.isFaceMode();

        // Insertion order is the on-screen section order: camera tile, main content, then divider,
        // image section and progress row where present.
        List<GroupAdapter> adapters = new ArrayList<>(6);

        // Camera tile needs a device camera, and the pager's showCamera flag when a pager exists.
        hasCameraItem = (pager == null || pager.showCamera) && Utils.hasCamera(context);
        if (hasCameraItem) {
            adapters.add(new LayoutAdapter(context, R.layout.photo_chooser_camera_item, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                    if (!UtilsCommon.isDead(PhotoChooserImageFragment.this) && !UtilsCommon.isDead(pager)) {
                        pager.openCamera();
                    }
                }
            }));
        }

        switch (contentType) {
            case Album:
                albumName = getArguments().getString("album_name");
                adapters.add(contentAdapter = new PhotoChooserImageAdapter(context, Glide.with(this), spanCount, imageClickListener));
                break;
            case Recent:
                // The multi-choice callbacks forward selection start, end and count to the pager's
                // action mode.
                final PhotoChooserRecentAdapter recentAdapter = new PhotoChooserRecentAdapter(context, requestManager, savedInstanceState, imageClickListener, new MultiChoiceController.OnMultiChoiceListener() {
                    @Override
                    public void onSelectionStarted() {
                        if(UtilsCommon.isDead(PhotoChooserImageFragment.this)) return;
                        if(pager != null) pager.startActionMode(PhotoChooserImageFragment.this);
                    }

                    @Override
                    public void onSelectionFinished() {
                        if(UtilsCommon.isDead(PhotoChooserImageFragment.this)) return;
                        if(pager != null) pager.finishActionMode(PhotoChooserImageFragment.this);
                    }

                    @Override
                    public void onCheckedCountChanged(int count) {
                        if(UtilsCommon.isDead(PhotoChooserImageFragment.this)) return;
                        if (pager != null && pager.actionMode != null) {
                            // Title shows the checked count, for example "3".
                            pager.actionMode.setTitle(Integer.toString(count));
                        }
                    }

                    @Override
                    public void onItemChecked() {

                    }
                });
                contentAdapter = recentAdapter;
                adapters.add(recentAdapter);

                final RecentGalleryDividerAdapter.Type dividerType = faceMode ? RecentGalleryDividerAdapter.Type.FACE : RecentGalleryDividerAdapter.Type.GALLERY;
                adapters.add(dividerAdapter = new RecentGalleryDividerAdapter(context, dividerType, false));

                adapters.add(imageAdapter = new PhotoChooserImageAdapter(context, Glide.with(this), spanCount, imageClickListener));
                // Same Runnable runs after either section updates, so full-span rows are
                // recomputed whenever counts change. With a camera and 5 recents the divider is at
                // position 6; in face mode with 10 images the progress row is at 7 + 10 = 17.
                recentAdapter.afterUpdate = imageAdapter.pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        int fullSpanTotal = recentAdapter.getItemCount() + (hasCameraItem ? 1 : 0);
                        layoutManager.fullSpanPositions.clear();
                        layoutManager.addFullSpanPosition(fullSpanTotal);

                        if (faceMode) {
                            fullSpanTotal++;
                            layoutManager.addFullSpanPosition(fullSpanTotal + imageAdapter.getItemCount());
                        }
                    }
                };
                // Face mode adds a progress row at the end and checks for a new face-finder run on
                // every scroll.
                if (faceMode) {
                    adapters.add(faceProgressAdapter = new FaceFinderProgressAdapter(context, false));
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            maybeRunFaceFinder(PhotoChooserImageFragment.this);
                        }
                    });
                }

                break;
            // Face page: face images followed by the progress row, with the same scroll trigger as
            // face-mode Recent pages.
            case Face:
                adapters.add(contentAdapter = new PhotoChooserImageAdapter(context, Glide.with(this), spanCount, imageClickListener));
                adapters.add(faceProgressAdapter = new FaceFinderProgressAdapter(context, false));
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        maybeRunFaceFinder(PhotoChooserImageFragment.this);
                    }
                });
                break;
        }

        // The Type name is added to the tag so logs from different pages can be told apart.
        rootAdapter = new GroupRecyclerViewAdapter(TAG + "(" + contentType.name() + ")", adapters);

        loading = false;
        // Keeps a selection that arrived before the view, or detects that the pager is already
        // showing this page.
        pageSelected = pageSelected || (pager != null && pager.getCurrentFragment() == this);
        if (pageSelected) loadItems();
    }

    public int getSelectedCount(){
        if (contentAdapter instanceof RecentBaseAdapter) {
            return ((RecentBaseAdapter) contentAdapter).multiChoiceController.checkedPositions.size();
        }
        return 0;
    }

    @Nullable
    public final PhotoChooserPagerFragment getPagerFragment(){
        return (getParentFragment() instanceof PhotoChooserPagerFragment) ? (PhotoChooserPagerFragment) getParentFragment() : null;
    }

    /**
     * Needs onViewCreated to have run, since it returns while rootAdapter is null; observers are
     * bound to the view lifecycle and go away with the view.
     */
    public final void loadItems(){
        if (UtilsCommon.isDead(this) || rootAdapter == null) return;
        loading = true;
        final PhotoChooserPagerFragment pager = getPagerFragment();
        // loading stays true on this path, so onPageSelected won't retry until the view is
        // recreated.
        if (pager == null) {
            Exception error = new IllegalStateException("PhotoChooserPagerFragment not found");
            AnalyticsUtils.recordException(error, getContext());
            Log.e(TAG, "", error);
            return;
        }

        final PhotoChooserViewModel model = pager.getViewModel();
        LiveData<long[]> imagesData;
        switch (contentType) {
            case Album:
                imagesData = model.getAlbumImages(albumName);
                imagesData.observe(getViewLifecycleOwner(), new Observer<long[]>() {
                    @Override
                    public void onChanged(final long[] longIds) {
                        PhotoChooserImageAdapter adapter = (PhotoChooserImageAdapter) contentAdapter;
                        // Diff from the adapter's current ids to the new array, so only changed
                        // tiles are animated.
                        adapter.diffSetter.apply(new LongDiffUtil(adapter.imageIds, longIds));

                        updateEmptyState();
                        // Attaching on the first emission means the grid first appears with data;
                        // the check stops later emissions from resetting scroll position.
                        if (recyclerView.getAdapter() != rootAdapter) {
                            recyclerView.setAdapter(rootAdapter);
                        }
                    }
                });
                break;
            case Face:
                // Created lazily and kept in the view model, so it is shared with other users of
                // the model and outlives this view.
                if (model.facesLiveData == null) {
                    model.facesLiveData = new FacesLiveData(model.appContext);
                }
                model.facesLiveData.observe(getViewLifecycleOwner(), new Observer<long[]>() {
                    @Override
                    public void onChanged(final long[] longIds) {
                        PhotoChooserImageAdapter adapter = (PhotoChooserImageAdapter) contentAdapter;
                        adapter.diffSetter.apply(new LongDiffUtil(adapter.imageIds, longIds));
                        layoutManager.fullSpanPositions.clear();

                        // Position of the progress row: face count plus camera tile; with a camera
                        // and 10 faces it is position 11.
                        int fullSpanTotal = (longIds == null ? 0 : longIds.length) + (hasCameraItem ? 1 : 0);

                        // the list adapter's items are not counted
                        if (listAdapter != null) {
                            listAdapter.getItemCount();
                        }

                        layoutManager.addFullSpanPosition(fullSpanTotal);

                        updateEmptyState();
                        if (recyclerView.getAdapter() != rootAdapter) {
                            recyclerView.setAdapter(rootAdapter);
                        }
                    }
                });

                // Worker status feeds faceFinderObserver, which shows the progress row and starts
                // follow-up runs.
                FaceFinderService.getWorkInfos(requireContext()).observe(getViewLifecycleOwner(), faceFinderObserver);

                break;
            case Recent:
                if (model.recentLiveData == null) {
                    // Created lazily in the view model, like the faces data above.
                    model.recentLiveData = new RecentLiveData(model.appContext, null, null);
                }
                model.recentLiveData.observe(getViewLifecycleOwner(), new Observer<List<RecentData>>() {
                    @Override
                    public void onChanged(final List<RecentData> recentData) {
                        // The main adapter is cast to the concrete recent adapter and then used
                        // through its base type.
                        RecentBaseAdapter adapter = (PhotoChooserRecentAdapter) contentAdapter;
                        adapter.diffSetter.apply(new RecentData.DiffUtil(adapter.items, recentData));

                        updateEmptyState();
                        if (recyclerView.getAdapter() != rootAdapter) {
                            recyclerView.setAdapter(rootAdapter);
                        }
                    }
                });
                // The lower section is fed by found faces in face mode, otherwise by album images.
                if (faceMode) {
                    if (model.facesLiveData == null) {
                        model.facesLiveData = new FacesLiveData(model.appContext);
                    }
                    imagesData = model.facesLiveData;
                } else {
                    imagesData = model.getAlbumImages(albumName);
                }

                imagesData.observe(getViewLifecycleOwner(), new Observer<long[]>() {
                    @Override
                    public void onChanged(final long[] longIds) {
                        imageAdapter.diffSetter.apply(new LongDiffUtil(imageAdapter.imageIds, longIds));
                        // Divider is shown only when the lower section has items.
                        dividerAdapter.setVisible(!UtilsCommon.isEmpty(longIds));

                        updateEmptyState();
                    }
                });

                // Worker status matters only when a progress row exists, which is in face mode.
                if (faceMode) {
                    FaceFinderService.getWorkInfos(requireContext()).observe(getViewLifecycleOwner(), faceFinderObserver);
                }

                break;
        }
    }

    /**
     * Empty view shows when the main section has no items and no progress row is enabled; on
     * Recent pages the lower image section is not counted.
     */
    public void updateEmptyState() {
        emptyView.setVisibility((contentAdapter == null || contentAdapter.getItemCount() <= 0) &&
                (faceProgressAdapter == null || !faceProgressAdapter.enabled) ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: visible width 1080, divider 4 and 3 columns give (1084 / 3) - 4 = 357 pixels per
     * tile.
     */
    public static int calcItemWidth(View view) {
        final int columnsCount = calcSpanCountForView(view);

        final Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int parentWidth = rect.width();
        // A zero width, such as before the window is attached, falls back to the full screen
        // width.
        if (parentWidth <= 0) {
            parentWidth = view.getResources().getDisplayMetrics().widthPixels;
        }

        int spacing = view.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        return ((parentWidth + spacing) / columnsCount) - spacing;
    }

    /**
     * Fits as many minimum-width tiles plus dividers as the width allows: width 1080, min width
     * 300 and divider 4 give 1084 / 304 = 3, never below the minimum span resource.
     */
    public static int calcSpanCount(Context context, int parentWidth) {
        final Resources r = context.getResources();
        final int minItemWidth = r.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_item_min_width);
        final int spacing = r.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        final int minSpanCount = r.getInteger(R.integer.photo_chooser_span_count_min);

        if (parentWidth <= 0) { // fall back to the screen width
            parentWidth = r.getDisplayMetrics().widthPixels;
        }

        parentWidth += 0;
        return Math.max(minSpanCount, (parentWidth + spacing) / (minItemWidth + spacing));
    }

    public static int calcSpanCountForView(View v){
        final Rect rectangle = new Rect();
        v.getWindowVisibleDisplayFrame(rectangle);
        return calcSpanCount(v.getContext(), rectangle.width());
    }

    /**
     * Only the Type goes into the arguments; the album factory adds its own name key afterwards.
     */
    public static PhotoChooserImageFragment newInstance(Type type) {
        PhotoChooserImageFragment fragment = new PhotoChooserImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(Type.EXTRA, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Guards on finished state, a pending run, missing layout manager or progress row, and a dead
     * fragment; Album pages have no progress row and always return here.
     */
    public static void maybeRunFaceFinder(final PhotoChooserImageFragment f) {
        if (f.faceFinderFinished || f.faceFinderWorkId != null || f.layoutManager == null || f.faceProgressAdapter == null || UtilsCommon.isDead(f)) return;
        RecyclerView gridRecyclerView = f.layoutManager.mRecyclerView;
        RecyclerView.Adapter adapter = gridRecyclerView != null ? gridRecyclerView.getAdapter() : null;
        int adapterItemCount = adapter != null ? adapter.getItemCount() : 0;
        // A run starts only when the last visible position is the last item, meaning the grid is
        // scrolled to the bottom.
        if (f.layoutManager.findLastVisibleItemPosition() >= adapterItemCount - 1 && !f.isFaceFinderRunning) {

            int dataItemsCount = 0;
            // Face pages count their main section; face-mode Recent pages count the image section
            // below the divider.
            dataItemsCount += (f.contentType == Type.Face ? f.contentAdapter.getItemCount() : f.imageAdapter.getItemCount());
            final int cameraItemCount = (f.contentType == Type.Face && f.hasCameraItem) ? 1 : 0;

            int topCount = 0;
            // Rounds up to a full row. Span 3, 10 images and a camera tile: remainder 2, topCount
            // 1, so the request is 10 + 1 + 6 = 17 items, finishing the row and adding two more.
            final int remainder = (dataItemsCount + cameraItemCount) % f.spanCount;
            if (remainder > 0) {
                topCount = f.spanCount - remainder;
            }

            int faceFinderItemsCount = dataItemsCount;
            faceFinderItemsCount += topCount;
            faceFinderItemsCount += f.spanCount * 2;

            // The id stays null when nothing was enqueued, so no status observer is attached.
            f.faceFinderWorkId = FaceFinderService.enqueue(f.getContext(), faceFinderItemsCount);
            new StringBuilder("runFaceFinderIfScrolledDown ").append(f.faceFinderWorkId).toString();
            if (f.faceFinderWorkId != null) {
                // Set at once so the progress row shows without waiting for the first worker
                // status.
                f.isFaceFinderRunning = true;
                // watch the work info of the enqueued face finder run
                LiveData<WorkInfo> status = WorkManager.getInstance(f.requireContext()).getWorkInfoByIdLiveData(f.faceFinderWorkId);
                // The observer is bound to the fragment lifecycle and reacts only to a finished state.
                // Clearing faceFinderWorkId lets a later scroll enqueue the next run, unless isEnd
                // marked the search as finished.
                status.observe(f, workInfo -> {
                    if (workInfo != null && workInfo.getState().isFinished()) {
                        f.faceFinderFinished = FaceFinderService.FaceFinderWorker.isEnd(workInfo);
                        new StringBuilder("FaceFinderIfScrolledDown observe IsEnd=").append(f.faceFinderFinished).append(" -> ").append(f.faceFinderWorkId).toString();
                        f.faceFinderWorkId = null;
                    }
                });
            }

            // Posting moves the progress-row change out of the current scroll callback; the
            // fragment is checked again because it may have died in between.
            f.recyclerView.post(() -> {
                if (UtilsCommon.isDead(f)) return;
                f.faceProgressAdapter.setVisible(f.isFaceFinderRunning);
                f.updateEmptyState();
            });
        }
    }

    /**
     * Smoothly scrolls to the first visible item, or does nothing when the list has no visible
     * items.
     */
    @Override
    public void submit() {
        if (recyclerView != null && layoutManager != null) {
            int curHeadPosition = layoutManager.findFirstVisibleItemPosition();
            if (curHeadPosition != RecyclerView.NO_POSITION) {
                recyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition());
            }
        }
    }

    /**
     * Passes the adapter's own RecyclerView so the controller can update the checked tiles.
     */
    @Override
    public void clearSelection() {
        if (contentAdapter instanceof RecentBaseAdapter && canSelectMore()) {
            RecentBaseAdapter adapter = (RecentBaseAdapter) contentAdapter;
            adapter.multiChoiceController.clearSelection(adapter.recyclerView);
        }
    }

    /**
     * Runs only with a selection; the checked recent items are removed together with the given
     * photo URI.
     */
    @Override
    public void selectPhoto(String photoUri) {
        if (canSelectMore()) {
            RecentBaseAdapter recentAdapter = (RecentBaseAdapter) contentAdapter;
            if (recentAdapter != null) {
                final List<Integer> allChecked = recentAdapter.multiChoiceController.checkedPositions;
                if (allChecked.size() > 0) {
                    removeSelectedRecents(this, recentAdapter, allChecked, photoUri);
                }
            }
        }
    }

    /**
     * Sorts the caller's list in place, then walks it from highest to lowest position, skipping
     * out-of-range or missing items, so uriList is ordered by descending position.
     */
    public static void removeSelectedRecents(final ToolbarFragment f, RecentBaseAdapter recentBaseAdapter, List<Integer> checkedPositions, final String photoUri) {
        int count = checkedPositions.size();
        Collections.sort(checkedPositions);
        final List uriList = new ArrayList<>(count);
        for (ListIterator<Integer> iterator = checkedPositions.listIterator(count); iterator.hasPrevious();) {
            Integer pos = iterator.previous();
            if (pos == null || pos < 0 || pos >= recentBaseAdapter.getItemCount()) continue;
            RecentData data = recentBaseAdapter.getItem(pos);
            if (data == null) continue;
            uriList.add(data.sourceUri);
        }
        // Removal from RecentImageSource runs on a plain background thread; the fragment's
        // liveness is checked again there before its context is used.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isDead(f)) return;
                RecentImageSource.getInstance(f.getContext()).remove(photoUri, uriList);
            }
        }).start();
    }
}
