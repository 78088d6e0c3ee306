/*
 * Drives the result screen of an image editor. It reads the result image or video and its options
 * from the fragment arguments, then lays out the collage view, an optional video player and an
 * optional crop overlay, and controls the hosting ResultActivity's toolbar menu, title and
 * tutorial. The postprocessing actions that the add button offers come from mHasPostprocessingMap:
 * onViewCreated seeds it from Settings, a PostprocessingCheckerLoader refreshes it, and
 * onLoadFinished rebuilds the add menu from it. onResume does its first-show work once, guarded by
 * the saved mResultScreenShown flag, and schedules the tutorial popups and the text tip with
 * delays. updateResult swaps a new result into the same instance and recreates the video player
 * when the URI changes.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.controls.tutorial.ResultTutorialLayout;
import com.norvenia.photolab.loaders.PostprocessingCheckerLoader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.video.VideoPlayerFactory;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.fragments.AbsEditorFragment;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ResultFragment extends AbsEditorFragment implements LoaderManager.LoaderCallbacks<Set<Postprocessing.Kind>>,
        PlusEditor.OnTextAddRemovedListener {

    public static final String TAG = UtilsCommon.getTag(ResultFragment.class);

    public TemplateModel templateModel;

    /**
     * Assigned in onViewCreated from ResultTutorialLayout.isTutorialShown for ResultActivity
     * hosts, and cleared as soon as tutorialClickListener runs.
     */
    public boolean showTutorial;
    /**
     * True only when onViewCreated saw a task id that differs from lastTaskId, with no saved state
     * and no tutorial support.
     */
    public boolean newTask;

    /**
     * Saved with Icepick, set to 1 on the first resume and handed to each new VideoPlayerManager.
     */
    @State
    public float mVolume;

    public boolean isVideo;

    public String trackingInfo;

    public VideoPlayerManager videoPlayerManager;

    /**
     * Static, so it is shared by every fragment instance in the process. It starts at -1 before
     * any task has been seen. Example: the first view in task 42 sets newTask and stores 42, and
     * later fragments in task 42 get newTask false.
     */
    public static int lastTaskId = -1;
    /**
     * Reset to false in each onViewCreated; it becomes true only when the composition's text
     * models actually add stickers.
     */
    public boolean showTextEditTip;
    public boolean isReady = false;
    /**
     * A non-empty list shows the edit_mask menu item and sets hasMasks for the tutorial and
     * analytics.
     */
    public ArrayList<EditableMask> editableMasks;

    /**
     * Only kinds already present as keys are updated by onLoadFinished; isPostprocessingEnabled
     * reads any absent kind as false.
     */
    @State
    public HashMap<Postprocessing.Kind, Boolean> mHasPostprocessingMap = new HashMap<>();
    public int lastEffectId;

    /**
     * Saved with Icepick, so a restored fragment skips the one-time block in onResume.
     */
    @State
    public boolean mResultScreenShown = false;

    public Uri imageUri;

    public ViewGroup collageContainer;

    public PopupWindow tutorialPopup;

    public EditPanel.EditorToolbar editorToolbar;

    /**
     * Exactly one element enables the long-press crop overlay in onViewCreated.
     */
    public CropNRotateModel[] cropModels;
    public CollageView collageView;

    /**
     * Bottom margin given to the collage container while any sticker exists.
     */
    public int editPanelSmallHeight;
    public View bottomPanel;
    public View shadowView;
    /**
     * True for video or GIF results; canAddEffects and canAddGif both return false while it is
     * set.
     */
    public boolean isAnimatedResult;

    public int faceFound;

    /**
     * Same object as plusEditor.popups, assigned in onViewCreated; it is null before then, so
     * rebuildAddMenu does nothing.
     */
    public Popups popups;

    @Override
    public void onStickersUpdated() {
        updateBottomMargin();
    }

    /**
     * Does nothing before onViewCreated has set collageView; otherwise it drops the URI and
     * cancels any Glide load targeting the view.
     */
    public void clearImage() {
        if (collageView == null)
            return;

        collageView.setImageUri(null);
        Glide.with(this).clear(collageView);
    }

    /**
     * The field wins; the arguments fallback stays in step because updateResult writes both.
     */
    public String getTrackingInfo() {
        if (trackingInfo != null) return trackingInfo;
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("result_tracking_info");
    }

    /**
     * First step of the new-task timeline; showTutorialIfNeeded re-checks the fragment state when
     * the delay ends.
     */
    public void scheduleTutorial() {
        collageView.postDelayed(this::showTutorialIfNeeded, 1000);
    }

    /**
     * Acts only while resumed and not processing, and only for a new task. Timeline for a new
     * task: the popups open at 1 s after resume, then 2 s later the Popups.AutoHide runnable and
     * the tutorial click both run, at about 3 s.
     */
    public void showTutorialIfNeeded() {
        if (UtilsCommon.isDead(this)) return;
        if (isResumed() && !isProcessing()) {
            if (newTask) {
                Popups popups = this.popups;
                if (popups != null) {
                    // Requiring the popups not to be shown already means a repeated call does not
                    // queue a second AutoHide.
                    if (popups.anchorView != null && !popups.isShown()) {
                        popups.show(true);
                        popups.anchorView.postDelayed(new Popups.AutoHide(popups), 2000L);
                    }
                    if (showTutorial) {
                        collageView.postDelayed(() -> tutorialClickListener.onClick(null), 2000);
                    }
                }
            }
        }
    }

    /**
     * Hosts other than ResultActivity are left untouched. Repeated calls from onAttach and
     * onActivityCreated produce the same state, because the menu is cleared first.
     */
    public final void setupToolbar() {
        Activity activity = getActivity();
        if (!(activity instanceof ResultActivity)) return;

        Window window = activity.getWindow();
        if (window != null) {
            // With ADJUST_NOTHING, the soft keyboard neither resizes nor pans this layout.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        ResultActivity rActivity = (ResultActivity) activity;
        rActivity.clearMenu();
        rActivity.setTitleResource(R.string.result_title);
        rActivity.showNavigationButton(R.drawable.ic_back);
        // Both listeners call onToolbarMenuUsed whenever the toolbar menu is used.
        rActivity.menuItemClickListener = menuItemClickListener;
        rActivity.menuCallback = menuCallback;
    }

    /**
     * Example: with 2 stickers the margin becomes editPanelSmallHeight, and with 0 it becomes 0.
     * Layout params are reassigned only when the value changes, and prepareLayoutChange is called
     * just before that.
     */
    public void updateBottomMargin() {
        int bottomMargin = collageView.getStickersCount() > 0 ? editPanelSmallHeight : 0;

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) collageContainer.getLayoutParams();
        if (bottomMargin != lp.bottomMargin) {
            UtilsCommon.prepareLayoutChange(collageView);

            lp.bottomMargin = bottomMargin;
            collageContainer.setLayoutParams(lp);
        }
    }

    /**
     * With no drawable in the collage there is nothing to save or share, so the whole toolbar menu
     * is cleared instead of only its items being hidden.
     */
    public void refreshMenu() {
        if (UtilsCommon.isDead(this))
            return;

        if (collageView != null && collageView.getImageDrawable() == null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ResultActivity) {
                ResultActivity resultActivity = (ResultActivity) activity;
                resultActivity.clearMenu();
            }
        } else {
            updateMenuItemsVisibility(true);
        }
    }

    /**
     * Chooses a menu resource, then maps its visible items onto the popup buttons by index.
     * Example: GIF enabled with canAddGif true and EFFECTS enabled gives result_add_actions; the
     * same without EFFECTS gives the animate-only menu; anything else gives the neuro-only menu.
     */
    public void rebuildAddMenu() {
        if (popups == null) return;

        // When the tutorial is supported, the add popups are emptied and no menu is built.
        if (isTutorialSupported()) {
            popups.clear();
            return;
        }

        int resId;

        boolean gif = isPostprocessingEnabled(Postprocessing.Kind.GIF);

        if (gif && canAddGif()) {
            boolean effects = isPostprocessingEnabled(Postprocessing.Kind.EFFECTS);

            resId = effects
                    ? R.menu.result_add_actions : R.menu.result_add_actions_animate_only;

        } else {
            resId = R.menu.result_add_actions_neuro_only;
        }

        // The PopupMenu with a null anchor serves only as a Menu factory to inflate into.
        MenuInflater inflater = new MenuInflater(popups.context);
        Menu menu = new PopupMenu(popups.context, null).getMenu();
        inflater.inflate(resId, menu);
        popups.menu = menu;

        // items hidden in the menu resource get no button
        ArrayList<Integer> hiddenIds = new ArrayList<>();
        // Ids are collected first, because removing items while indexing the same menu would shift
        // later items and skip some.
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).isVisible()) {
                hiddenIds.add(Integer.valueOf(menu.getItem(i).getItemId()));
            }
        }
        for (Integer id : hiddenIds) {
            popups.menu.removeItem(id);
        }

        // Buttons and labels are paired by index. Example: 2 menu items and 3 buttons fill buttons
        // 0 and 1 and hide button 2 and its label.
        for (int i = 0; i < popups.buttons.length; i++) {
            FloatingActionButton button = popups.buttons[i];
            TextView label = popups.labels[i];
            if (i < menu.size()) {
                MenuItem item = menu.getItem(i);
                button.setImageDrawable(item.getIcon());
                label.setText(item.getTitle());
                button.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Set<Postprocessing.Kind>> loader, Set<Postprocessing.Kind> data) {
        if (UtilsCommon.isDead(this))
            return;

        // Matches the id passed to initLoader in onViewCreated; a null result leaves the map
        // unchanged.
        if (loader.getId() != 1072204570 || data == null)
            return;

        boolean needUpdate = false;
        HashMap<Postprocessing.Kind, Boolean> map = mHasPostprocessingMap;
        for (Postprocessing.Kind kind : map.keySet()) {
            boolean value = data.contains(kind);
            Boolean prevValue = map.put(kind, value);
            // A null previous value counts as a change, so a key mapped to null is always
            // refreshed.
            if (prevValue == null || prevValue != value) {
                needUpdate = true;
            }
        }

        if (needUpdate) {
            rebuildAddMenu();
            super.refreshAddButton();
        }
    }

    /**
     * The analytics event is sent even if the screen then cannot open. Navigation needs a ready
     * result, a template and an activity that isn't busy.
     */
    public void openPostprocessing(Postprocessing.Kind kind) {
        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            AnalyticsEvent.postprocessingOpened(activity,
                    templateModel.getProcessingLegacyId(),
                    kind.name().toLowerCase(Locale.US),
                    getTrackingInfo(),
                    templateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX);

            ResultActivity resultActivity = (ResultActivity) activity;
            Pair[] sharedElements = null;
            if (!UtilsCommon.isDead(resultActivity) && resultActivity.isResultReady()
                    && resultActivity.mTemplate != null && !resultActivity.isBusy()) {
                resultActivity.prepareForLeave();
                Intent intent = PostprocessingActivity.createIntent(resultActivity, resultActivity.mResultEvent,
                        resultActivity.mTemplate, resultActivity.getResultData(), kind, resultActivity.mAdType, true);
                resultActivity.addExtras(intent);
                // shared element transition of the collage into the postprocessing screen
                View collage = resultActivity.findViewById(R.id.collageView);
                if (collage != null) {
                    View add = resultActivity.findViewById(R.id.add);
                    if (add != null) {
                        // The add button is made invisible so that only the collage takes part in
                        // the transition.
                        add.setAlpha(0.0F);
                    }
                    sharedElements = new Pair[]{new Pair<>(collage, "collage")};
                }
                // The request code identifies the result delivered back to ResultActivity.
                // sharedElements stays null when no collage view is found.
                ActivityCompat.startActivityForResult(resultActivity, intent, 51967,
                        Utils.createTransitionOptions(resultActivity, sharedElements).toBundle());
            }
        }
    }

    /**
     * A request to show is downgraded to hide when there is no collage view or a sticker has
     * focus. An empty menu is inflated from R.menu.result only when items are to be shown, since
     * there is nothing to hide.
     */
    public void updateMenuItemsVisibility(boolean visible) {
        if (UtilsCommon.isDead(this)) return;

        Activity activity = getActivity();
        if (!(activity instanceof ResultActivity)) {
            return;
        }

        boolean boolVisible = visible;
        if (visible) {
            StickersImageView v = collageView;
            if (v == null || v.getFocusedSticker() != null) {
                boolVisible = false;
            }
        }

        ResultActivity resultActivity = (ResultActivity) activity;
        Menu menu = resultActivity.getMenu();
        if (menu == null || menu.size() <= 0) {
            if (!boolVisible) return;
            resultActivity.inflateToolbarMenu(R.menu.result);
            menu = resultActivity.getMenu();
        }

        if (menu != null && menu.size() > 0) {
            MenuItem item = menu.findItem(R.id.download);
            if (item != null) {
                item.setVisible(boolVisible);
            }

            MenuItem shareItem = menu.findItem(R.id.menu_share);
            if (shareItem != null) {
                shareItem.setVisible(boolVisible);
            }

            item = menu.findItem(R.id.more);
            if (item != null) {
                item.setVisible(boolVisible);
            }

            item = menu.findItem(R.id.edit_mask);
            if (item != null) {
                // edit_mask also needs at least one editable mask; edit_combo also needs Settings
                // to allow the constructor for this template type.
                item.setVisible(boolVisible && !UtilsCommon.isEmpty(editableMasks));
            }

            item = menu.findItem(R.id.edit_combo);
            if (item != null) {
                item.setVisible(boolVisible && Settings.isShowConstructorOnResult(activity, templateModel instanceof CompositionModel));
            }
        }
    }

    @Override
    public int getFabIconRes() {
        return !super.isProcessing() && canAddPostprocessing() ? R.drawable.stckr_ic_magic_wand : super.getFabIconRes();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        templateModel = arguments.getParcelable(TemplateModel.EXTRA);
        trackingInfo = arguments.getString("result_tracking_info");
        faceFound = arguments.getInt("result_face_found");
        imageUri = arguments.getParcelable("EXTRA_IMAGE_URI");
        String path = ShareHelper.getPath(imageUri);
        isVideo = ShareHelper.isVideo(path);
        isAnimatedResult = isVideo || ShareHelper.isGif(path);

        cropModels = Utils.getParcelableArray(arguments, CropNRotateModel.TAG, CropNRotateModel[].class);
        editableMasks = arguments.getParcelableArrayList(EditableMask.EXTRA);
        lastEffectId = arguments.getInt("last_effect_id", -1);

        // Registers this fragment for text add and remove callbacks from the sticker editor.
        plusEditor.onTextAddRemovedListener = this;
        return inflater.inflate(com.norvenia.stickers.R.layout.stckr_fragment_abs_editor, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mResultScreenShown) {
            if (!UtilsCommon.isDead(this)) {
                Activity activity = getActivity();

                if (activity instanceof ResultActivity) {
                    AnalyticsEvent.resultScreenShown(getContext(), templateModel, !UtilsCommon.isEmpty(editableMasks));
                }

                if (newTask) {
                    scheduleTutorial();
                } else if (showTutorial) {
                    collageView.postDelayed(() -> tutorialClickListener.onClick(null), 1000);
                }

                if (showTextEditTip && !showTutorial) {
                    // Uses 4 s for a new task, so it lands after the roughly 3 s tutorial
                    // timeline, and 1 s otherwise. The tip is skipped whenever the tutorial is
                    // pending.
                    collageView.postDelayed(new ResultFragment$10(this), newTask ? 4000L : 1000L);
                }

                mVolume = 1f;
                if (videoPlayerManager != null) {
                    videoPlayerManager.setVolume(mVolume);
                }
            }

            mResultScreenShown = true;
        }
        GlideUtils.clear(collageView);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaseActivity activity = (BaseActivity) getActivity();
        showTextEditTip = false;

        // Seeded only on a fresh start; after a restore, the map saved with Icepick is kept.
        if (savedInstanceState == null) {
            resetPostprocessingMap(mHasPostprocessingMap);
            for (Postprocessing.Kind kind : mHasPostprocessingMap.keySet()) {
                mHasPostprocessingMap.put(kind, !UtilsCommon.isEmpty(Settings.getPostprocessingTabs(activity, kind, lastEffectId, faceFound, false)));
            }
        }

        collageContainer = view.findViewById(R.id.collageViewContainer);
        editPanelSmallHeight = getResources().getDimensionPixelOffset(R.dimen.stckr_edit_panel_small_height);
        shadowView = view.findViewById(R.id.shadow);
        bottomPanel = view.findViewById(R.id.bottom_panel);
        if (isVideo) {
            // Inserted at index 0, so it is drawn first and sits beneath the other children of the
            // container.
            View content = getLayoutInflater().inflate(R.layout.hidden_video_preview, collageContainer, false);
            collageContainer.addView(content, 0);
        }

        // Alias of the superclass's mCollageView; later code and the listeners rely on it being
        // set here.
        collageView = mCollageView;

        if (isVideo) {
            PlayerView videoView = collageContainer.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            // Each background-draw change reported by the player is applied to the collage view.
            videoPlayerManager = new VideoPlayerManager(getLifecycle(), activity, videoView, imageUri, mVolume,
                    new VideoPlayerFactory.SimplePlayerEventsListener() {
                        @Override
                        public void onDrawBackgroundChanged(boolean drawBackground) {
                            if (UtilsCommon.isDead(ResultFragment.this))
                                return;

                            collageView.setDrawBackground(drawBackground);
                        }
                    });
        }

        // popups must be assigned before rebuildAddMenu, or the rebuild returns early.
        popups = plusEditor.popups;
        rebuildAddMenu();

        newTask = false;
        if ((activity instanceof ResultActivity) || (activity instanceof ConstructorActivity)) {
            if (isVideo) {
                Utils.checkVideoSupport();
            }
            collageView.setSupportZoom(!isVideo);

            // Task detection runs only without saved state, so a restored fragment never marks a
            // new task.
            if (!isTutorialSupported() && savedInstanceState == null) {
                int taskId = activity.getTaskId();
                if (taskId != lastTaskId) {
                    newTask = true;
                    lastTaskId = taskId;
                }
            }
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        } else {
            // Other hosts get a read-only view: no editing, no zoom, no shadow, plus control or
            // bottom panel. updateResult turns these back on.
            collageView.setEditable(false);
            collageView.setSupportZoom(false);
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
            PlusControl plusControl = plusEditor.plusControl;
            if (plusControl != null) {
                plusControl.setVisibility(View.GONE);
            }
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
        // Text models are added only when there is neither saved state nor a collage bundle in the
        // arguments.
        if (savedInstanceState == null && getArguments().getBundle("EXTRA_COLLAGE") == null) {
            if (templateModel instanceof CompositionModel) {
                if (((CompositionModel) templateModel).hasTextModels()) {
                    collageView.addTextModels(((CompositionModel) templateModel).textModels);
                    AnalyticsEvent.comboWithTextShown(activity, templateModel.getAnalyticId(), ((CompositionModel) templateModel).templateModels.size());
                    // The tip is armed only if the text models actually produced stickers.
                    if (collageView.getStickersCount() > 0) {
                        if (isVideo) {
                            Utils.checkVideoSupport();
                        }
                        showTextEditTip = true;
                    }
                }
            }
        }

        if ((activity instanceof ResultActivity)) {
            showTutorial = ResultTutorialLayout.isTutorialShown(activity, templateModel instanceof CompositionModel, !UtilsCommon.isEmpty(editableMasks));
            ((ResultActivity) activity).setTitleClickListener(tutorialClickListener);
            ((ResultActivity) activity).setHelpIconVisible(true);
        }

        if (!UtilsCommon.isEmpty(cropModels) && cropModels.length == 1) {
            ImageView overlay = view.findViewById(R.id.image_collage_overlay);

            CropNRotateModel cropNRotateModel = cropModels[0];
            // Loads the cached crop URI when present, otherwise the source URI, with the crop
            // applied and downscaling only.
            Uri model = UtilsCommon.isEmpty(cropNRotateModel.uriPair.cache) ?
                    cropNRotateModel.uriPair.source.uri : cropNRotateModel.uriPair.cache;

            RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
            GlideUtils.checkUri(model);
            GlideUtils.setupRequest(activity, builder.load(model))
                    .transform(
                            new Crop(cropNRotateModel.cropNRotate, false),
                            new com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale())
                    .into(overlay);

            // Long press fades the overlay in over the collage only while no sticker has focus,
            // returning true to consume the press.
            collageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!UtilsCommon.isDead(v) && collageView.getFocusedSticker() == null) {
                        overlay.setAlpha(0f);
                        overlay.setVisibility(View.VISIBLE);
                        collageView.attachOverlay(overlay);
                        animateOverlay(ResultFragment.this, overlay, 1f);
                        return true;
                    }
                    return false;
                }
            });

            // Returns false so that touches still reach the collage view's own handling, including
            // long-click detection; release or cancel fades the overlay out.
            collageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (UtilsCommon.isDead(v)) {
                        return false;
                    }
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            animateOverlay(ResultFragment.this, overlay, 0f);
                            break;
                    }

                    return false;
                }
            });
        }

        // Deferred to the view's message queue, so the margin is computed after the text stickers
        // above are in place.
        collageView.post(new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isDead(ResultFragment.this))
                    return;

                updateBottomMargin();
            }
        });
        // The loader result arrives in onLoadFinished and may rebuild the add menu.
        getLoaderManager().initLoader(1072204570, null, this);
    }

    @Override
    public boolean isResultScreen() {
        return true;
    }

    @Override
    public EditPanel.EditorToolbar getEditorToolbar() {
        if (editorToolbar == null) {
            editorToolbar = new EditPanel.EditorToolbar() {
                public View.OnClickListener captionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(ResultFragment.this)) return;
                        AnalyticsEvent.closeButtonTapped(getContext(), true, "EditPanel");
                        ResultFragment.this.closeEditPanel();
                    }
                };

                @Override
                public void onPanelShown(@NonNull EditPanel editPanel, @StringRes int labelResId) {
                    if (UtilsCommon.isDead(ResultFragment.this)) return;
                    Activity activity = getActivity();
                    if (!(activity instanceof ResultActivity)) return;
                    if (tutorialPopup == null) {
                        ResultActivity resultActivity = (ResultActivity) activity;
                        resultActivity.setToolbarTitle(resultActivity.getString(labelResId), 0);
                        resultActivity.setNavigationButton(R.drawable.stckr_ic_close, captionListener);
                        resultActivity.setTitleClickListener(null);
                        resultActivity.setHelpIconVisible(false);
                    }
                    updateMenuItemsVisibility(false);
                }

                @Override
                public void onPanelChanged(@NonNull EditPanel editPanel, @StringRes int labelResId) {

                }

                @Override
                public void onPanelHidden(@NonNull EditPanel editPanel) {
                    if (UtilsCommon.isDead(ResultFragment.this)) return;
                    Activity activity = getActivity();
                    if (!(activity instanceof ResultActivity)) return;

                    ResultActivity resultActivity = (ResultActivity) activity;
                    resultActivity.showNavigationButton(R.drawable.ic_back);
                    resultActivity.setTitleResource(R.string.result_title);
                    updateMenuItemsVisibility(true);
                    resultActivity.setTitleClickListener(tutorialClickListener);
                    resultActivity.setHelpIconVisible(true);
                }
            };
        }
        return editorToolbar;
    }

    @Override
    public boolean canAddEffects() {
        return !isAnimatedResult
                && (isPostprocessingEnabled(Postprocessing.Kind.CONSTRUCTOR_EFFECTS)
                || isPostprocessingEnabled(Postprocessing.Kind.CONSTRUCTOR_ALL)
                || isPostprocessingEnabled(Postprocessing.Kind.EFFECTS)
        );
    }

    @Override
    public boolean canAddGif() {
        return !isAnimatedResult
                && (isPostprocessingEnabled(Postprocessing.Kind.CONSTRUCTOR_ALL)
                || isPostprocessingEnabled(Postprocessing.Kind.GIF)
        );
    }

    @Override
    public void onMenuAction(int id) {
        if (UtilsCommon.isDead(this))
            return;

        if (id != R.id.add_neuro && id != R.id.add_gif) {
            super.onMenuAction(id);
            return;
        }

        openPostprocessing(id == R.id.add_gif ? Postprocessing.Kind.GIF : Postprocessing.Kind.EFFECTS);
    }

    /**
     * The keys written here must match those read in onCreateView and onViewCreated. The video
     * check runs only when a collage bundle is given.
     */
    public static Bundle createArguments(double sessionId,
                                         TemplateModel templateModel,
                                         Uri imageUri,
                                         String trackingInfo,
                                         Bundle collageBundle,
                                         int faceFound,
                                         AdType adType,
                                         CropNRotateModel[] cropModel,
                                         ArrayList<EditableMask> editableMasks,
                                         int lastEffectId,
                                         boolean hasNonV4Effects) {
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.EXTRA, templateModel);
        args.putParcelable("EXTRA_IMAGE_URI", imageUri);
        args.putString("result_tracking_info", trackingInfo);
        args.putInt("result_face_found", faceFound);
        args.putParcelable(AdType.EXTRA, adType);
        args.putParcelableArray(CropNRotateModel.TAG, cropModel);
        args.putParcelable("EXTRA_COLLAGE", collageBundle);
        args.putParcelableArrayList(EditableMask.EXTRA, editableMasks);
        args.putInt("last_effect_id", lastEffectId);
        args.putBoolean("has_result_non_v4_effects", hasNonV4Effects);

        boolean isVideo = collageBundle != null && ShareHelper.isVideo(ShareHelper.getPath(imageUri));
        if (isVideo) {
            Utils.checkVideoSupport();
        }

        return args;
    }

    /**
     * Replaces the shown result on this instance. The image is set and the arguments are updated
     * even when the fragment is dead or has no view yet; the view work after the check is skipped
     * in that case.
     */
    public void updateResult(@NonNull Uri imageUri, @Nullable Bundle collageBundle, String trackingInfo, ArrayList<EditableMask> editableMasks) {
        this.trackingInfo = trackingInfo;
        this.editableMasks = editableMasks;

        super.setImage(imageUri, collageBundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putString("result_tracking_info", trackingInfo);
        }
        if (UtilsCommon.isDead(this) || collageView == null)
            return;

        // Compared before the field is overwritten, so imageUriChanged reflects the old and new
        // URIs.
        boolean imageUriChanged = !UtilsCommon.isEqual(imageUri, this.imageUri);
        boolean wasVideo = isVideo;
        this.imageUri = imageUri;
        String path = ShareHelper.getPath(imageUri);
        isVideo = ShareHelper.isVideo(path);
        isAnimatedResult = isVideo || ShareHelper.isGif(path);
        // The old player is released only on a URI change; a new one is built below only if the
        // new result is a video.
        if (videoPlayerManager != null && imageUriChanged) {
            videoPlayerManager.release();
            videoPlayerManager = null;
        }
        // Adds the video preview when switching into video and removes it when switching out,
        // matching what onViewCreated inflated.
        if (isVideo && !wasVideo) {
            View content = getLayoutInflater().inflate(R.layout.hidden_video_preview, collageContainer, false);
            collageContainer.addView(content, 0);
        } else if (wasVideo && !isVideo) {
            PlayerView videoView = collageContainer.findViewById(R.id.videoView);
            collageContainer.removeView(videoView);
        }

        Activity activity = getActivity();
        if (isVideo && imageUriChanged) {
            PlayerView videoView = collageContainer.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoPlayerManager = new VideoPlayerManager(getLifecycle(), activity, videoView, this.imageUri, mVolume,
                    new VideoPlayerFactory.SimplePlayerEventsListener() {
                        @Override
                        public void onDrawBackgroundChanged(boolean drawBackground) {
                            if (UtilsCommon.isDead(ResultFragment.this))
                                return;

                            collageView.setDrawBackground(drawBackground);
                        }
                    });
        }
        rebuildAddMenu();

        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        if (isVideo) {
            Utils.checkVideoSupport();
        }
        collageView.setSupportZoom(!isVideo);
        // Re-enables editing and the panels that onViewCreated hides for hosts other than
        // ResultActivity.
        collageView.setEditable(true);
        if (shadowView != null) {
            shadowView.setVisibility(View.VISIBLE);
        }
        PlusControl plusControl = plusEditor.plusControl;
        if (plusControl != null) {
            plusControl.setMainPlusImage();
            plusControl.setVisibility(View.VISIBLE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the tutorial popup when none is open and the host is a ResultActivity; it also serves
     * as the title click listener. showTutorial is cleared on every live call, even if no popup is
     * created.
     */
    public View.OnClickListener tutorialClickListener = v -> {
        if (UtilsCommon.isDead(this))
            return;

        showTutorial = false;

        if (tutorialPopup == null && getActivity() instanceof ResultActivity) {
            ResultActivity activity = ((ResultActivity) getActivity());
            View anchorView = activity.findViewById(R.id.base_content_parent);
            boolean hasMasks = !UtilsCommon.isEmpty(editableMasks);
            boolean showGag = !isTutorialSupported();
            boolean isCompositionModel = templateModel instanceof CompositionModel;
            ResultTutorialLayout resultTutorialLayout = new ResultTutorialLayout(activity,
                    hasMasks, showTextEditTip, showGag, isCompositionModel, plusEditor.plusControl, anchorView);

            int height;
            // The height is read at click time, so an anchor that has not been laid out yet yields
            // 0.
            height = anchorView.getHeight();

            PopupWindow popupWindow = new PopupWindow(resultTutorialLayout,
                    ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(R.style.help_left_animation);

            ResultTutorialLayout.ShowAction action = new ResultTutorialLayout.ShowAction(
                    popupWindow,
                    resultTutorialLayout,
                    anchorView,
                    "result_tutorial",
                    true,
                    activity,
                    isCompositionModel,
                    resultTutorialLayout,
                    hasMasks);
            // When the activity window is not attached yet, the action is queued; any equal entry
            // is removed first, so the queue does not gain a duplicate.
            if (activity.attachedToWindow) {
                action.run();
            } else {
                activity.pendingWindowActions.remove(action);
                activity.pendingWindowActions.add(action);
            }

            tutorialPopup = popupWindow;
            activity.setHelpIconVisible(false);

            // The title is captured before a composition tutorial blanks it, so the dismiss
            // listener can restore it.
            CharSequence title = activity.titleView != null ? activity.titleView.getText() : activity.getTitle();

            if (isCompositionModel) {
                activity.setToolbarTitle("", 0);
                if (activity.navigationButton != null && activity.navigationButton.getVisibility() != View.GONE) {
                    activity.navigationButton.setVisibility(View.GONE);
                }
            }

            // Dismissal restores the help icon, and for compositions the title and back button,
            // then nulls tutorialPopup so a later click can open the tutorial again.
            tutorialPopup.setOnDismissListener(() -> {
                if (UtilsCommon.isDead(this))
                    return;

                activity.setHelpIconVisible(true);
                if (isCompositionModel) {
                    activity.setToolbarTitle(title, 0);
                    if (activity.navigationButton != null
                            && activity.navigationButton.getVisibility() != View.VISIBLE) {
                        activity.navigationButton.setVisibility(View.VISIBLE);
                    }
                }
                tutorialPopup = null;
            });
        }
    };

    /**
     * Keys cached images by trackingInfo, so a new result with new tracking info misses the old
     * cache entry; without tracking info the key is null.
     */
    public class ExtendedAsyncImageLoader extends AsyncImageLoader {
        public ExtendedAsyncImageLoader(RequestManager parentContext) {
            super(parentContext);
        }

        @Override
        public Key getCacheKey(Uri uri) {
            return trackingInfo == null ? null : new ObjectKey(trackingInfo);
        }
    }

    @Override
    public IAsyncImageLoader createImageLoader(RequestManager requestManager) {
        return new ExtendedAsyncImageLoader(requestManager);
    }

    /**
     * Returning false keeps the default submenu handling; the callback only reports toolbar menu
     * use.
     */
    public final MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {
        @Override
        public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        }

        @Override
        public boolean onOpenSubMenu(MenuBuilder subMenu) {
            onToolbarMenuUsed();
            return false;
        }
    };

    /**
     * Returns false so the click is not consumed here after onToolbarMenuUsed is notified.
     */
    public final Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onToolbarMenuUsed();
            return false;
        }
    };

    /**
     * Defines which kinds onLoadFinished tracks: EFFECTS and GIF, both starting as false.
     */
    public void resetPostprocessingMap(HashMap<Postprocessing.Kind, Boolean> map) {
        map.put(Postprocessing.Kind.EFFECTS, false);
        map.put(Postprocessing.Kind.GIF, false);
    }

    /**
     * Returns true if the given kind is marked as available in the postprocessing map.
     */
    public final boolean isPostprocessingEnabled(Postprocessing.Kind kind) {
        Boolean hasPostprocessing = mHasPostprocessingMap.get(kind);
        return hasPostprocessing != null && hasPostprocessing;
    }

    @Override
    public Loader<Set<Postprocessing.Kind>> onCreateLoader(int id, Bundle args) {
        return new PostprocessingCheckerLoader(getContext(), lastEffectId, faceFound, false);
    }

    @Override
    public void onLoaderReset(Loader<Set<Postprocessing.Kind>> loader) {

    }

    /**
     * Fades over 400 ms. Only a fade to 0 hides the view when it ends. A fade-in passes a null
     * listener, which replaces a pending fade-out listener so that listener cannot hide the
     * overlay mid-show.
     */
    public static void animateOverlay(ResultFragment fragment, View overlay, float dstAlpha) {
        overlay.animate()
                .alpha(dstAlpha)
                .setDuration(400)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(dstAlpha == 0f ? new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (UtilsCommon.isDead(fragment)) {
                            return;
                        }

                        overlay.setVisibility(View.GONE);
                    }
                } : null)
                .start();
    }
}
