/*
 * Drives one processing session for a template, from the progress screen to the finished result.
 * Sticky EventBus events for progress, result, variant choice and error are accepted only when
 * their sessionId equals mSessionId; matching ones are removed from the bus and stored in fields.
 * From mResultEvent and mProcessingProgressEvent, showContent then decides whether
 * ResultProgressFragment, ResultFragment or NeuroPortraitPreviewFragment fills R.id.content_frame.
 * Toolbar actions open sharing, mask editing and combo editing, and results returning under
 * request codes 1956, 7867 and 51967 are stored in @State fields, applied on
 * Utils.BACKGROUND_EXECUTOR and redrawn through showContent. While paused, results and errors wait
 * for onResume, and finishing before this session's result is shown cancels the session in
 * OpeProcessor.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.creepyartist.R;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingVariantEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.fragments.EditComboDialogFragment;
import com.norvenia.photolab.fragments.NeuroPortraitPreviewFragment;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.fragments.ResultProgressFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.stubs.AdPreloadManagerStub;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Through EditTextDialogFragment.ToolbarCreator it also builds toolbars, via createToolbar, in
 * this activity's toolbar and icon colours.
 */
public class ResultActivity extends ToolbarActivity implements EditTextDialogFragment.ToolbarCreator {

    public static final String TAG = UtilsCommon.getTag(ResultActivity.class);

    /**
     * Non-null means the progress screen is still in front. It starts as PREPARING under the
     * default session id and is set to null only by showPendingResult and onResume, which is what
     * lets showContent switch to the result.
     */
    @State
    public ProcessingProgressEvent mProcessingProgressEvent = new ProcessingProgressEvent(BaseEvent.DEFAULT_SESSION_ID, ProcessingProgressState.PREPARING);
    @State
    public TemplateModel mTemplate;
    /**
     * The result currently shown. hasResultEvent and most toolbar actions depend on it, and
     * applyEditMaskResult and applyPostprocessingResult replace it with the edited version.
     */
    @State
    public ProcessingResultEvent mResultEvent;
    public CropNRotateModel[] cropModels;
    public Boolean pendingFlag;
    /**
     * When true, showContent rebuilds the result fragment even if it already shows the same
     * resultId; onResume sets it when it finds the add view hidden.
     */
    public boolean pendingRefresh = false;
    @State
    public String mMovieText;
    /**
     * Identifies the current processing run, and every event handler compares against it with ==.
     * It is replaced by BaseEvent.newSessionId() when onCreate restarts processing and each time
     * the share screen is opened.
     */
    @State
    public double mSessionId;
    @State
    public boolean mWatermarkRemoved;
    @State
    public String mDownloadedFilePath;
    @State
    public CompositionModel mCreatedComposition;
    @State
    public Bundle mCreatedCompositionCollageBundle;
    @State
    public ResultInfo mReturnResultInfo;
    @State
    public ProcessingResultEvent mEditMaskResultEvent;
    @State
    public Postprocessing.Kind mReturnPostprocessingKind;
    @State
    public ProcessingErrorEvent mErrorEvent;
    @State
    public AdType mAdType;
    @State
    public String mLastPostprocessingTemplateLegacyId = null;
    /**
     * One-shot guard. finish, onStop and onDestroy all call cancelProcessingOnExit, and the first
     * call that actually cancels clears this flag, so OpeProcessor is asked only once.
     */
    public boolean shouldCancelOnExit = true;
    /**
     * Checked before this activity's own handling of toolbar item clicks; clearMenuListeners drops
     * it whenever showContent swaps the content fragment.
     */
    @Nullable
    public Toolbar.OnMenuItemClickListener menuItemClickListener;

    /**
     * Passed to RateUsDialogFragment.showIfNeeded in finish. It is set for neuro portrait results
     * and for any navigation item other than about.
     */
    @State
    public boolean mDontShowRateUsDialog = false;

    /**
     * Set when a result arrives while paused; onResume then drops the progress event and calls
     * showContent.
     */
    @State
    public boolean mNeedShowResult = false;

    @State
    public boolean mForceHideBanner = false;

    /**
     * True from onPause until onResume. While it is set, results are not shown and errors are
     * parked in mErrorEvent.
     */
    public boolean isPaused;
    @State
    public boolean mIsFromSimilar;
    /**
     * Target of the forwarding MenuPresenter.Callback installed in onCreate; while it is null,
     * submenus do not open.
     */
    public MenuPresenter.Callback menuCallback;

    /**
     * Chooses ResultActivityPortrait when Utils.isPortraitOnly() is true. The intent carries no
     * session_id, so a fresh onCreate from it alone logs empty extras and finishes.
     */
    public static Intent createPortraitIntent(Context context) {
        return new Intent(context, Utils.isPortraitOnly() ? ResultActivityPortrait.class : ResultActivity.class);
    }

    /**
     * onCreate reads back every extra written here except the AdType one. movie_text is not set
     * here, so mMovieText stays null unless a caller adds it. The (Parcelable) cast selects the
     * Parcelable overload of putExtra, and CLEAR_TOP removes activities above an existing instance
     * in the task.
     */
    public static Intent createIntent(Context context, double sessionId, TemplateModel template,
                                      CropNRotateModel[] cropNRotateModel, AdType adType, boolean mIsFromSimilar) {
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? ResultActivityPortrait.class : ResultActivity.class);
        intent.putExtra("from_similar", mIsFromSimilar);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(CropNRotateModel.TAG, cropNRotateModel);
        intent.putExtra(AdType.EXTRA, (Parcelable) adType);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Returns a shallow clone of the collage state from the fragment tagged ResultFragment.TAG, or
     * null when there is none. NeuroPortraitPreviewFragment is added under the same tag, and the
     * instanceof check keeps it out. Cloning keeps later puts into the fragment's own bundle out
     * of what callers pass on.
     */
    public final Bundle getFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ResultFragment.TAG);
        Bundle fragmentState = null;
        if (fragment instanceof ResultFragment) {
            Bundle state = ((ResultFragment) fragment).getCollageState();
            if (state != null) {
                fragmentState = (Bundle) state.clone();
            }
        }
        return fragmentState;
    }

    public final boolean hasResultEvent() {
        return mResultEvent != null;
    }

    /** A result is held and shown (no progress screen in front of it). */
    public final boolean isResultReady() {
        // mProcessingProgressEvent stays set after a DONE event until showPendingResult runs, so a
        // held result can still be hidden behind the progress screen.
        return hasResultEvent() && mProcessingProgressEvent == null;
    }

    /** An edited or postprocessed result is still being applied, or an action just started. */
    public final boolean isBusy() {
        // isRecentAction is refreshed through updateActionTime, which prepareForLeave and the
        // share, download and edit-mask actions call.
        return mEditMaskResultEvent != null || mReturnResultInfo != null || isRecentAction();
    }

    /** Called before another screen opens over the result: blocks a second tap meanwhile. */
    public final void prepareForLeave() {
        updateActionTime();
    }

    /** What the postprocessing screen works on: the shown result. */
    public final ResultInfo getResultData() {
        return new ResultInfo(mResultEvent);
    }

    /** Adds what every screen opened from here gets: the theme. */
    public final Intent addExtras(Intent intent) {
        return attachThemeExtra(intent);
    }


    /**
     * Inflates R.layout.toolbar without attaching it to root, so the caller decides where it goes,
     * and returns the outer view together with the inner Toolbar. The back button is the
     * android.R.id.button1 child, and title and icon are tinted with getIconTintColor over a
     * getToolbarColor background.
     */
    @Override
    public Pair<View, Toolbar> createToolbar(@NonNull ViewGroup root, @DrawableRes int navigationIcon, @Nullable View.OnClickListener
            onNavigationClickListener, @StringRes int title) {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        View toolbarView = inflater.inflate(R.layout.toolbar, root, false);
        Toolbar toolbar = toolbarView.findViewById(R.id.toolbar);

        ImageButton buttonBack = toolbar.findViewById(android.R.id.button1);
        buttonBack.setImageResource(navigationIcon);
        buttonBack.setOnClickListener(onNavigationClickListener);

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);

        toolbar.setBackgroundColor(getToolbarColor());
        toolbarTitle.setTextColor(getIconTintColor());
        Utils.tint(buttonBack, getIconTintColor());
        return new Pair<>(toolbarView, toolbar);
    }

    /**
     * Because delivery is sticky, a result posted before this activity registered still arrives
     * when it subscribes. Only the current session's result is taken and removed from the bus;
     * results for other sessions stay in place.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingResultEvent processingResultEvent) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }

        if (processingResultEvent.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
            pendingFlag = null;
            mResultEvent = processingResultEvent;

            // The DONE event keeps the counts of the last progress event and falls back to 0 of 0
            // when none is held. For example, after progress 3 of 5 it becomes DONE with progress
            // 3 and total 5, and it stays non-null until showPendingResult clears it.
            mProcessingProgressEvent =
                    new ProcessingProgressEvent(
                            processingResultEvent.sessionId,
                            ProcessingProgressState.DONE,
                            mProcessingProgressEvent != null ? mProcessingProgressEvent.progress : 0,
                            mProcessingProgressEvent != null ? mProcessingProgressEvent.total : 0);
            Utils.assertMainThread();
            showPendingResult();
            // Counted once for each accepted result.
            AnalyticsDeviceBasicInfo.processingAdCounter++;

            AdPreloadManagerStub preloadManager = AdHelper.preloadManager;

            // The result's file path is registered with ShareHelper once; the isTracked check
            // stops a repeated delivery of the same file from registering it again.
            String srcPath = ShareHelper.getPath(processingResultEvent.resultUri);
            if (!ShareHelper.isTracked(srcPath)) {
                ShareHelper.track(srcPath);
            }
        }
    }

    /**
     * When paused, this only records mNeedShowResult and leaves the progress event for onResume.
     * Otherwise it clears the progress event so that showContent takes its result branch. The flag
     * is overwritten on every call, so an unpaused call also clears a pending one.
     */
    public void showPendingResult() {
        mNeedShowResult = isPaused;
        if (!mNeedShowResult) {
            mProcessingProgressEvent = null;
            showContent();
        }
    }

    /**
     * Handles only the current session's error and removes the sticky copy before anything else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent errorEvent) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }

        if (errorEvent.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);
            // The sticky copy is already gone, so mErrorEvent is the only carrier. onResume calls
            // this method again with it once isPaused is false.
            if (isPaused) {
                this.mErrorEvent = errorEvent;
                return;
            }
            Throwable cause = errorEvent.error;
            ErrorHandler.showError(getApplicationContext(), cause);
            // InvalidRectangle, IOException and any failure when opened from similar just close
            // the screen. NoSuchTemplate returns to the main screen, clearing the task above it.
            // Anything else reopens the photo chooser for the same template.
            if (cause instanceof InvalidRectangle
                    || cause instanceof IOException
                    || mIsFromSimilar) {
                finish();
            } else if (cause instanceof NoSuchTemplate) {
                Intent intent = MainActivity.createLaunchIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Intent intent = NewPhotoChooserActivity
                        .createIntent(this, mTemplate, false, true);
                attachThemeExtra(intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Shows the variant picker for the current session; variantCallback either relaunches
     * processing with the chosen variant or finishes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingVariantEvent event) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }

        if (event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(ProcessingVariantEvent.class);
            ProcessingVariantDialogFragment.show(this, event.stateData, variantCallback);
        }
    }

    /**
     * A selection applies the variant to mTemplate and the state data, then relaunches
     * OpeProcessor with that state. Cancel closes this screen, and finish then runs
     * cancelProcessingOnExit.
     */
    public ProcessingVariantDialogFragment.Callback variantCallback = new ProcessingVariantDialogFragment.Callback() {
        @Override
        public void onVariantSelected(ProcessorStateData data, ResultVariant variant) {
            ProcessingVariantDialogFragment.applyVariantSelection(mTemplate, data, variant);
            OpeProcessor.launchWithState(ResultActivity.this, data);
        }

        @Override
        public void cancel() {
            finish();
        }
    };

    /**
     * Needs mTemplate as well as a matching session, and removeStickyEvent(event) removes only
     * this exact event object. The event is stored even when no progress fragment is showing, so
     * showContent can apply it once that fragment is added.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingProgressEvent event) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        if (event.sessionId == mSessionId
                && mTemplate != null) {
            EventBus.getDefault().removeStickyEvent(event);
            mProcessingProgressEvent = event;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof ResultProgressFragment) {
                ((ResultProgressFragment) fragment).updateProgress(event);
            }
        }
    }

    /**
     * Returns true whenever a sticky result was waiting, even if handle then ignored it for
     * belonging to another session; that event is gone from the bus either way. Callers therefore
     * check hasResultEvent again afterwards.
     */
    public final boolean consumeStickyResult() {
        ProcessingResultEvent event = EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
        if (event != null) {
            handle(event);
            return true;
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents flagged from_foreground_notification are not stored, so getIntent keeps the
        // extras this screen was started with.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentBackground(R.color.default_background);

        // The restored branch reads @State fields such as mTemplate right after super.onCreate, so
        // they must be filled by then. With no template restored, the intent branch runs instead.
        if (savedInstanceState != null && mTemplate != null) {
            cropModels = Utils.getParcelableArray(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
            if (hasResultEvent()) {
                // A recreated activity that already holds a result reports RESULT_FIRST_USER, as
                // finish does.
                setResult(RESULT_FIRST_USER);
            }
            // Restore priority: first a mask edit that was still being applied, then a
            // postprocessing result, then restarting or showing. Those pending fields are @State,
            // so a recreation during an apply runs it again.
            if (mEditMaskResultEvent != null) {
                applyEditMaskResult(mEditMaskResultEvent);
            } else
            if (mReturnResultInfo != null) {
                applyPostprocessingResult(mReturnResultInfo, mReturnPostprocessingKind);
            } else
            if (!hasResultEvent() && (!consumeStickyResult() || !hasResultEvent()) &&
                    !Utils.isServiceRunning(ResultActivity.this, OpeProcessor.class)) {
                // Reached only when no result is held, no sticky result matched this session and
                // the OpeProcessor service is not running, for example after the process died
                // mid-processing. If a sticky result did match, handle has already set
                // mResultEvent and the last branch calls showContent.
                mSessionId = BaseEvent.newSessionId();
                OpeProcessor.startProcessing(ResultActivity.this, mSessionId, mTemplate, cropModels);
                // A new run starts with no postprocessing applied.
                mLastPostprocessingTemplateLegacyId = null;
           } else if (hasResultEvent()) {
                showContent();
            }
        } else {
            Bundle extras = getIntent().getExtras();
            // session_id is the one extra required here. Without it the screen closes before any
            // other setup, including the back listener.
            if (extras == null || !extras.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }

            mSessionId = extras.getDouble("session_id");
            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            cropModels = Utils.getParcelableArray(extras, CropNRotateModel.TAG, CropNRotateModel[].class);
            mMovieText = extras.getString("movie_text");
            // The AdType extra is not read, so the fragments created from here receive null.
            mAdType = null;

            mIsFromSimilar = extras.getBoolean("from_similar");

            // On a fresh start mResultEvent is null, so showContent runs unless a consumed sticky
            // result matched this session; in that case handle has already shown it or deferred it
            // to onResume. A consumed result for another session leaves mResultEvent null, and the
            // progress screen is shown.
            if (hasResultEvent() || !consumeStickyResult() || !hasResultEvent()) {
                showContent();
            }
        }

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Overwrites ViewConfiguration's private sHasPermanentMenuKey so the toolbar behaves
            // as on a device without a hardware menu key. Any failure, such as the field not
            // existing, is only printed and setup continues.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Forwards toolbar menu events to the callback set by the current fragment
        MenuPresenter.Callback callbacks = new MenuPresenter.Callback() {
            @Override
            public boolean onOpenSubMenu(MenuBuilder subMenu) {
                return menuCallback != null && menuCallback.onOpenSubMenu(subMenu);
            }

            @Override
            public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
                if (menuCallback != null)
                    menuCallback.onCloseMenu(menu, allMenusAreClosing);
            }
        };

        // toolbar comes from the parent class and can be null; in that case neither these
        // callbacks nor, later, the item listener are installed.
        if (toolbar != null) {
            toolbar.setMenuCallbacks(callbacks, null);
        }

        // Back while a result is held but the progress screen is still in front, for example when
        // DONE arrived while paused, reveals the result instead of leaving. Returning false lets
        // normal back handling run.
        onBackPressedListener = new OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean startedFromTopNavigation) {
                if(hasResultEvent() && mProcessingProgressEvent != null) {
                    showPendingResult();
                    return true;
                }
                return false;
            }
        };

        // variantCallback is a new object for each activity instance, so it is handed to the
        // dialog class again on every onCreate.
        ProcessingVariantDialogFragment.setCallback(this, variantCallback);
    }

    /**
     * Called on every content swap in showContent, so listeners installed by the previous fragment
     * stop receiving menu events.
     */
    public final void clearMenuListeners(){
        menuItemClickListener = null;
        menuCallback = null;
    }

    /**
     * After the parent inflates the menu, installs one listener. Nothing happens once the activity
     * is destroyed, and the current fragment's listener sees each click first. Share, download,
     * edit mask and edit combo then require a held result and no recent action, and unhandled
     * items return false.
     */
    @Override
    public void inflateToolbarMenu(int resId){
        super.inflateToolbarMenu(resId);
        Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(UtilsCommon.isDestroyed(ResultActivity.this)) {
                    return true;
                }

                if (menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item))
                    return true;

                int id = item.getItemId();
                if ((id == R.id.menu_share || id == R.id.download)
                        && hasResultEvent() && !isRecentAction()) {
                    updateActionTime();
                    // Both share and download open ShareActivity; only actionType tells them
                    // apart.
                    String actionType = id == R.id.menu_share ? "share" : "save_to_device";

                    // Combos report their analytic id; other templates report the processing
                    // legacy id and the formatted result URL.
                    if (mTemplate instanceof CompositionModel) {
                        AnalyticsEvent.comboSaveAndShareTapped(ResultActivity.this, mTemplate.getAnalyticId(), actionType);
                    } else {
                        String legacyId = mTemplate.getProcessingLegacyId();
                        AnalyticsEvent.saveAndShareButtonTapped(ResultActivity.this, legacyId,
                                AnalyticsEvent.formatResultUrl(mResultEvent.resultId), actionType);
                    }

                    // A new session id is taken before opening the share screen. From then on
                    // events tagged with the old id are ignored, and because mSessionId no longer
                    // equals mResultEvent.sessionId, cancelProcessingOnExit will cancel the new id
                    // when this screen finishes.
                    mSessionId = BaseEvent.newSessionId();
                    Intent intent = ShareActivity.buildLaunchIntent(ResultActivity.this, mSessionId, mTemplate,
                            mResultEvent, getFragmentState(), mCreatedCompositionCollageBundle, mCreatedComposition,
                            mWatermarkRemoved, mDownloadedFilePath, actionType, Emotion.getFrom(mResultEvent.getEmotionSource()), null, null);
                    attachThemeExtra(intent);

                    // Video results open without a shared-element transition. Otherwise
                    // collageView is shared under the name collage and the add view is made
                    // transparent; when there is no collageView, the options are built from a null
                    // pair array.
                    if (mResultEvent.kind == ProcessingResultEvent.Kind.VIDEO) {
                        startActivityForResult(intent, 7867);
                    } else {
                        View collageView = findViewById(R.id.collageView);
                        Pair<View, String>[] pairs = null;
                        if (collageView != null) {
                            View add = findViewById(R.id.add);
                            if (add != null) {
                                add.setAlpha(0f);
                            }
                            pairs = new Pair[]{
                                    new Pair<>(collageView, "collage")
                            };
                        }
                        ActivityOptionsCompat options = Utils.createTransitionOptions(ResultActivity.this, pairs);
                        ActivityCompat.startActivityForResult(ResultActivity.this, intent, 7867, options.toBundle());
                    }
                    return true;
                }
                else if (id == R.id.edit_mask && hasResultEvent() && !isRecentAction()) {
                    // Request code 1956 brings the edited mask back through onActivityResult.
                    updateActionTime();
                    AnalyticsEvent.editMaskTapped(ResultActivity.this);
                    Intent intent = EditMaskActivity.createIntent(ResultActivity.this, mResultEvent, mTemplate, getFragmentState(), null);
                    attachThemeExtra(intent);
                    startActivityForResult(intent, 1956);
                    return true;
                }
                else if (id == R.id.edit_combo && hasResultEvent() && !isRecentAction()) {
                    // Unlike the other actions this one does not call updateActionTime, so only an
                    // earlier action's timestamp can block it.
                    EditComboDialogFragment.show(ResultActivity.this, mResultEvent, mTemplate, getFragmentState());
                    return true;
                }

                return false;
            }
        };
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * The result branch needs a held result and a cleared progress event; otherwise the progress
     * branch runs. Both result fragments are added under ResultFragment.TAG, and an unchanged
     * resultId leaves the current fragment in place unless pendingRefresh is set. With a result
     * but no template, nothing changes.
     */
    public final void showContent() {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (hasResultEvent() && mProcessingProgressEvent == null) {
            if (mTemplate instanceof NeuroPortraitStyleModel) {
                // Neuro portrait results never lead to the rate-us dialog in finish.
                mDontShowRateUsDialog = true;
                Utils.assertMainThread();

                setProgressVisible(false);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment current = fragmentManager.findFragmentById(R.id.content_frame);
                if (current != null) {
                    if (!pendingRefresh && current instanceof NeuroPortraitPreviewFragment) {
                        String first = mResultEvent.resultId;
                        String second = ((NeuroPortraitPreviewFragment) current).getResultId();
                        if (first.equals(second)) {
                            return;
                        }
                    }
                    transaction.remove(current);
                }
                transaction.replace(R.id.content_frame, NeuroPortraitPreviewFragment.newInstance((NeuroPortraitStyleModel) mTemplate, mResultEvent, cropModels),
                        ResultFragment.TAG);
                transaction.commit();
                clearMenuListeners();
            }
            else if (mTemplate != null) {
                Utils.assertMainThread();

                setProgressVisible(false);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment current = fragmentManager.findFragmentById(R.id.content_frame);
                if (current != null) {
                    if (!pendingRefresh && current instanceof ResultFragment
                            && mResultEvent.resultId.equals(((ResultFragment) current).getTrackingInfo())) {
                        return;
                    }
                    transaction.remove(current);
                }
                Uri uri = mResultEvent.resultUri;
                Fragment fragment = new ResultFragment();
                // getFragmentState runs before this transaction commits, so the outgoing
                // ResultFragment's collage state is carried into the new one.
                fragment.setArguments(ResultFragment.createArguments(mSessionId, mTemplate, uri, mResultEvent.resultId,
                        getFragmentState(), mResultEvent.faceFound, mAdType, cropModels,
                        EditableMask.getBodyMasks(mResultEvent), mResultEvent.getStepCount(),
                        mResultEvent.hasWatermark()));
                transaction.replace(R.id.content_frame, fragment, ResultFragment.TAG);
                transaction.commit();
                clearMenuListeners();
            }
        } else {
            // A progress fragment is added only when one is not already in the frame, and the
            // latest progress is then pushed into it. The cast below holds because fragment is
            // either the existing ResultProgressFragment or the new one.
            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (!(fragment instanceof ResultProgressFragment)) {
                fragment = ResultProgressFragment.createFragment(mTemplate, mAdType, mSessionId);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment, ResultProgressFragment.TAG);
                transaction.commit();
                clearMenuListeners();
            }

            if (mProcessingProgressEvent != null) {
                ((ResultProgressFragment) fragment).updateProgress(mProcessingProgressEvent);
                // DONE here means the result arrived but was held back. showPendingResult then
                // clears the event and, when not paused, calls showContent again, which now takes
                // the result branch.
                if (mProcessingProgressEvent.state == ProcessingProgressState.DONE) {
                    showPendingResult();
                    return;
                }
            }

            setProgressVisible(false);
        }
    }

    /**
     * With a result on screen, showIfNeeded may show the rate-us dialog instead, and this call
     * then returns without finishing. cancelProcessingOnExit runs after super.finish so that
     * isFinishing() is already true there.
     */
    @Override
    public void finish() {
        if (hasResultEvent()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (!(fragment instanceof ResultProgressFragment)) {
                Utils.assertMainThread();
                if (RateUsDialogFragment.showIfNeeded(this, mDontShowRateUsDialog))
                    return;

                setResult(RESULT_FIRST_USER);
            }
        }
        super.finish();
        cancelProcessingOnExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1956) {
            // Only an OK result carrying ResultInfo is used. A previously created composition is
            // dropped and the shown image is cleared, and the edit is stored in @State before it
            // is applied, so a recreation in the meantime applies it again from onCreate.
            if (resultCode == RESULT_OK && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                mCreatedComposition = null;
                mEditMaskResultEvent = resultInfo.getLastResultEvent();
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof ResultFragment) {
                    ((ResultFragment) fragment).clearImage();
                }
                applyEditMaskResult(mEditMaskResultEvent);
            }
        } else if(requestCode == 7867) {
            // Runs for any result code. When data is null, the watermark flag, download path and
            // created composition are reset. The collage bundle is kept only together with a
            // created composition, and all of these are passed to the next ShareActivity launch.
            mWatermarkRemoved = data != null && data.getBooleanExtra("wm_removed", false);
            mDownloadedFilePath = data != null ? data.getStringExtra("downloaded_path") : null;

            mCreatedComposition = data != null && data.hasExtra("created_mix")
                    ? data.getParcelableExtra("created_mix")
                    : null;

            mCreatedCompositionCollageBundle = data != null && mCreatedComposition != null
                    ? data.getBundleExtra("created_mix_collage")
                    : null;
        }
        else if(requestCode == 51967) {
            // Both OK and CANCELED carry a ResultInfo here. Cancel only reports which tab was
            // open, using the tab's analytics id for EFFECTS and the lowercased Kind.GIF text
            // otherwise, and redraws the current content. OK is stored in @State and applied the
            // same way as a mask edit.
            if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
                    && data != null && data.hasExtra(ResultInfo.EXTRA)) {

                ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                Postprocessing.Kind kind = data.getParcelableExtra(Postprocessing.Kind.EXTRA);
                if (resultCode == RESULT_CANCELED) {
                    ResultInfo.PostprocessingTabPosition tabPosition;
                    tabPosition = resultInfo.getSelectedTabPosition();
                    AnalyticsEvent.postprocessingClosed(this, mTemplate.getProcessingLegacyId(), mLastPostprocessingTemplateLegacyId,
                            kind == Postprocessing.Kind.EFFECTS ? tabPosition.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.toString().toLowerCase(Locale.US),
                            mTemplate instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                            resultInfo.getLastResultEvent().resultId);
                    showContent();
                } else {
                    mCreatedComposition = null;
                    mReturnResultInfo = resultInfo;
                    mReturnPostprocessingKind = kind;

                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (fragment instanceof ResultFragment) {
                        ((ResultFragment) fragment).clearImage();
                    }
                    applyPostprocessingResult(resultInfo, kind);
                }
            }
        } else {
            // Other request codes go to the content fragment first and then to the parent.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * In the background, moves the edited file over the current result's file, so
     * mResultEvent.resultUri keeps pointing at the same path, and builds a new event from that URI
     * and the edited event's data. File.renameTo reports failure by returning false, hence the
     * explicit throw. Any failure is kept in error, and onPostExecute then receives a null event.
     */
    private void applyEditMaskResult(final ProcessingResultEvent editedEvent) {
        new AsyncTask<ProcessingResultEvent, Void, ProcessingResultEvent>() {
            private volatile Throwable error;
            @Override
            protected ProcessingResultEvent doInBackground(ProcessingResultEvent... params) {
                ProcessingResultEvent processingResultEvent = null;
                try {
                    File mask = new File(editedEvent.resultUri.getPath());
                    Uri uri = mResultEvent.resultUri;
                    if (mask.renameTo(new File(uri.getPath()))) {
                        processingResultEvent = new ProcessingResultEvent(editedEvent.sessionId, editedEvent.kind,
                                uri, editedEvent.remoteUri,
                                editedEvent.resultId, editedEvent.steps, editedEvent.faceFound);
                    } else {
                        throw new CouldNotOpenImageException();
                    }
                } catch (Throwable th) {
                    error = th;
                }
                return processingResultEvent;
            }

            @Override
            protected void onPostExecute(ProcessingResultEvent processingResultEvent) {
                // Nothing happens if the activity is gone or the task was cancelled.
                if (UtilsCommon.isDestroyed(ResultActivity.this) || isCancelled()) {
                    return;
                }
                // On failure the error is shown and the photo chooser reopens for the same
                // template; mEditMaskResultEvent is cleared only on success. showContent runs in
                // both cases.
                if (processingResultEvent == null) {
                    ErrorHandler.showError(getApplicationContext(), error);
                    Intent intent = NewPhotoChooserActivity
                            .createIntent(ResultActivity.this, mTemplate);
                    attachThemeExtra(intent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    mEditMaskResultEvent = null;
                    mResultEvent = processingResultEvent;
                }
                ResultActivity.this.showContent();
            }
        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR, editedEvent);
    }

    /**
     * Applies the postprocessing choice in the background through resultInfo.applyLastResult and
     * times it from this call to onPostExecute; for example, a start at 10000 ms and a finish at
     * 10850 ms reports 850. Failure is handled as in applyEditMaskResult.
     */
    private void applyPostprocessingResult(final ResultInfo resultInfo, final Postprocessing.Kind kind) {
        final long currentTimeMillis = System.currentTimeMillis();
        new AsyncTask<ResultInfo, Void, ProcessingResultEvent>() {
            private volatile Throwable error;
            @Override
            protected ProcessingResultEvent doInBackground(ResultInfo... params) {
                ProcessingResultEvent processingResultEvent = null;
                try {
                    processingResultEvent = resultInfo.applyLastResult();
                } catch (Throwable th) {
                    error = th;
                }
                return processingResultEvent;
            }

            @Override
            protected void onPostExecute(ProcessingResultEvent processingResultEvent) {
                if (UtilsCommon.isDestroyed(ResultActivity.this) || isCancelled()) {
                    return;
                }
                if (processingResultEvent == null) {
                    ErrorHandler.showError(getApplicationContext(), error);
                    Intent intent = NewPhotoChooserActivity
                            .createIntent(ResultActivity.this, mTemplate);
                    attachThemeExtra(intent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    long time = System.currentTimeMillis() - currentTimeMillis;
                    ResultInfo.PostprocessingPosition appliedPosition = resultInfo.getSelectedEffectPosition();
                    // Kept so that a later cancel of the postprocessing screen can report the
                    // effect applied last.
                    mLastPostprocessingTemplateLegacyId = appliedPosition.effectLegacyId;
                    AnalyticsEvent.postprocessingApplied(ResultActivity.this, mTemplate.getProcessingLegacyId(), appliedPosition.effectLegacyId,
                            appliedPosition.effectPosition, time,
                            kind == Postprocessing.Kind.EFFECTS ? appliedPosition.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.toString().toLowerCase(Locale.US),
                            mTemplate instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                            resultInfo.getLastResultEvent().resultId);
                    // Clearing the pending @State fields stops onCreate from applying this result
                    // again after a recreation.
                    mReturnResultInfo = null;
                    mReturnPostprocessingKind = null;
                    pendingFlag = null;
                    mResultEvent = processingResultEvent;
                }
                ResultActivity.this.showContent();
            }
        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR, resultInfo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // cropModels is written after the parent call, under the key onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putParcelableArray(CropNRotateModel.TAG, cropModels);
    }

    @Override
    public void onPause() {
        // Set before the parent call, so handlers that run from now on see the paused state.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        isPaused = false;
        super.onResume();
        // A deferred error is replayed now that isPaused is false; handle may finish the activity
        // or start another screen.
        if (mErrorEvent != null) {
            handle(mErrorEvent);
            mErrorEvent = null;
        }
        View add = findViewById(R.id.add);
        // An add view left hidden is made visible again and forces showContent to rebuild the
        // result fragment.
        if (add != null && add.getVisibility() != View.VISIBLE) {
            add.setVisibility(View.VISIBLE);
            pendingRefresh = true;
        }
        if (pendingRefresh) {
            showContent();
        }
        // A result that arrived while paused is shown now by dropping the progress event.
        if (mNeedShowResult) {
            mProcessingProgressEvent = null;
            showContent();
        }
    }

    @Override
    public void onStop() {
        // Has an effect only while the activity is finishing.
        super.onStop();
        cancelProcessingOnExit();
    }

    @Override
    public void onDestroy() {
        cancelProcessingOnExit();
        super.onDestroy();
    }

    /**
     * Cancels the session when the activity is finishing and the held result is missing or belongs
     * to another session. For example, backing out at 40% progress cancels mSessionId, while
     * finishing with that session's own result does nothing. After the share screen was opened,
     * mSessionId is new, so finishing cancels that id.
     */
    public final void cancelProcessingOnExit() {
        if (shouldCancelOnExit) {
            if (isFinishing() && (!hasResultEvent() || mSessionId != mResultEvent.sessionId)) {
                shouldCancelOnExit = false;
                OpeProcessor.cancelProcessing(this, mSessionId);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Any drawer item except about suppresses the rate-us dialog, and the item is always
        // reported as handled.
        if (menuItem.getItemId() != R.id.about) {
            mDontShowRateUsDialog = true;
        }
        super.onNavigationItemSelected(menuItem);
        return true;
    }
}
