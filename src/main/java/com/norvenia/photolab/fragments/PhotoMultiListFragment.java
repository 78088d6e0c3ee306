/*
 * Shows the photos chosen for a template as a horizontal, reorderable strip inside a
 * PhotoChooserPagerFragment and reports selection changes to that pager. onViewCreated builds the
 * adapter from restored state or from the arguments, then wires drag-and-drop, multi-choice action
 * mode, the help tutorial popup and the next button. The next button hands the images to the
 * pager's listener, logs one analytics event per editable image and starts a background upload
 * when online. applyRecentItems attaches remote URIs from recent-history records, checks the local
 * cache on a background task, and afterwards empties any slot whose image still has no cached
 * copy. The adapter's items, selectedCount and checked positions are the state that all of these
 * paths read and change.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.DragNDropListener;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.SmoothScrollerManager;
import com.norvenia.photolab.controls.tutorial.PhotoChooserMultiMoveTutorialLayout;
import com.norvenia.photolab.controls.tutorial.ShowPopupRunnable;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.loaders.RecentSummaryLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment for multiple photos selection
 */
public class PhotoMultiListFragment extends ToolbarFragment {

    public static final String LOG_TAG = UtilsCommon.getTag(PhotoMultiListFragment.class);

    /**
     * Saved by Icepick across recreation; set when the arguments carry already-processed models,
     * and it switches analytics between post-processing and ordinary photo-selected events.
     */
    @State
    public boolean mIsPostprocessing;
    /**
     * Analytics context per photo, looked up by the image's local identifier when Next is pressed;
     * a photo with no entry is logged with an empty tag and default values.
     */
    @State
    public HashMap<String, PendingPhotoSelectedEvent> mPendingPhotoSelectedEvents = new HashMap<>();

    public RecyclerView recyclerView;
    public FloatingActionButton nextFab;
    public TemplateModel template;
    public PhotoChooserMultiSelectAdapter adapter;
    public View helpControl;
    public boolean flag;

    public PopupWindow helpPopup;
    /**
     * Time of the last "maximum photos" message, used to throttle it; starting at 0 lets the first
     * message show.
     */
    public long lastMaxToastTime = 0;

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_photo_chooser_multi_list, container, false);
    }

    /**
     * Clearing the dismiss listener before dismissing stops it from calling setHelpControlVisible
     * after the view is gone, and an unfinished recent-items task is cancelled so its result is
     * never applied to a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (helpPopup != null) {
            helpPopup.setOnDismissListener(null);
            helpPopup.dismiss();
            helpPopup = null;
        }
        if(recentLoadTask != null && recentLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            recentLoadTask.cancel(true);
            recentLoadTask = null;
        }
    }

    /**
     * When items are checked, the pager's action mode is restarted with the checked count as its
     * title and the method returns early; otherwise filled slots make the pager hear that the
     * multi-choice selection is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(hasChosenPhotos()) {
            final PhotoChooserPagerFragment pager = getPagerFragment();
            if (pager != null) {
                pager.startActionMode(this);
                pager.setActionModeCount(adapter.multiChoiceController.checkedPositions.size());
                return;
            }
        }

        if(hasSelectedPhotos()) {
            notifyPagerSelectionCleared();
        }
    }

    /**
     * Runs after a drag finishes so that the pager can react to the new order once it reports that
     * it is ready.
     */
    public static void onDragFinished(final PhotoMultiListFragment pageFragment) {
        pageFragment.notifyPagerIfReady();
    }

    /**
     * Saves the adapter's items under CropNRotateModel.TAG, which onViewCreated reads back before
     * it looks at the arguments; the checked positions are written only when at least one item is
     * checked.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(adapter != null) {
            outState.putParcelableArrayList(CropNRotateModel.TAG, adapter.items);
            final MultiChoiceController ctrl = adapter.multiChoiceController;
            int size = ctrl.checkedPositions.size();
            if (size > 0) {
                ArrayList<Integer> checked = new ArrayList<>(size);
                checked.addAll(ctrl.checkedPositions);
                outState.putIntegerArrayList(PhotoChooserMultiSelectAdapter.EXTRA_CHECKED_POSITIONS, checked);
            }
        }
    }

    /**
     * Without arguments nothing is built and adapter stays null, which is why the public methods
     * below check adapter for null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        if (args == null) {
            return;
        }

        RequestManager glide = Glide.with(this);
        template = args.getParcelable(TemplateModel.EXTRA);

        ArrayList<CropNRotateModel> profileImages;
        // Restored items take priority over the arguments, so reordering and removals made before
        // recreation survive it.
        if (savedInstanceState != null) {
            profileImages = savedInstanceState.getParcelableArrayList(CropNRotateModel.TAG);
        } else {
            // The capacity comes from the template's maxPhotos; a non-empty model array in the
            // arguments marks the screen as post-processing.
            profileImages = new ArrayList<>(template.maxPhotos);
            if (args.containsKey(CropNRotateModel.TAG)) {
                CropNRotateModel[] models = Utils.getParcelableArray(args, CropNRotateModel.TAG, CropNRotateModel[].class);
                if(!UtilsCommon.isEmptyArray(models)) {
                    mIsPostprocessing = true;
                    profileImages.addAll(Arrays.asList(models));
                }
            }
        }

        final Context context = getContext();
        // The pager is looked up once and captured by every listener below, so each listener
        // checks it for null instead of looking it up again.
        final PhotoChooserPagerFragment pager = getPagerFragment();
        adapter = new PhotoChooserMultiSelectAdapter(context, glide, template, profileImages, savedInstanceState,
                new MultiChoiceController.OnMultiChoiceListener() {
                    @Override
                    public void onSelectionStarted() {
                        // Each callback first checks that the fragment is still alive, because the
                        // adapter can report changes after the fragment has been torn down.
                        if (!UtilsCommon.isDead(PhotoMultiListFragment.this)) {
                            if (pager != null) {
                                pager.startActionMode(PhotoMultiListFragment.this);
                            }
                        }
                    }

                    @Override
                    public void onSelectionFinished() {
                        if (!UtilsCommon.isDead(PhotoMultiListFragment.this)) {
                            if (pager != null) {
                                pager.finishActionMode(PhotoMultiListFragment.this);
                            }
                        }
                    }

                    @Override
                    public void onLockedItemClick() {
                        if (!UtilsCommon.isDead(PhotoMultiListFragment.this)) {
                            Utils.showToast(context, R.string.post_process_change_result_locked, ToastType.MESSAGE);
                        }
                    }

                    @Override
                    public void onCheckedCountChanged(int count) {
                        if (!UtilsCommon.isDead(PhotoMultiListFragment.this)) {
                            if (pager != null) {
                                // The action mode title is the plain checked count, for example
                                // "3" when three items are checked.
                                ActionMode mode = pager.actionMode;
                                if(mode != null) {
                                    mode.setTitle(Integer.toString(count));
                                }
                            }
                        }
                    }
                },
                new PhotoChooserMultiSelectAdapter.OnListInternalChangeListener() {
                });

        recyclerView = view.findViewById(R.id.multi_select_list);
        // Dragging is driven by the adapter's own touch callback; the listener assigned next turns
        // the callback's events into analytics and pager notifications.
        ItemTouchHelper messageTouchHelper = new ItemTouchHelper(adapter.itemTouchCallback);
        messageTouchHelper.attachToRecyclerView(recyclerView);
        adapter.dragNDropListener = new DragNDropListener() {
            @Override
            public void onItemMoved(int from, int to) {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;
                AnalyticsEvent.logPhotosMoved(context, mIsPostprocessing, template.legacyId, from, to);
                PhotoMultiListFragment.onDragFinished(PhotoMultiListFragment.this);
            }

            @Override
            public boolean onItemMoveStarted(int from, int to) {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return false;

                // Starting a drag drops any multi-choice selection and tells the pager, so the
                // action mode never refers to positions that the move is about to change.
                if(adapter != null && adapter.multiChoiceController.checkedPositions.size() > 0) {
                    //clear selection if a drag started
                    adapter.multiChoiceController.checkedPositions.clear();
                    notifyPagerSelectionCleared();
                }

                return false;
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final Resources resources = context.getResources();
        recyclerView.setLayoutManager(new SmoothScrollerManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setNestedScrollingEnabled(false);
        final int horizontal = resources.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        final int spacing = resources.getDimensionPixelSize(R.dimen.selected_preview_divider);
        // With no divider, the edge inset is applied as padding and clipToPadding is turned off so
        // items can still scroll through the padded edges; otherwise the item decoration supplies
        // both the edge inset and the divider.
        if (spacing == 0) {
            recyclerView.setPadding(
                    horizontal,
                    recyclerView.getPaddingTop(),
                    horizontal,
                    recyclerView.getPaddingBottom()
            );
            recyclerView.setClipToPadding(false);
        } else {
            recyclerView.addItemDecoration(new ListSpacingItemDecoration(spacing, horizontal, 0, horizontal, 0));
        }

        FragmentActivity activity = requireActivity();
        // The help button is wired only in NewPhotoChooserActivity; in any other host helpControl
        // stays null and setHelpControlVisible returns at once.
        if(activity instanceof NewPhotoChooserActivity) {
            final NewPhotoChooserActivity chooserActivity = (NewPhotoChooserActivity) activity;
            helpControl = view.findViewById(R.id.control_help);
            helpControl.setOnClickListener(v -> {
                if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;
                View RLayout = chooserActivity.mCoordinatorLayout;
                final PhotoChooserMultiMoveTutorialLayout tutorialLayout = new PhotoChooserMultiMoveTutorialLayout(chooserActivity, RLayout);
                int height = RLayout.getHeight();

                // The tutorial popup is full width and exactly as tall as the coordinator layout
                // at click time, and it is created focusable.
                final PopupWindow pw = new PopupWindow(tutorialLayout, FrameLayout.LayoutParams.MATCH_PARENT, height, true);
                pw.setBackgroundDrawable(new BitmapDrawable());
                UtilsCommon.checkMainThread();
                ShowPopupRunnable runnable = new ShowPopupRunnable<>(pw, tutorialLayout, RLayout,
                        "photo_chooser_multi_move_tutorial", false);
                // The popup is shown at once when the activity's window is attached; otherwise the
                // runnable is queued for the activity to run later, and removing it before adding
                // stops an equal runnable from being queued twice.
                if (chooserActivity.attachedToWindow) {
                    runnable.run();
                } else {
                    chooserActivity.pendingWindowActions.remove(runnable);
                    chooserActivity.pendingWindowActions.add(runnable);
                }
                tutorialLayout.setOnClickListener(view1 -> PhotoChooserMultiMoveTutorialLayout.hideWithAnimation(tutorialLayout, pw, view1));

                // The help button hides while the popup is open, and the dismiss listener brings
                // it back and clears helpPopup so onDestroyView has nothing left to dismiss.
                helpPopup = pw;
                setHelpControlVisible(false);
                helpPopup.setOnDismissListener(() -> {
                    if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;
                    setHelpControlVisible(true);
                    helpPopup = null;
                });
            });
        }


        nextFab = view.findViewById(R.id.next_fab);
        TooltipCompat.setTooltipText(nextFab, nextFab.getContentDescription());

        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UtilsCommon.isDead(PhotoMultiListFragment.this)) return;
                // The button does nothing until at least one slot holds a photo.
                if (hasSelectedPhotos()) {
                    if (adapter == null || pager == null) return;

                    final ArrayList<CropNRotateModel> images = adapter.getImages();

                    // The list takes part in the shared-element transition as the image stack only
                    // when there are two or more images; with a single image only the button
                    // moves.
                    Pair<View, String>[] pairs = images.size() > 1 ? new Pair[]{
                            new Pair<>(recyclerView, context.getString(R.string.transition_image_stack)),
                            new Pair<>(nextFab, context.getString(R.string.transition_fab))
                    } : new Pair[]{new Pair<>(nextFab, context.getString(R.string.transition_fab))};

                    final PhotoChooserPagerFragment.PhotoChooserListener listener = pager.photoChooserClient;
                    if (listener != null) {
                        listener.onPhotoChosenWithTransition(images, pairs);
                    }

                    ArrayList<ImageUriPair> uriPairs = new ArrayList<>(images.size());
                    for (int i = 0; i < images.size(); i++) {
                        CropNRotateModel image = images.get(i);
                        // Locked, result and fixed images are left out of both the analytics
                        // events and the upload list, so uriPairs can be empty even when images is
                        // not.
                        if(!image.isLockedOrResult() && !image.isFixed()) {
                            uriPairs.add(image.uriPair);
                            final String localId = image.uriPair.getLocalIdentifier(context);
                            final PendingPhotoSelectedEvent event = mPendingPhotoSelectedEvents.get(localId);
                            final String tag = event != null ? event.source : "";
                            // Post-processing logs the image's index in the list, while the
                            // ordinary event records the event's own position and origin details
                            // and marks composition templates separately.
                            if (mIsPostprocessing) {
                                AnalyticsEvent.logPostprocessingPhotoSelected(context, template.legacyId, tag, localId, i);
                            } else {
                                AnalyticsEvent.PhotoSelectedFor selectedFor = (template instanceof CompositionModel)
                                        ? AnalyticsEvent.PhotoSelectedFor.Composition
                                        : AnalyticsEvent.PhotoSelectedFor.Default;
                                AnalyticsEvent.logPhotoSelected(context, template.legacyId, tag,
                                        localId, selectedFor, 0, event != null ? event.position : 0,
                                        event != null ? event.contentType : null,
                                        event != null ? event.origin : null,
                                        event != null ? event.extra : null
                                );
                            }
                        }
                    }

                    // Uploading starts only when a network is available; offline, the images have
                    // still been handed to the listener above.
                    if (UtilsCommon.isOnline(context)) {
                        CacheAndUpload.startUpload(
                                context,
                                pager.getSessionId(),
                                uriPairs,
                                false,
                                AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
                                AnalyticsEvent.ProcessingStage.UploadBg_1);
                    }
                }
            }
        });

        // Scrolling happens only after the adapter and layout manager are set, because
        // scrollToSelection reads both.
        scrollToSelection();

        if(!UtilsCommon.isEmpty(profileImages)) {
            // Posting defers the readiness check until the button's queued work runs, by which
            // time the pager can see the restored or preloaded items.
            nextFab.post(new Runnable() {
                @Override
                public void run() {
                    notifyPagerIfReady();
                }
            });
        }
    }

    /**
     * Any running view animation is cancelled first so show and hide requests cannot overlap, and
     * on hide the control becomes GONE only when the hide animation ends.
     */
    public final void setHelpControlVisible(boolean visible) {
        if(helpControl == null) return;
        helpControl.animate().cancel();
        if(visible) {
            helpControl.setVisibility(View.VISIBLE);
            Animation show = AnimationUtils.loadAnimation(getContext(), R.anim.help_control_show);
            helpControl.startAnimation(show);
        } else {
            Animation hide = AnimationUtils.loadAnimation(getContext(), R.anim.help_control_hide);
            hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (UtilsCommon.isDead(PhotoMultiListFragment.this)) return;
                    helpControl.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            helpControl.startAnimation(hide);
        }
    }

    /**
     * The single task started by applyRecentItems; a new call cancels an unfinished one, so only
     * the newest call's result is applied.
     */
    public AsyncTask<Void, Void, Void> recentLoadTask;

    /**
     * Matches each image's source URI string against the recent items and stores the remote URI on
     * every match. Images still unmatched are then checked against the recent-image cache on a
     * background thread, and any that stay unresolved are removed from the adapter. Images without
     * a source URI and result stubs are never considered.
     */
    public void applyRecentItems(List<RecentSummaryLoader.RecentItem> items) {
        if (UtilsCommon.isDead(this) || adapter == null) return;

        ArrayList<CropNRotateModel> images = adapter.getImages();
        if (UtilsCommon.isEmpty(images)) return;

        if(recentLoadTask != null && recentLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            recentLoadTask.cancel(true);
            recentLoadTask = null;
        }

        final List<Pair<String, CropNRotateModel>> pendingList = new LinkedList<>();
        for (CropNRotateModel image : images) {
            if (!UtilsCommon.isEmptyUri(image.uriPair.source.uri) && !CropNRotateModel.RESULT_STUB_URI.equals(image.uriPair.source.uri)) {
                final String key = image.uriPair.source.uri.toString();
                pendingList.add(new Pair<>(key, image));
            }
        }

        // Matched images leave pendingList through the iterator, and the outer loop stops early
        // once nothing is left to match.
        if (pendingList.size() > 0 && items.size() > 0) {
            for (RecentSummaryLoader.RecentItem item : items) {
                for (Iterator<Pair<String, CropNRotateModel>> iterator = pendingList.iterator(); iterator.hasNext(); ) {
                    Pair<String, CropNRotateModel> pair = iterator.next();
                    if (pair.first.equals(item.sourceUri)) {
                        pair.second.uriPair.remote = new SizedImageUri(
                                Utils.parseUri(item.remoteUri),
                                null
                        );
                        iterator.remove();
                    }
                }
                if (pendingList.size() <= 0) break;
            }


        }

        // The background task runs only for images that no recent item resolved.
        if (pendingList.size() > 0) {
            recentLoadTask = (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The fragment might be dead or the task cancelled before the task starts, so
                    // the work is skipped and onPostExecute makes its own check.
                    if (UtilsCommon.isDead(PhotoMultiListFragment.this) || isCancelled() || UtilsCommon.isEmpty(pendingList))
                        return null;

                    long waitTimeout = 0;
                    final RecentImageSource recentDb = RecentImageSource.getInstance(getContext());

                    for (Iterator<Pair<String, CropNRotateModel>> iterator = pendingList.iterator(); iterator.hasNext(); ) {
                        CropNRotateModel model = iterator.next().second;
                        SizedImageUri sizedUri = recentDb.getCachedUri(model.uriPair.source.uri);
                        // An image counts as resolved when the cache maps it to Uri.EMPTY or to a
                        // file that exists; resolved images leave pendingList and are kept in the
                        // adapter.
                        if(sizedUri != null && (Uri.EMPTY.equals(sizedUri.uri)
                                || (new File(sizedUri.uri.getPath()).isFile()))) {
                            iterator.remove();
                            continue;
                        }

                        final long now = System.currentTimeMillis();
                        long creationTime = -1;
                        Cursor cursor = null;
                        try {
                            // Reads the newest "date" value of the recent record whose _id is the
                            // source URI, so the task can tell how long ago that image was
                            // recorded.
                            cursor = recentDb.dbHelper.getReadableDatabase().query("recent", new String[]{"date"},
                                    "_id=?", new String[]{model.uriPair.source.uri.toString()}, null, null, "date DESC");
                            if (cursor != null && cursor.moveToFirst()) {
                                String dateString = cursor.getString(cursor.getColumnIndex("date"));
                                if (!TextUtils.isEmpty(dateString)) {
                                    Date date = DbHelper.parseDate(dateString);
                                    if (date != null) {
                                        creationTime = date.getTime();
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            UtilsCommon.closeSilently(cursor);
                        }
                        // When no date was found, creationTime stays -1 and diff is larger than
                        // the current time, so no wait is added.
                        final long diff = now - creationTime;

                        // Records younger than five seconds make the task wait out the rest of
                        // that time, and the longest wait wins; a record 2000 ms old asks for 3000
                        // ms.
                        if (diff < 5000) {
                            waitTimeout = Math.max(5000 - diff, waitTimeout);
                        }
                    }

                    // A date in the future gives a negative diff and a wait above 5000 ms, which
                    // this bound skips; for example, diff -1000 gives 6000.
                    if (!UtilsCommon.isEmpty(pendingList) && waitTimeout > 0 && waitTimeout <= 5000) {
                        try {
                            Thread.sleep(waitTimeout);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (UtilsCommon.isDead(PhotoMultiListFragment.this) || isCancelled()) return;

                    // Images still pending have no cached copy, so each slot holding one is
                    // emptied and selectedCount drops once per slot; the while loop clears
                    // repeated occurrences of the same model.
                    if(adapter != null && adapter.selectedCount > 0) {
                        if (pendingList != null && pendingList.size() > 0) {
                            boolean pendingApplied = false;
                            for (Pair<String, CropNRotateModel> pair : pendingList) {
                                int index;
                                while ((index = adapter.items.indexOf(pair.second)) != -1) {
                                    adapter.items.set(index, null);
                                    adapter.selectedCount--;
                                    pendingApplied = true;
                                }
                            }

                            // The list is redrawn only if a slot changed; if nothing remains
                            // selected the pager is told, and the readiness check runs in either
                            // case.
                            if (pendingApplied) {
                                adapter.notifyDataSetChanged();
                                if (adapter.selectedCount <= 0) {
                                    notifyPagerSelectionCleared();
                                }
                                notifyPagerIfReady();
                            }
                        }
                    }
                }
            }).executeOnExecutor(Utils.EXECUTOR, new Void[0]);
        }
    }

    /**
     * Scrolls on every layout except a tablet layout whose list runs vertically; the target is
     * clamped to 0 through maxCount - 1, so a scroll position of 7 with maxCount 4 gives 3, and -1
     * gives 0.
     */
    public final void scrollToSelection() {
        if(!getResources().getBoolean(R.bool.tablet_layouts)
                || ((LinearLayoutManager) recyclerView.getLayoutManager())
                .getOrientation() != LinearLayoutManager.VERTICAL) {
            recyclerView.smoothScrollToPosition(Math.min(adapter.maxCount - 1, Math.max(0, adapter.getScrollPosition())));
        }
    }

    /**
     * Returns null when the fragment is not nested directly inside a PhotoChooserPagerFragment,
     * and every caller checks for that.
     */
    public final PhotoChooserPagerFragment getPagerFragment() {
        return getParentFragment() instanceof PhotoChooserPagerFragment
                ? ((PhotoChooserPagerFragment) getParentFragment())
                : null;
    }

    /**
     * Returns false when there is no adapter yet or every slot is filled, and shows the throttled
     * message only when notify is true.
     */
    public boolean canSelectMore(boolean notify) {
        if(adapter == null || adapter.selectedCount >= adapter.maxCount) {
            if(notify) {
                showMaxPhotosToast();
            }
            return false;
        }
        return true;
    }

    /**
     * At most one message per 2.5 seconds: a call 1000 ms after the last one is ignored. The time
     * is updated only when an activity was present, and that activity must be a ToolbarActivity.
     */
    public final void showMaxPhotosToast() {
        if(System.currentTimeMillis() - lastMaxToastTime > 2500L) {
            final FragmentActivity context = getActivity();
            if (context != null) {
                Utils.showMessage((ToolbarActivity) context, R.string.photo_chooser_maximum_photos_achieved);
                lastMaxToastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Calls onReady only when both fragments are alive and the pager reports that it is ready, so
     * callers can invoke this freely after any change.
     */
    public final void notifyPagerIfReady() {
        if(UtilsCommon.isDead(this)) return;
        final PhotoChooserPagerFragment pagerFragment = getPagerFragment();
        if(pagerFragment == null || UtilsCommon.isDead(pagerFragment)) return;
        if(pagerFragment.isReady()) {
            pagerFragment.onReady();
        }
    }

    /**
     * "Chosen" means items checked in multi-choice mode, while hasSelectedPhotos below counts
     * filled slots; the two differ, and onResume handles each one separately.
     */
    public boolean hasChosenPhotos() {
        return adapter != null && adapter.multiChoiceController.checkedPositions.size() > 0;
    }

    public boolean hasSelectedPhotos() {
        return adapter != null && adapter.selectedCount > 0;
    }

    public final void notifyPagerSelectionCleared() {
        if(UtilsCommon.isDead(this)) return;
        final PhotoChooserPagerFragment pagerFragment = getPagerFragment();
        if (pagerFragment != null) {
            pagerFragment.onSelectionCleared();
        }
    }

    public static class PendingPhotoSelectedEvent implements Parcelable {
        public static final Parcelable.Creator<PendingPhotoSelectedEvent> CREATOR
                = new Parcelable.Creator<PendingPhotoSelectedEvent>() {
            public PendingPhotoSelectedEvent createFromParcel(Parcel in) {
                return new PendingPhotoSelectedEvent(in);
            }

            public PendingPhotoSelectedEvent[] newArray(int size) {
                return new PendingPhotoSelectedEvent[size];
            }
        };
        /**
         * Used as the tag of the photo-selected analytics events.
         */
        public final String source;
        public final String label;
        public final int position;
        public final String contentType;
        public final String origin;
        public final String extra;

        public PendingPhotoSelectedEvent(String source, String label, int position, String contentType, String origin, String extra) {
            this.source = source;
            this.label = label;
            this.position = position;
            this.contentType = contentType;
            this.origin = origin;
            this.extra = extra;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.source);
            dest.writeString(this.label);
            dest.writeInt(this.position);
            dest.writeString(this.contentType);
            dest.writeString(this.origin);
            dest.writeString(this.extra);
        }

        public PendingPhotoSelectedEvent(Parcel in) {
            this.source = in.readString();
            this.label = in.readString();
            this.position = in.readInt();
            this.contentType = in.readString();
            this.origin = in.readString();
            this.extra = in.readString();
        }
    }
}
