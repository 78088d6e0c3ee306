/*
 * Runs a multi-step photo editing screen over a list of ConstructorModel variants, one of which is
 * active. Choosing a photo leads to cropping (request 7684) and then to a postprocessing screen
 * (8345), whose chosen effect is inserted or edited as a step in every variant. Step processing is
 * started through OpeProcessor, and its results and errors come back as sticky EventBus events
 * that are accepted only when their sessionId equals mSessionId. Mask editing (1956), sharing
 * (7867) and step photo replacement (8462) also return through onActivityResult. Most model
 * changes end in refreshContentFragments, which rebuilds the fragments from the active variant,
 * and the @State fields carry this flow across activity recreation.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.controls.tutorial.ConstructorStartTutorialLayout;
import com.norvenia.photolab.controls.tutorial.ShowPopupRunnable;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.WebComboBuilderShareErrorEvent;
import com.norvenia.photolab.events.WebComboBuilderShareEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.ConstructorResultFragment;
import com.norvenia.photolab.fragments.ConstructorVariantsFragment;
import com.norvenia.photolab.fragments.LeaveDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.services.WebComboBuilderShareService;
import com.norvenia.photolab.stubs.AdPreloadManagerStub;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebComboBuilderUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import icepick.State;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConstructorActivity extends ToolbarActivity implements EditTextDialogFragment.ToolbarCreator, PhotoChooserPagerFragment.PhotoChooserListener {

    public static final String TAG = UtilsCommon.getTag(ConstructorActivity.class);

    /**
     * Stamped on processing and share requests; every event handler here drops events whose
     * sessionId differs, so assigning a new id (setActiveVariant, shareResult) makes late events
     * from earlier requests be ignored and left sticky.
     */
    @State
    public double mSessionId = BaseEvent.DEFAULT_SESSION_ID;

    /**
     * Starts with exactly one element when there is no saved state; the removal paths shown (back
     * press, cancelled postprocessing, onResume cleanup) never remove the last or the active
     * element, so the list stays non-empty.
     */
    @State
    public ArrayList<ConstructorModel> mVariants;
    /**
     * Index into mVariants; getActiveVariant clamps it into range on every call, and
     * removeActiveVariant sets it to -1 briefly so setActiveVariant accepts the new index.
     */
    @State
    public int mActiveVariantIndex;

    /**
     * Set on a successful return from request 8345 and cleared by addPostprocessingResult; if it
     * is still set when state is restored, onCreate applies it then.
     */
    @State
    public ResultInfo mReturnResultInfo;
    @State
    public Postprocessing.Kind mReturnPostprocessingKind;

    /**
     * Last result returned by the mask editor (1956); onCreate re-applies its masks after
     * recreation when no postprocessing result is pending.
     */
    @State
    public ProcessingResultEvent mEditMaskResultEvent;

    /**
     * Effect legacy id of the most recently applied postprocessing, written by
     * addPostprocessingResult.
     */
    @State
    public String mLastPostprocessingTemplateLegacyId = null;
    /**
     * mActiveIndex is the step that new postprocessing results are placed relative to (edited in
     * place, or inserted after); onPhotoChosen resets it to -1 so the first effect lands at step
     * 0. mTargetIndex is a one-shot step to show on the next refresh; refreshContentFragments
     * reads it and resets it to -1. mEditStepPhotosIndex is the step whose photos request 8462
     * replaces, -1 when none.
     */
    @State
    public int mActiveIndex, mTargetIndex,
            mEditStepPhotosIndex = -1;
    /**
     * mIsEdit chooses between editing and inserting in addPostprocessingResult;
     * mStartPostprocessingForResult blocks a second postprocessing launch until request 8345
     * returns.
     */
    @State
    public boolean mIsEdit, mStartPostprocessingForResult;
    /**
     * Makes the compare-variants tip toast appear at most once for this screen, including across
     * recreation.
     */
    @State
    public boolean mVariantTutorialShowed;

    /**
     * Extras are an empty Bundle, so there is no template or deeplink data and onCreate starts
     * with a single blank ConstructorModel(0).
     */
    public static Intent createIntent(@NonNull Context context) {
        Intent intent = createPortraitIntent(context);
        intent.putExtras(new Bundle());
        return intent;
    }

    /**
     * Returns the portrait subclass when Utils.isPortraitOnly() is true; createIntent and
     * createDeeplinkIntent both build on this.
     */
    public static Intent createPortraitIntent(@NonNull Context context) {
        return new Intent(context, Utils.isPortraitOnly() ? ConstructorActivityPortrait.class : ConstructorActivity.class);
    }

    @NonNull
    @Override
    public androidx.appcompat.widget.Toolbar getCustomToolbar() {
        return actionToolbar;
    }

    /**
     * Assigned in onCreate, where it gets a touch listener that consumes every touch.
     */
    public Toolbar actionToolbar;

    @Override
    public int getBaseContentLayout() {
        return R.layout.constructor;
    }

    @Override
    public int getContentLayout() {
        return R.layout.constructor_content_container;
    }

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.stckr_ic_close);
    }

    /**
     * Selects the variant before the removed one, or index 0. Setting the index to -1 first is
     * what lets setActiveVariant proceed when the new index equals the old one: removing variant 0
     * of [A, B] gives newActiveIndex 0, which setActiveVariant would otherwise reject as
     * unchanged.
     */
    public void removeActiveVariant() {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        mVariants.remove(mActiveVariantIndex);
        int newActiveIndex = Math.max(0, mActiveVariantIndex - 1);
        mActiveVariantIndex = -1;
        setActiveVariant(newActiveIndex);
    }

    /**
     * Clamps the stored index into [0, size - 1] and writes it back, e.g. 5 with three variants
     * becomes 2, and -1 becomes 0. With an empty list the clamp yields 0 and get(0) throws, so
     * callers rely on mVariants never being empty.
     */
    public ConstructorModel getActiveVariant() {
        mActiveVariantIndex = Math.max(0, Math.min(mActiveVariantIndex, mVariants.size() - 1));
        return mVariants.get(mActiveVariantIndex);
    }

    @Nullable
    public ConstructorResultFragment getResultFragment() {
        // Null while the photo chooser or nothing occupies content_frame.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        return fragment instanceof ConstructorResultFragment ? (ConstructorResultFragment) fragment : null;
    }

    @Nullable
    public WebComboBuilderUtils.Data getDeeplinkData() {
        // Payload stored under "deeplink_data" by createDeeplinkIntent; null for createIntent
        // launches.
        Intent intent = getIntent();
        return intent == null? null : intent.getParcelableExtra("deeplink_data");
    }

    public boolean hasDeeplinkData() {
        return getDeeplinkData() != null;
    }

    /**
     * Flushes the result fragment's pending edits and closes its text editor so the model is
     * current before share, mask edit, variant switch or the tutorial reads it.
     */
    public final void commitResultFragment() {
        ConstructorResultFragment fragment = getResultFragment();
        if (fragment != null) {
            fragment.commitPendingChanges();
            fragment.closeTextEditor();
        }
    }

    /**
     * Rebuilds the screen from the active variant. It first makes sure the variants strip exists
     * and shows it only when an original photo is set. It then takes one of three paths: no
     * original shows the photo chooser; an original with no steps opens postprocessing directly on
     * the cropped original; otherwise the result fragment is updated or created at the pending
     * mTargetIndex.
     */
    public final void refreshContentFragments() {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }
        ConstructorModel active = getActiveVariant();

        FragmentManager fm = getSupportFragmentManager();

        boolean emptyOriginal = active.isOriginalEmpty();

        Fragment fragment = fm.findFragmentById(R.id.variants_fragment_container);
        // The first refresh adds the strip fragment; later refreshes push the current list and
        // active index into the existing one.
        if (fragment instanceof ConstructorVariantsFragment) {
            ConstructorVariantsFragment variantsFragment = (ConstructorVariantsFragment) fragment;
            variantsFragment.setVariants(mVariants, mActiveVariantIndex);
        } else {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.variants_fragment_container, new ConstructorVariantsFragment(),
                    ConstructorVariantsFragment.TAG);
            // Allowing state loss lets this run from posted runnables, activity results and sticky
            // events that may arrive after state was saved; the next refresh looks the fragment up
            // again by container id.
            transaction.commitAllowingStateLoss();
        }

        final View variantContainer = findViewById(R.id.variants_fragment_container);
        variantContainer.setVisibility(emptyOriginal ? View.GONE : View.VISIBLE);
        // The help icon stays hidden while a step of the active variant is processing.
        setHelpIconVisible(!emptyOriginal && !active.isCurrentlyProcessing());

        if (emptyOriginal) {
            clearMenu();
            fragment = fm.findFragmentById(R.id.content_frame);
            if (!(fragment instanceof ConstructorPhotoChooserFragment)) {
                FragmentTransaction transaction = fm.beginTransaction();

                if (fragment != null) {
                    transaction.remove(fragment);
                }

                // The chooser is also looked up by tag, so one the fragment manager already holds
                // is not added a second time.
                fragment = fm.findFragmentByTag(ConstructorPhotoChooserFragment.TAG);
                if (fragment == null) {
                    fragment = ConstructorPhotoChooserFragment.newInstance(mSessionId,
                            new ConstructorModel(-1, active.getFirstStepIWS()));
                    transaction.add(R.id.content_frame, fragment, ConstructorPhotoChooserFragment.TAG);
                    transaction.commitAllowingStateLoss();
                }
            }
        } else if (active.isStepsEmpty()) {
            // With an original but no steps, the first effect is picked straight from the cropped
            // original; mIsEdit false makes addPostprocessingResult insert it as a new step.
            ProcessingResultEvent resultEvent = buildResultEvent(active);
            mIsEdit = false;
            startPostprocessing(resultEvent, new Pair[]{null});
        } else {
            // The start tutorial is shown until ConstructorStartTutorialLayout records it as seen;
            // its follow-up result tutorial is requested unless a deeplink asks for effects only.
            if (!ConstructorStartTutorialLayout.wasShown(this)) {
                showStartTutorial(!hasDeeplinkData() || ! getDeeplinkData().effectsOnly);
            } else if (!mVariantTutorialShowed && mVariants.size() > 1 && getActiveVariant().hasAnyResult()) {
                mVariantTutorialShowed = true;
                ToastCompat toast = ToastUtils.makeToast(getApplicationContext(), R.string.constructor_tutorial_switch_photos_to_compare, ToastType.TIP);
                toast.setGravity(Gravity.LEFT | Gravity.TOP, UtilsCommon.dpToPx(8), UtilsCommon.dpToPx(128));
                toast.show();
            }

            // The pending target is consumed: this refresh uses the local copy, and the field goes
            // back to -1 so later refreshes do not jump again; -1 then means step 0 below.
            int targetIndex = mTargetIndex; mTargetIndex = -1;
            FragmentTransaction transaction = fm.beginTransaction();

            fragment = fm.findFragmentById(R.id.content_frame);
            if (fragment != null) {
                if (fragment instanceof ConstructorResultFragment) {
                    ConstructorResultFragment resultFragment = (ConstructorResultFragment) fragment;
                    // An existing result fragment is updated in place and the method returns; the
                    // transaction begun above holds no operations and is not committed.
                    resultFragment.setData(mActiveVariantIndex, active, targetIndex);
                    return;
                }
                transaction.remove(fragment);
            }

            double sessionId = mSessionId;
            // The result at the target step, or step 0, seeds the new fragment; when there is no
            // result yet, the uri, tracking id and masks stay null and the face flag keeps its
            // default of 3.
            ProcessingResultEvent resultEvent = active.getResult(targetIndex == -1 ? 0 : targetIndex);
            ArrayList<EditableMask> bodyMasks = null;
            Uri cropped = null;
            String tracking = null;
            int originalFaceFound = 3;
            boolean isVideo = false;

            if (resultEvent != null) {
                cropped = resultEvent.resultUri;
                tracking = resultEvent.resultId;
                originalFaceFound = resultEvent.faceFound;
                isVideo = resultEvent.isVideo();
                bodyMasks = EditableMask.getBodyMasks(resultEvent);
            }

            fragment = new ConstructorResultFragment();
            Bundle bundle = ResultFragment.createArguments(sessionId, new ConstructorModel(-1), cropped,
                    tracking, null, originalFaceFound, AdType.NONE, null, bodyMasks, -1, isVideo);
            // The fragment also receives the step to open under "active_index", 0 when no target
            // was pending.
            bundle.putInt("active_index",
                    targetIndex == -1 ? 0 : targetIndex);
            fragment.setArguments(bundle);
            transaction.add(R.id.content_frame, fragment, ConstructorResultFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void setHelpIconVisible(boolean visible) {
        // Keeps the title tap in step with the help icon: tapping the title opens the tutorial
        // only while the icon is visible.
        super.setHelpIconVisible(visible);
        setTitleClickListener(visible ? toolbarClickListener : null);
    }

    /**
     * Reopens the start tutorial without the follow-up result tutorial; ignored while the active
     * variant has no original photo.
     */
    public View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this)) {
                return;
            }
            if (!getActiveVariant().isOriginalEmpty()) {
                commitResultFragment();
                showStartTutorial(false);
            }
        }
    };

    @Override
    public void finish() {
        // Logs the active variant index and its max-steps index before the base finish runs.
        ConstructorModel model = getActiveVariant();
        if (model != null) {
            int index = model.getAnalyticsMaxStepsIndex();
            AnalyticsEvent.constructorFinished(this, mActiveVariantIndex, index);
        }

        super.finish();
    }

    /**
     * Applies the same text overlays to every variant, not only the active one.
     */
    public void setTextModels(ArrayList<Bundle> textModels) {
        for (ConstructorModel model : mVariants) {
            model.setTextModels(textModels);
        }
    }

    /**
     * Non-null from the moment showStartTutorial creates a popup until it is dismissed;
     * showStartTutorial returns early while it is set, so only one tutorial popup exists at a
     * time.
     */
    public PopupWindow tutorialPopup;

    /**
     * Hints for share and mask editing are included only when those menu items are currently
     * visible. The help icon is hidden while the popup is up; when the mask hint is shown, the
     * title and navigation button are hidden as well. The dismiss listener puts all of these back,
     * and it can then start the result fragment's own tutorial.
     */
    public final void showStartTutorial(final boolean showResultTutorial) {
        if (tutorialPopup != null) {
            return;
        }

        final Menu menu = getMenu();
        final MenuItem menuShare;
        final boolean showShareHelp = menu != null &&
                (menuShare = menu.findItem(R.id.menu_share)) != null
                && menuShare.isVisible();

        final MenuItem menuEditMask;
        final boolean showEditMaskHelp = menu != null &&
                (menuEditMask = menu.findItem(R.id.edit_mask)) != null
                && menuEditMask.isVisible();

        setHelpIconVisible(false);
        // The title is captured before it is cleared so onDismiss can restore it.
        final CharSequence savedTitle = titleView != null ? titleView.getText() : getTitle();
        if (showEditMaskHelp) {
            setToolbarTitle("", 0);
            if (navigationButton != null && navigationButton.getVisibility() != View.GONE) {
                navigationButton.setVisibility(View.GONE);
            }
        }

        ConstructorStartTutorialLayout tutorialView = new ConstructorStartTutorialLayout(this, showShareHelp, showEditMaskHelp);
        final View animateView = findViewById(R.id.base_content_parent);

        final PopupWindow popupWindow = new PopupWindow(tutorialView,
                ViewGroup.LayoutParams.MATCH_PARENT, animateView.getHeight(), true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.help_right_animation);

        ShowPopupRunnable showTutorial = new ShowPopupRunnable(popupWindow, tutorialView, animateView,
                "constructor_start_tutorial", true);

        // A popup cannot be shown before the window is attached, so until then the runnable waits
        // in pendingWindowActions.
        if (attachedToWindow) {
            showTutorial.run();
        } else {
            pendingWindowActions.remove(showTutorial);
            pendingWindowActions.add(showTutorial);
        }

        // Assigned before the popup is actually shown, so calls made while it is still queued also
        // return early.
        tutorialPopup = popupWindow;
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tutorialPopup = null;

                if (UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this)) {
                    return;
                }
                setHelpIconVisible(true);

                if (showEditMaskHelp) {
                    setToolbarTitle(savedTitle, 0);
                    if (navigationButton != null && navigationButton.getVisibility() != View.VISIBLE) {
                        navigationButton.setVisibility(View.VISIBLE);
                    }
                }

                if (showResultTutorial) {
                    // The result fragment is looked up at dismiss time, so a fragment replaced
                    // while the tutorial was open is the one that gets the delayed call.
                    final ResultFragment fragment = getResultFragment();
                    if (fragment != null) {
                        fragment.collageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showTutorialIfNeeded();
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a fresh start this creates a new session and one variant, taken from the template
        // extra or blank. On restore it re-applies a pending postprocessing or mask result and
        // re-attaches the share dialog's cancel listener. It then installs back handling and
        // either feeds the deeplink photo to setCropModels or builds the screen.
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mVariants = new ArrayList<>(1);

            mSessionId = BaseEvent.newSessionId();
            Intent intent = getIntent();
            if (intent.hasExtra(TemplateModel.EXTRA)) {
                ConstructorModel template = intent.getParcelableExtra(TemplateModel.EXTRA);
                mVariants.add(template);
                // The template opens on its last step, or one past it when it has text models,
                // e.g. 4 steps without text gives 3 and with text gives 4; shareResult uses the
                // same formula for the current combo.
                mTargetIndex = template.getStepsSize() - (template.hasTextModels() ? 0 : 1);
            } else {
                mVariants.add(new ConstructorModel(0));
            }

            AnalyticsDeviceBasicInfo.incrementPhotoChooserId(this);
        } else {
            // A pending postprocessing result takes precedence; the mask editor result is
            // re-applied only when there is none.
            if (mReturnResultInfo != null) {
                addPostprocessingResult(mReturnResultInfo);
            } else if (mEditMaskResultEvent != null) {
                applyAltMasks(mEditMaskResultEvent);
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            // Re-attached so that canceling a share progress dialog that survived recreation still
            // cancels the service job for the current mSessionId.
            if (fragment instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) fragment).onCancelListener = shareCancelListener;
            }
        }

        actionToolbar = findViewById(R.id.action_toolbar);
        // Returning true consumes every touch on the action toolbar, so touches never reach the
        // views beneath it.
        actionToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Back handling, in order: the chooser's pager may consume it, then an open text editor is
        // closed, then an empty extra variant is dropped. Otherwise a non-empty variant gets the
        // leave dialog. Returning false, including when content_frame is empty or a single variant
        // has no original, lets the default back behavior run.
        onBackPressedListener = new OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean isSystemButton) {
                if (UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this)) return false;

                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (frag != null) {
                    if (frag instanceof ConstructorPhotoChooserFragment) {
                        PhotoChooserPagerFragment f = ((ConstructorPhotoChooserFragment) frag).getPhotoChooserPagerFragment();
                        if (f != null && f.handleBackPressed()) {
                            return true;
                        }
                    }

                    if (frag instanceof ConstructorResultFragment) {
                        ConstructorResultFragment f = (ConstructorResultFragment) frag;
                        if (f.closeTextEditor()) {
                            return true;
                        }
                    }

                    ConstructorModel model = getActiveVariant();
                    boolean modelIsEmpty = model.isOriginalEmpty();
                    boolean hasVariants = mVariants.size() > 1;
                    if (modelIsEmpty && hasVariants) {
                        removeActiveVariant();
                        return true;
                    }

                    // Logged both before the leave dialog and when a lone empty variant is about
                    // to close.
                    AnalyticsEvent.logAction(
                            ConstructorActivity.this,
                            "construct_close",
                            null,
                            null,
                            Integer.toString(mActiveVariantIndex),
                            Integer.toString(model.getAnalyticsMaxStepsIndex()),
                            null
                    );

                    if (!modelIsEmpty) {
                        LeaveDialogFragment.show(ConstructorActivity.this, false, isSystemButton);
                        return true;
                    }
                }

                return false;
            }
        };

        // A deeplink launch skips the chooser: the passed image becomes the active variant's
        // original, with face flag defaulting to 1, and setCropModels continues from there. On
        // restore the fragments are rebuilt instead.
        if (savedInstanceState == null && hasDeeplinkData()) {
            Intent intent = getIntent();
            ImageUriPair pair = intent.getParcelableExtra(ImageUriPair.EXTRA);
            int faceFound = intent.getIntExtra("extra_face_found", 1);
            setCropModels(new CropNRotateModel[]{new CropNRotateModel(pair)}, pair.cache, faceFound);
        } else {
            refreshContentFragments();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only on a real finish, not on a configuration change, is the postprocessing cache
        // cleaned.
        if (isFinishing()) {
            PostprocessingCacheCleanerService.clean(this, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Collects every result image path of every variant. A background pass checks which still
        // exist as files, and then variants with a missing file are dropped on the main thread. If
        // the active variant is affected the screen shows an error and finishes; otherwise the
        // index is re-found and the screen refreshed.
        Map<String, Boolean> resultImages = new HashMap<>();
        for (ConstructorModel model : mVariants) {
            List<String> paths = model.getAllResultsImagesPaths();
            for (String path : paths) {
                // Every path starts as false (missing), and only the background check can turn it
                // to true.
                resultImages.put(path, false);
            }
        }

        new AsyncTask<Map<String, Boolean>, Void, Map<String, Boolean>>() {
            @Override
            protected Map<String, Boolean> doInBackground(Map<String, Boolean>... params) {
                if (UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this) || isCancelled()) {
                    return null;
                }

                final Map<String, Boolean> resultImages = params[0];
                try {
                    for (Map.Entry<String, Boolean> entry : resultImages.entrySet()) {
                        File file = new File(entry.getKey());
                        if (file.isFile()) {
                            entry.setValue(true);
                        }
                    }
                } catch (Throwable e) {
                    // An error during the loop leaves the unvisited entries false, so their
                    // variants are then treated as missing.
                    AnalyticsUtils.recordException(e, getApplicationContext());
                }

                return resultImages;
            }

            @Override
            protected void onPostExecute(Map<String, Boolean> result) {
                if (UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this) || isCancelled()) {
                    return;
                }

                ConstructorModel active = getActiveVariant();
                boolean refresh = false;

                // Variants whose result files are gone are dropped; losing the active one closes the screen
                Iterator<ConstructorModel> it = mVariants.iterator();
                while (it.hasNext()) {
                    final ConstructorModel model = it.next();

                    boolean notExists = false;

                    List<String> paths = model.getAllResultsImagesPaths();
                    for (String path : paths) {
                        // A path that is absent from the map, such as one added after the check
                        // started, gives null and does not count as missing.
                        Boolean b = result.get(path);
                        if (b != null && !b) {
                            notExists = true;
                            break;
                        }
                    }

                    if (!notExists) continue;

                    if (active == model) {
                        ErrorHandler.showError(getApplicationContext(), new CouldNotOpenImageException());
                        finish();
                        return;
                    }

                    it.remove();
                    refresh = true;
                }

                if (refresh) {
                    // The index is re-derived from the active object because removals before it
                    // shift its position, e.g. active at 2 with variant 1 removed becomes 1.
                    mActiveVariantIndex = mVariants.indexOf(active);
                    refreshContentFragments();
                }
            }

        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR, resultImages);

        AdPreloadManagerStub preloadManager = AdHelper.preloadManager;
    }

    @Override
    public void finishOrGoBack() {
        // After the base behavior, a deeplink launch with a valid url sends a request to that url
        // on a new thread; its outcome is not used here.
        super.finishOrGoBack();

        WebComboBuilderUtils.Data data = getDeeplinkData();
        if (data != null && Utils.isValidUrl(data.url)) {
            new Thread(WebComboBuilderUtils.createRequestRunnable(this, data.url, null)).start();
        }
    }

    public static Intent createDeeplinkIntent(Context context, WebComboBuilderUtils.Data data,
                                              ImageUriPair pair, int originalFaceFound) {
        Intent intent = createPortraitIntent(context);
        Bundle extras = new Bundle();
        // These keys are read back by getDeeplinkData and by onCreate.
        extras.putParcelable("deeplink_data", data);
        extras.putParcelable(ImageUriPair.EXTRA, pair);
        extras.putInt("extra_face_found", originalFaceFound);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public void inflateToolbarMenu(int menuId) {
        // The click handler is rebuilt each time a menu is inflated and covers share, done and
        // mask editing; other ids return false.
        super.inflateToolbarMenu(menuId);

        androidx.appcompat.widget.Toolbar.OnMenuItemClickListener menuItemClickListener = new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this)) return true;

                int id = item.getItemId();
                if (id == R.id.menu_share) {
                    AnalyticsEvent.constructorShareClicked(getApplicationContext());
                    shareResult(ConstructorActivity.this, true, false);
                    return true;
                }
                if (id == R.id.menu_done) {
                    AnalyticsEvent.constructorDoneClicked(ConstructorActivity.this);

                    if (getIntent() != null) {
                        // The done action shows a progress dialog, whose cancel listener stops the
                        // service, and sends the final result's remote uri to
                        // WebComboBuilderShareService. The WebComboBuilderShare event handlers
                        // close the dialog.
                        showShareProgress(ConstructorActivity.this);
                        String originalPath = getActiveVariant().getFinalResult().remoteUri.toString();
                        WebComboBuilderShareService.start(ConstructorActivity.this, mSessionId,
                                getDeeplinkData(), originalPath);
                    }
                    return true;
                }
                if (id == R.id.edit_mask) {
                    ConstructorModel model = getActiveVariant();
                    ConstructorResultFragment fragment = getResultFragment();
                    if (fragment == null) {
                        return false;
                    }

                    commitResultFragment();

                    // The mask editor opens on the step the fragment shows, capped at the last
                    // step. With 4 steps, a fragment at 2 uses step 2 and passes the text
                    // overlays; a fragment at 4 uses step 3, and since 3 < 4 no text is passed.
                    final int activeIndex = fragment.mActiveIndex;
                    final int index = Math.min(activeIndex, model.getStepsSize() - 1);

                    ProcessingResultEvent result = model.getResult(index);
                    // The same isRecentAction/updateActionTime pair guards shareResult,
                    // onPhotoChosen and startPostprocessing.
                    if (result != null && !isRecentAction()) {
                        updateActionTime();

                        Bundle textData = (index < activeIndex) ? null : CollageView.textModelsToBundle(model.getTextModels());
                        AnalyticsEvent.editMaskClicked(ConstructorActivity.this);
                        Intent intent = EditMaskActivity.createIntent(ConstructorActivity.this, result, model, textData, null);
                        attachThemeExtra(intent);
                        startActivityForResult(intent, 1956);
                        return true;
                    }

                    return false;
                }

                return false;
            }
        };

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(menuItemClickListener);
        }
    }

    @Override
    public Pair<View, androidx.appcompat.widget.Toolbar> createToolbar(ViewGroup parent, int navigationButtonResId, View.OnClickListener listener,
                                             int titleResId) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View toolbarView = inflater.inflate(R.layout.toolbar, parent, false);

        androidx.appcompat.widget.Toolbar toolbar = toolbarView.findViewById(R.id.toolbar);

        ImageButton navigationButton = toolbar.findViewById(android.R.id.button1);
        TextView title = toolbar.findViewById(R.id.toolbar_title);

        navigationButton.setOnClickListener(listener);

        // When the result fragment's mInAddText is true, only the navigation icon and title are
        // set. In every other case, including when there is no result fragment, the default
        // decorations are cleared and the colorContextModeToolbar background, grey close icon and
        // about_text title color are applied.
        boolean contextMode = false;
        ConstructorResultFragment fragment = getResultFragment();
        if (fragment != null) {
            contextMode = fragment.mInAddText;
        }

        if (contextMode) {
            navigationButton.setImageResource(navigationButtonResId);
            title.setText(titleResId);
        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.setLogo(null);

            toolbar.setBackgroundResource(R.color.colorContextModeToolbar);
            navigationButton.setBackgroundResource(R.drawable.default_borderless_selector);
            navigationButton.setImageResource(R.drawable.ic_close_grey);

            title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.about_text, null));
            title.setText(titleResId);
        }

        return new Pair<>(toolbarView, toolbar);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingErrorEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

        ConstructorModel model = getActiveVariant();
        int failedIndex = model.getCurrentlyProcessing();

        if (model.hasStep(failedIndex)) {
            // The previous step's result is passed as analytics context for the failed step.
            ProcessingResultEvent prevResult = model.getPreviousResultEvent(failedIndex - 1);
            AnalyticsEvent.constructorStepProcessed(this, model.getStepLegacyId(failedIndex), failedIndex, null,
                    model.getAnalyticsMaxStepsIndex(), prevResult, -1, false);
        } else if (failedIndex == -1) {
            Throwable e = event.error;

            ErrorHandler.showError(getApplicationContext(), e);

            if (e instanceof IOException) {
                finish();
                return;
            }
        }

        model.setError(failedIndex, new ConstructorProcessingErrorEvent(event.sessionId, event.error));

        refreshContentFragments();
    }

    /**
     * Starts processing at the first step from index that needs it, as given by
     * getNextProcessingIndex. Its input is the previous step's result, or an event built from the
     * cropped original; that input replaces the step's result slots. The outcome arrives later
     * through the ProcessingResultEvent or ProcessingErrorEvent handler.
     */
    public void processStep(final int index) {
        ConstructorModel model = getActiveVariant();
        int startIndex = model.getNextProcessingIndex(index);

        // index may equal getStepsSize(); only larger values are rejected, along with a -1 start
        // meaning nothing is left to process.
        if (UtilsCommon.isFinishingOrDestroyed(this)
                || index > model.getStepsSize()
                || startIndex == -1) {
            return;
        }

        if (model.isCurrentlyProcessing()) {
            return;
        }

        if (model.isOriginalEmpty()) {
            return;
        }

        // Marking the step before launching makes any further call return at the
        // isCurrentlyProcessing check while this one runs.
        model.setCurrentlyProcessing(startIndex);

        ConstructorStep step = model.getStep(startIndex);

        ProcessingResultEvent processingEvent = model.getPreviousResultEvent(startIndex - 1);

        boolean originalEvent = processingEvent == null;
        if (originalEvent) {
            processingEvent = buildResultEvent(model);
        }

        AnalyticsEvent.constructorStepStarted(this, step.legacyId, startIndex, null,
                model.getAnalyticsMaxStepsIndex(), processingEvent, -1);

        CropNRotateModel originalModelClone = model.getOriginalModel();
        // When the input already has a remote uri, it is rebuilt as a full-frame crop (rect 0,0 to
        // 1,1) of that result, keeping the original's alt masks, instead of the original crop
        // model.
        if (!UtilsCommon.isEmptyUri(processingEvent.remoteUri)) {
            CropNRotateBase cropNRotateModel = new CropNRotateBase();
            cropNRotateModel.cropRect = new RectF(0, 0, 1, 1);
            originalModelClone = new CropNRotateModel(
                    new ImageUriPair(processingEvent.remoteUri,
                            processingEvent.resultUri, processingEvent.remoteUri, null),
                    cropNRotateModel, true, true
                    , originalModelClone.altMasks
            );
        }
        CropNRotateModel[] launchContent = step.contents.toArray(new CropNRotateModel[step.contents.size()]);
        // Single-photo steps, and any step fed from the original, take the input in slot 0; other
        // multi-photo steps take it in every slot whose isResult() is true and keep their own
        // photos elsewhere.
        if (launchContent.length == 1 || originalEvent) {
            launchContent[0] = originalModelClone;
        } else {
            for (int i = 0; i < launchContent.length; i++) {
                if (launchContent[i].isResult()) {
                    launchContent[i] = originalModelClone;
                }
            }
        }

        OpeProcessor.startFromResult(this, mSessionId, step, model, processingEvent, true, launchContent);

        refreshContentFragments();
    }

    /**
     * Wraps the variant's cropped original as an IMAGE event for the current session with an empty
     * step list, so the original can stand where a previous step's result is expected.
     */
    public final ProcessingResultEvent buildResultEvent(ConstructorModel model) {
        Uri croppedOriginalUri = model.getCroppedOriginalUri();
        String croppedOriginalImageTrackingResult = model.getCroppedTrackingResult();
        int originalFaceFound = model.getOriginalFaceFound();

        return new ProcessingResultEvent(mSessionId,
                ProcessingResultEvent.Kind.IMAGE, croppedOriginalUri,
                null, croppedOriginalImageTrackingResult,
                new ArrayList<CompositionStep>(0), originalFaceFound);
    }

    /**
     * The same index or an index out of range is ignored. Otherwise fragment edits are committed
     * and the old variant's processing marker cleared. A new session id makes events from the old
     * variant's processing be ignored by the handlers.
     */
    public void setActiveVariant(int index) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        if (mActiveVariantIndex == index || index < 0 || index >= mVariants.size()) {
            return;
        }

        commitResultFragment();
        getActiveVariant().clearCurrentlyProcessing();

        mSessionId = BaseEvent.newSessionId();
        mActiveVariantIndex = index;
        getActiveVariant();

        refreshContentFragments();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 7684 crop, 7867 share, 8345 postprocessing, 1956 mask editor, 8462 step
        // photo replacement.
        switch (requestCode) {
            case 7684: {
                // The crop screen returns the cropped original uri, a face flag (default 0) and
                // the crop models; the result image is cleared before the models are replaced.
                if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                    Uri originalFileUri = data.getParcelableExtra("cropped_original");
                    int faceFound = data.getIntExtra("result_face_found", 0);
                    CropNRotateModel[] cropNRotateModels =
                            Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
                    ResultFragment fragment = getResultFragment();
                    if (fragment != null) {
                        fragment.clearImage();
                    }
                    setCropModels(cropNRotateModels, originalFileUri, faceFound);
                }
                break;
            }
            case 7867:
                ConstructorModel model = getActiveVariant();

                // Share results are stored even when data is null, in which case false and nulls
                // are passed.
                boolean wmRemoved = data != null && data.getBooleanExtra("wm_removed", false);
                String downloadedPath = data == null? null : data.getStringExtra("downloaded_path");
                Bundle collage = null;
                CompositionModel mix = data != null && data.hasExtra("created_mix")
                        ? data.getParcelableExtra("created_mix")
                        : null;
                if (data != null && mix != null) {
                    collage = data.getBundleExtra("created_mix_collage");
                }

                model.setShareData(collage, mix, wmRemoved, downloadedPath);
                break;
            case 8345:
                // Cleared on every return so startPostprocessing can run again; only returns
                // carrying a ResultInfo are handled further.
                mStartPostprocessingForResult = false;
                if((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
                        && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                    model = getActiveVariant();

                    final ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                    final Postprocessing.Kind kind = data.getParcelableExtra(Postprocessing.Kind.EXTRA);

                    if(resultCode == Activity.RESULT_OK) {
                        // Kept in state until the posted runnable applies it, so a recreation in
                        // between lets onCreate apply it instead.
                        mReturnResultInfo = resultInfo;
                        mReturnPostprocessingKind = kind;
                    }

                    // Canceling the first effect of a deeplink launch leaves the screen through
                    // finishOrGoBack.
                    if(resultCode == Activity.RESULT_CANCELED && model.isStepsEmpty() && hasDeeplinkData()) {
                        finishOrGoBack();
                        return;
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    final ConstructorModel finalModel = model;
                    // The work runs in a later main-thread message, so it re-checks that the
                    // activity is still alive.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this)) {
                                return;
                            }

                            // On cancel with no steps, an extra variant is removed, or for a lone
                            // variant the original is cleared so the chooser shows again; a cancel
                            // when steps exist changes nothing.
                            if (resultCode == Activity.RESULT_CANCELED) {
                                if (finalModel.isStepsEmpty()) {
                                    if (mVariants.size() > 1) {
                                        removeActiveVariant();
                                    } else {
                                        finalModel.setCropNRotateModel(null, null, 0);
                                        refreshContentFragments();
                                    }
                                }
                                return;
                            }
                            ResultFragment fragment = getResultFragment();
                            if (fragment != null) {
                                fragment.clearImage();
                            }
                            addPostprocessingResult(resultInfo);
                        }
                    });
                }
                break;
            case 1956: {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                    final ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                    // Share data no longer matches the edited result, so it is reset; the event is
                    // kept in state so onCreate can re-apply it after recreation.
                    getActiveVariant().setShareData(null, null, false, null);
                    mEditMaskResultEvent = resultInfo.getLastResultEvent();

                    ResultFragment fragment = getResultFragment();
                    if (fragment != null) {
                        fragment.clearImage();
                    }

                    applyAltMasks(mEditMaskResultEvent);
                }
                break;
            }
            // Replaces the photos of step mEditStepPhotosIndex in every variant when that step is
            // multi-template and the new set differs, then jumps to it. Every path of an OK result
            // resets the index to -1.
            case 8462: {
                if (resultCode == RESULT_OK) {
                    CropNRotateModel[] cropNRotateModels = null;
                    if (data != null && data.getExtras() != null) {
                        cropNRotateModels =
                                Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
                    }
                    if (!UtilsCommon.isEmptyArray(cropNRotateModels) && mEditStepPhotosIndex != -1) {
                        ConstructorModel active = getActiveVariant();
                        if(!active.hasStep(mEditStepPhotosIndex)) {
                            mEditStepPhotosIndex = -1;
                            break;
                        }
                        ConstructorStep step = active.getStep(mEditStepPhotosIndex);
                        if (step == null || !step.isMultiTemplate() || step.isContentEquals(cropNRotateModels)) {
                            mEditStepPhotosIndex = -1;
                            break;
                        }
                        for (ConstructorModel variant : mVariants) {
                            variant.editStepPhotos(mEditStepPhotosIndex, cropNRotateModels);
                        }
                        mTargetIndex = mEditStepPhotosIndex;
                        refreshContentFragments();
                    }
                    mEditStepPhotosIndex = -1;
                }
                break;
            }
        }
    }

    /**
     * Precondition: the array has at least one element, since element 0 is locked as the original.
     * The follow-up is posted to the main thread: with no steps, postprocessing opens on the
     * cropped original; otherwise the screen refreshes.
     */
    public final void setCropModels(CropNRotateModel[] cropNRotateModels, Uri originalFileUri, int faceFound) {
        final ConstructorModel activeModel = getActiveVariant();
        cropNRotateModels[0].setLocked(true);
        activeModel.setCropNRotateModel(cropNRotateModels, originalFileUri, faceFound);

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if(UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this)) return;

                if (activeModel.isStepsEmpty()) {
                    ProcessingResultEvent resultEvent =
                            buildResultEvent(activeModel);

                    mIsEdit = false;
                    startPostprocessing(resultEvent, new Pair[]{null});
                } else {
                    refreshContent(ConstructorActivity.this);
                }
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingResultEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);

        ConstructorModel model = getActiveVariant();
        int finishedIndex = model.getCurrentlyProcessing();

        if (model.hasStep(finishedIndex)) {
            ProcessingResultEvent prevResult = model.getPreviousResultEvent(finishedIndex - 1);
            AnalyticsEvent.constructorStepProcessed(this, model.getStepLegacyId(finishedIndex), finishedIndex,
                    null, model.getAnalyticsMaxStepsIndex(), prevResult, -1, true);
        }
        model.setError(finishedIndex, null);
        model.addResult(event);
        model.clearCurrentlyProcessing();

        refreshContentFragments();
    }

    /**
     * Applies the chosen effect to every variant, passing whether each one is the active variant.
     * Edit mode replaces step mActiveIndex. Otherwise the effect is inserted at min(mActiveIndex +
     * 1, steps): -1 gives 0, and 1 with 3 steps gives 2. mTargetIndex is set so the refresh shows
     * that step. Any failure shows the error and finishes.
     */
    public final void addPostprocessingResult(@NonNull final ResultInfo resultInfo) {
        try {
            ProcessingResultEvent resultEvent = resultInfo.addLastResult();
            ResultInfo.PostprocessingPosition selected = resultInfo.getSelectedEffectPosition();
            mLastPostprocessingTemplateLegacyId = selected.effectLegacyId;

            // Cleared so a later recreation does not make onCreate apply the same result a second
            // time.
            mReturnResultInfo = null;
            mReturnPostprocessingKind = null;

            ConstructorModel active = getActiveVariant();

            AdPreloadManagerStub preloadManager = AdHelper.preloadManager;
            AnalyticsEvent.constructorEffectApplied(this, selected.effectLegacyId,
                    active.getAnalyticsActiveIndex(), selected.getAnalyticsTabLegacyId(),
                    active.getAnalyticsMaxStepsIndex(), resultInfo.getLastResultEvent().resultId,
                    null);

            if(ShareHelper.isVideo(ShareHelper.getPath(resultEvent.resultUri))) {
                Utils.onVideoResultAdded();
            }

            if (mIsEdit) {
                mTargetIndex = mActiveIndex;
                for(ConstructorModel model: mVariants) {
                    model.editStep(mTargetIndex, resultEvent, model == active);
                }
            } else {
                mTargetIndex = Math.min(mActiveIndex + 1, active.getStepsSize());
                for(ConstructorModel model: mVariants) {
                    model.addStep(mTargetIndex, resultEvent, model == active);
                }
            }

            refreshContentFragments();
        } catch(Throwable ex) {
            ex.printStackTrace();
            ErrorHandler.showError(getApplicationContext(), ex);
            finish();
        }
    }

    /**
     * Copies edited masks from the mask editor's event onto the original and onto step photo
     * slots. Steps are walked in order. Each multi-template step that is active, or the last step,
     * is paired with the event's next CompositionStep; other steps take none. Within a pair, slots
     * match by position up to the shorter list, skipping fixed, locked-or-result slots and, in
     * step 0, slots holding the original photo.
     */
    public final void applyAltMasks(ProcessingResultEvent event) {
        ConstructorModel active = getActiveVariant();
        CropNRotateModel originalModel = active.getOriginalModel();
        originalModel.altMasks = EditableMask.getAltMasks(event, false);
        // The original models are set again so the model picks up the new alt masks on the
        // original.
        active.setCropNRotateModel(
                active.getOriginalModels(),
                active.getCroppedOriginalUri(),
                active.getOriginalFaceFound()
        );

        Iterator<CompositionStep> it = event.steps.iterator();
        for (int i = 0; i < active.getStepsSize(); i++) {
            ConstructorStep step = active.getStep(i);
            if (!step.isActive() && i != active.getStepsSize() - 1) {
                continue;
            }

            if (!it.hasNext()) {
                break;
            }

            if (!step.isMultiTemplate()) {
                continue;
            }

            CompositionStep compositionStep = it.next();

            for (int j = 0; j < step.contents.size() && j < compositionStep.contents.size(); j++) {
                CropNRotateModel cropNRotateModel = step.contents.get(j);
                CropNRotateModel eventModel = compositionStep.contents.get(j);

                if (cropNRotateModel.isFixed() || cropNRotateModel.isLockedOrResult()) {
                    continue;
                }

                //noinspection SimplifiableIfStatement
                if (i == 0 && cropNRotateModel.uriPair.source.equals(originalModel.uriPair.source)) {
                    continue;
                }

                cropNRotateModel.altMasks = eventModel.altMasks;
            }
        }

        // The refresh is posted rather than run at once, and it re-checks that the activity is
        // still alive.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            if(UtilsCommon.isFinishingOrDestroyed(ConstructorActivity.this)) return;
            refreshContentFragments();
        });
    }

    /**
     * Static entry that setCropModels's posted runnable uses to refresh.
     */
    public static void refreshContent(ConstructorActivity activity) {
        activity.refreshContentFragments();
    }

    @Override
    public void onPhotoChosen(List<CropNRotateModel> multiModels, String source, ImageView imageView,
                                int galleryIndex, String tabLegacyId, String effectLegacyId, String newItemPosition) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        // Without a connection, the choice is dropped after a toast.
        if(!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        CropNRotateModel cropNRotateModel = multiModels.get(0);

        ConstructorModel model = getActiveVariant();
        AnalyticsEvent.photoSelected(this,
                model.legacyId,
                source,
                Utils.getAnalyticsSource(this, cropNRotateModel.uriPair.source.uri),
                AnalyticsEvent.PhotoSelectedFor.Construct,
                mVariants.size() - 1,
                galleryIndex, tabLegacyId, effectLegacyId, null
        );

        // Camera picks get no shared-element transition; other sources animate from the tapped
        // image.
        Pair<View, String>[] pairs = "camera".equals(source) ? null : new Pair[]{
                new Pair<>(imageView, getString(R.string.transition_image_name))
        };

        try {
            CropNRotateModel[] cropNRotateModels = multiModels.toArray(new CropNRotateModel[multiModels.size()]);
            if (UtilsCommon.isFinishingOrDestroyed(this) || isRecentAction()) {
                return;
            }
            // -1 makes the first effect chosen after cropping land at step 0.
            mActiveIndex = -1;
            model = getActiveVariant();
            updateActionTime();
            ActivityCompat.startActivityForResult(this,
                    CropNRotateActivity.createCropIntent(this, mSessionId, model,
                            1, cropNRotateModels), 7684,
                    Utils.createTransitionOptions(this, pairs).toBundle());
        } catch (Throwable e) {
            Log.e(TAG, "onImageSelected", e);
        }
    }

    @Override
    @SafeVarargs
    public final void onPhotoChosenWithTransition(List<CropNRotateModel> multiModels, Pair<View, String>... sharedElements) {
    }

    @SafeVarargs
    public final void startPostprocessing(@NonNull ProcessingResultEvent resultEvent,
                                             Pair<View, String>... sharedElements) {
        // Only one postprocessing screen can be pending; the flag is cleared when request 8345
        // returns.
        if (UtilsCommon.isFinishingOrDestroyed(this) || isRecentAction() || mStartPostprocessingForResult) {
            return;
        }
        mStartPostprocessingForResult = true;
        updateActionTime();

        ConstructorModel activeModel = getActiveVariant();

        WebComboBuilderUtils.Data data = getDeeplinkData();
        // A deeplink that allows effects only opens the CONSTRUCTOR_EFFECTS kind; everything else
        // opens CONSTRUCTOR_ALL.
        Postprocessing.Kind kind = (data != null && data.effectsOnly)? Postprocessing.Kind.CONSTRUCTOR_EFFECTS : Postprocessing.Kind.CONSTRUCTOR_ALL;
        Intent intent = PostprocessingActivity.createIntent(this, resultEvent, activeModel, null, kind, AdType.NONE, false);
        if (UtilsCommon.hasLollipop() && !UtilsCommon.isEmptyArray(sharedElements)) {
            ActivityCompat.startActivityForResult(this, intent, 8345,
                    Utils.createTransitionOptions(this, sharedElements).toBundle());
        } else {
            startActivityForResult(intent, 8345);
        }
    }


    /**
     * When the fragment is not on the last combo and an alert is requested, the user picks what to
     * share. Neutral shares the shown step (analyticsIndex) and positive the final result, each
     * through a second call without the alert. It launches ShareActivity under a new session id,
     * and video results get no shared-element transition.
     */
    public static void shareResult(ConstructorActivity activity, boolean displayAlert, boolean currentCombos) {
        if(activity.isRecentAction()) {
            return;
        }

        ConstructorResultFragment fragment = activity.getResultFragment();
        if (fragment == null) {
            return;
        }

        activity.commitResultFragment();

        ConstructorModel model = activity.getActiveVariant();
        ProcessingResultEvent resultEvent;

        int activeIndex = fragment.mActiveIndex;
        int analyticsIndex = fragment.getAnalyticsIndex();

        // The last combo is steps - 1, or steps when text overlays exist, e.g. 3 steps with text
        // gives 3.
        boolean isCurrentCombo = activeIndex == model.getStepsSize() - (model.hasTextModels() ? 0 : 1);
        if (!isCurrentCombo && displayAlert) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean chooseCurrentCombos = (which == DialogInterface.BUTTON_NEUTRAL);
                    shareResult(activity, false, chooseCurrentCombos);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Photo_Styled_Dialog);
            builder.setMessage(R.string.constructor_share_alert)
                    .setNeutralButton(R.string.constructor_share_current_combo, listener)
                    .setPositiveButton(R.string.constructor_share_combo, listener)
                    .show();
            return;
        } else {
            resultEvent = currentCombos ? model.getResult(analyticsIndex) : model.getFinalResult();
        }

        // With nothing to share yet, the screen jumps to the last combo instead.
        if (resultEvent == null) {
            activity.mTargetIndex = model.getStepsSize() - (model.hasTextModels() ? 0 : 1);
            activity.refreshContentFragments();
            return;
        }

        // Text overlays go only with the final result, tagged with its image uri.
        Bundle textData = currentCombos ? null : CollageView.textModelsToBundle(model.getTextModels());
        if (textData != null) {
            StickersImageView.putImageUri(textData, resultEvent.resultUri);
        }

        activity.updateActionTime();
        model.setAnalyticsActiveIndex(currentCombos ? analyticsIndex : model.getLastActiveIndex());

        activity.mSessionId = BaseEvent.newSessionId();
        // A copy is passed, so the model's stored event is not the instance handed to
        // ShareActivity.
        resultEvent = new ProcessingResultEvent(resultEvent);

        Intent intent = ShareActivity.buildLaunchIntent(activity, activity.mSessionId, model, resultEvent,
                textData, model.getCreatedCompositionCollageBundle(), model.getCreatedComposition(), model.isWatermarkRemoved(),
                model.getDownloadedFilePath(), "construct", null, null, null);
        if (resultEvent.kind == ProcessingResultEvent.Kind.VIDEO) {
            activity.startActivityForResult(intent, 7867);
        } else {
            View toView = activity.findViewById(R.id.collageView);
            Pair<View, String>[] sharedElements = null;
            if (toView != null) {
                sharedElements = new Pair[]{
                        new Pair<>(toView, "collage")
                };
            }
            ActivityCompat.startActivityForResult(activity, intent, 7867,
                    Utils.createTransitionOptions(activity, sharedElements).toBundle());
        }
    }

    /**
     * Cancels the share service job for the current session; attached by showShareProgress and
     * re-attached in onCreate after recreation.
     */
    public ProgressDialogFragment.OnCancelListener shareCancelListener = new ProgressDialogFragment.OnCancelListener() {
        @Override
        public void onCancel() {
            WebComboBuilderShareService.cancel(ConstructorActivity.this, mSessionId);
        }
    };

    public static void showShareProgress(ConstructorActivity activity) {
        ProgressDialogFragment fragment = ProgressDialogFragment.show(activity, activity.getSupportFragmentManager(), R.string.share_wait);
        if (fragment != null) {
            fragment.onCancelListener = activity.shareCancelListener;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(WebComboBuilderShareEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(WebComboBuilderShareEvent.class);

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.url)));
        ProgressDialogFragment.dismiss(getSupportFragmentManager());
        finish();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(WebComboBuilderShareErrorEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(WebComboBuilderShareErrorEvent.class);

        ProgressDialogFragment.dismiss(getSupportFragmentManager());
        ErrorHandler.showError(getApplicationContext(), event.error);
    }
}
