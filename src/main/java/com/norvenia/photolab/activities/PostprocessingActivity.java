/*
 * Shows a large preview of a processing result above a list fragment of effects, and runs the
 * chosen effect through OpeProcessor. Each run gets a fresh session id in mSessionId. The outcome
 * comes back as a sticky EventBus event on the main thread, and that event is accepted only when
 * its session id matches. Accepted results are cached in mPostprocessingResults by effect legacy
 * id, and the cache travels through onSaveInstanceState as a nested Bundle. Every change to the
 * selection or the result goes through onResultInfoChanged, which refreshes the preview, the
 * progress view and the list.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.controls.tutorial.EffectsListTutorial;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.PostprocessingListFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Applies postprocessing effects (the kind's tabs of templates) to a result. Each effect runs as
 * a processing session of OpeProcessor on the main result; results are kept per effect, so going
 * back to an effect shows it at once. Done returns RESULT_OK, back RESULT_CANCELED, both with the
 * ResultInfo (the main result, the last result shown and the selection) and the kind.
 */
public class PostprocessingActivity extends ToolbarActivity {

    public static final String TAG = UtilsCommon.getTag(PostprocessingActivity.class);
    /** Tutorial name of the effects list on this screen. */
    public static final String TUTORIAL_TAG = "postprocessing";
    /**
     * Tutorial flag name for the long-press hint. showEffectsListTutorial sets it and
     * isEffectsHintShown reads it.
     */
    public static final String EFFECTS_HINT_TAG = "postprocessing_effects_hint";

    @State
    public ResultInfo mResultInfo;
    @State
    public TemplateModel mTemplateModel;
    @State
    public Postprocessing.Kind mKind;
    @State
    public AdType mAdType;
    /** Session of the effect being processed, -1 when none runs. */
    @State
    public double mSessionId = -1;
    /** Results of the effects applied so far, by the effect's legacy id (kept in onSaveInstanceState). */
    public HashMap<String, ProcessingResultEvent> mPostprocessingResults = new HashMap<>();

    public ImageView previewView;
    public View progressView;
    /**
     * Non-null only while the effects tutorial popup is on screen. Its dismiss listener and
     * onDestroy set it back to null.
     */
    public PopupWindow tutorialPopup;

    /**
     * The casts pick the Parcelable overload of putExtra, so onCreate can read kind and adType
     * back with getParcelable.
     */
    public static Intent createIntent(Context context, ProcessingResultEvent resultEvent, TemplateModel template,
                                      ResultInfo resultInfo, Postprocessing.Kind kind, AdType adType, boolean fromResult) {
        Intent intent = getLaunchIntent(context);
        intent.putExtra(ProcessingResultEvent.EXTRA, resultEvent);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(ResultInfo.EXTRA, resultInfo);
        intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) kind);
        intent.putExtra(AdType.EXTRA, (Parcelable) adType);
        intent.putExtra("from_result", fromResult);
        return intent;
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PostprocessingActivity.class);
    }

    @Override
    public int getBaseContentLayout() {
        return R.layout.postprocessing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentBackground(R.color.default_background);
        setTitleResource(R.string.result_title);
        showNavigationButton(R.drawable.ic_back);

        // A null mResultInfo means no saved state filled it, so the inputs are read from the
        // launch extras.
        if (mResultInfo == null) {
            Bundle extras = getIntent().getExtras();
            ProcessingResultEvent resultEvent = extras == null ? null : extras.getParcelable(ProcessingResultEvent.EXTRA);
            mTemplateModel = extras == null ? null : extras.getParcelable(TemplateModel.EXTRA);
            mKind = extras == null ? null : extras.getParcelable(Postprocessing.Kind.EXTRA);
            mAdType = extras == null ? null : extras.getParcelable(AdType.EXTRA);
            mResultInfo = extras == null ? null : extras.getParcelable(ResultInfo.EXTRA);
            // A ResultInfo extra is used when present. Otherwise one is built from the result
            // event, and with neither the value stays null.
            if (mResultInfo == null && resultEvent != null) {
                mResultInfo = new ResultInfo(resultEvent);
            }
            // Without a result or a kind there is nothing to show. The return also skips the menu
            // setup, so done() is never reachable with a null mResultInfo.
            if (mResultInfo == null || mKind == null) {
                finish();
                return;
            }
        }

        if (savedInstanceState != null) {
            Bundle results = savedInstanceState.getBundle("postprocessing_results");
            if (results != null) {
                // The nested bundle needs the app's class loader to unmarshal
                // ProcessingResultEvent. Without it, getParcelable can fail to find the class.
                results.setClassLoader(ProcessingResultEvent.class.getClassLoader());
                for (String key : results.keySet()) {
                    mPostprocessingResults.put(key, results.getParcelable(key));
                }
            }
        }

        previewView = findViewById(R.id.preview_large);
        progressView = findViewById(R.id.progress);
        showLastResult();

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the list, so adding it again
        // would stack a second copy.
        if (!(fm.findFragmentById(R.id.bottom_fragment_container) instanceof PostprocessingListFragment)) {
            Bundle args = new Bundle();
            args.putParcelable(TemplateModel.EXTRA, mTemplateModel);
            args.putParcelable(Postprocessing.Kind.EXTRA, mKind);
            args.putParcelable(ResultInfo.EXTRA, mResultInfo);
            Fragment fragment = new PostprocessingListFragment();
            fragment.setArguments(args);
            fm.beginTransaction().add(R.id.bottom_fragment_container, fragment, PostprocessingListFragment.TAG).commit();
        }

        inflateToolbarMenu(R.menu.postprocessing);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener((MenuItem item) -> {
                if (item.getItemId() == R.id.menu_done && !UtilsCommon.isDestroyed(this)) {
                    done();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle results = new Bundle();
        // Each cached event is stored under its legacy id. An empty map writes an empty bundle,
        // which onCreate reads back as no entries.
        for (java.util.Map.Entry<String, ProcessingResultEvent> entry : mPostprocessingResults.entrySet()) {
            results.putParcelable(entry.getKey(), entry.getValue());
        }
        outState.putBundle("postprocessing_results", results);
    }

    public final PostprocessingListFragment getListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bottom_fragment_container);
        // Null when the container holds no fragment or a different one.
        return fragment instanceof PostprocessingListFragment ? (PostprocessingListFragment) fragment : null;
    }

    /** Returns the applied result; waits while an effect is still being processed. */
    public void done() {
        // While an effect is still processing, the result is not final, so the user gets a "wait"
        // toast and the screen stays open.
        if (mResultInfo.isInProgress()) {
            Utils.showToast(this, R.string.share_wait, com.norvenia.stickers.utils.toast.ToastType.MESSAGE);
            return;
        }
        setResult(RESULT_OK, createResultData());
        finish();
    }

    public final Intent createResultData() {
        Intent data = new Intent();
        data.putExtra(ResultInfo.EXTRA, mResultInfo);
        data.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mKind);
        return data;
    }

    @Override
    public void onBackPressed() {
        // The running session is cancelled and mSessionId is reset before leaving, so a late
        // result cannot be applied. The cancel result carries the same data as done().
        cancelRunningEffect();
        setResult(RESULT_CANCELED, createResultData());
        super.onBackPressed();
    }

    public void applyEffect(ResultInfo.PostprocessingPosition position, boolean force, View sharedView) {
        startEffect(position, null, force);
    }

    /** Applies a multi-template effect again with the given photos. */
    public void applyMultiTemplateEffect(ResultInfo.PostprocessingPosition position, CropNRotateModel[] models,
                                         boolean force, View sharedView) {
        startEffect(position, models, force);
    }

    /**
     * When no position is usable, the effect is cleared instead of run. Otherwise the previous
     * session is cancelled, the position is selected, and then a cached result is reused or a new
     * session starts. Example: the first tap on effect "a" starts a session, and handle() caches
     * its result under "a". A second tap with force false and no models finds that entry and shows
     * it at once.
     */
    public final void startEffect(ResultInfo.PostprocessingPosition position, CropNRotateModel[] models, boolean force) {
        if (UtilsCommon.isDestroyed(this) || mResultInfo == null) {
            return;
        }
        // Effect position 0 or no template means "no effect". The position is passed on as its tab
        // position, so the same tab stays selected.
        if (position.effectPosition == 0 || position.templateModel == null) {
            resetEffect(position);
            return;
        }
        cancelRunningEffect();
        mResultInfo.select(position);
        ProcessingResultEvent known = mPostprocessingResults.get(position.effectLegacyId);
        if (known != null && models == null && !force) {
            mResultInfo.setLastResult(known);
        } else {
            // The new id lets handle() ignore events of older sessions. The effect is always built
            // from the main result's event, so effects never stack on top of each other.
            mSessionId = BaseEvent.newSessionId();
            OpeProcessor.startFromResult(this, mSessionId, position.templateModel, mTemplateModel,
                    mResultInfo.mainProcessingResult.event, false, models);
        }
        // The refresh also runs while processing is under way, so the progress view appears
        // immediately.
        onResultInfoChanged();
    }

    /** Goes back to the main result; the tab stays selected. */
    public void resetEffect(ResultInfo.PostprocessingTabPosition tab) {
        if (mResultInfo == null) {
            return;
        }
        cancelRunningEffect();
        // With a null tab, the currently selected tab is used.
        ResultInfo.PostprocessingTabPosition from = tab != null ? tab : mResultInfo.getSelectedTabPosition();
        // Effect index 0 with null id and template marks the tab as having no effect applied.
        mResultInfo.select(new ResultInfo.PostprocessingPosition(from.tabPosition, from.tabLegacyId, 0, null, null));
        mResultInfo.setLastResult(null);
        onResultInfoChanged();
    }

    public final void cancelRunningEffect() {
        // -1 means nothing is running. Resetting it makes a second call a no-op and makes handle()
        // drop events of the cancelled session.
        if (mSessionId != -1) {
            OpeProcessor.cancelProcessing(this, mSessionId);
            mSessionId = -1;
        }
    }

    public final void onResultInfoChanged() {
        showLastResult();
        PostprocessingListFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.updateResultInfo(mResultInfo);
        }
    }

    /**
     * Safe to call before the views exist; it does nothing until previewView and mResultInfo are
     * set. The progress view is visible only while ResultInfo reports processing in progress.
     */
    public final void showLastResult() {
        if (previewView == null || mResultInfo == null) {
            return;
        }
        boolean inProgress = mResultInfo.isInProgress();
        if (progressView != null) {
            progressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
        Uri uri = mResultInfo.getLastResultEvent().resultUri;
        GlideUtils.load(Glide.with(this), uri).into(previewView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingResultEvent event) {
        // Sticky events can be delivered as soon as the subscriber registers, including events of
        // other or older sessions. The session check drops those. Removing the accepted event
        // stops it from being delivered again.
        if (UtilsCommon.isDestroyed(this) || event.sessionId != mSessionId) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        mSessionId = -1;
        // The result is cached under the effect selected when the session started. startEffect
        // selects it before it starts processing.
        ResultInfo.PostprocessingPosition selected = mResultInfo.getSelectedEffectPosition();
        if (selected.effectLegacyId != null) {
            mPostprocessingResults.put(selected.effectLegacyId, event);
        }
        // Each new result file is registered with PostprocessingCacheCleanerService, which
        // onDestroy calls when the screen finishes, passing the URI of the result being kept.
        PostprocessingCacheCleanerService.register(this, event.resultUri);
        mResultInfo.setLastResult(event);
        onResultInfoChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        if (UtilsCommon.isDestroyed(this) || event.sessionId != mSessionId) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        mSessionId = -1;
        ErrorHandler.showError(this, event.error);
        // After an error, the same tab falls back to the main result.
        resetEffect(mResultInfo.getSelectedTabPosition());
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the popup from outliving its window.
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
            tutorialPopup = null;
        }
        // Only a real finish cancels the session and cleans up. On a configuration change the
        // saved session id and cached results carry over, so the sticky result can still be picked
        // up after recreation.
        if (isFinishing()) {
            cancelRunningEffect();
            // The effect results that were not taken along are not needed any more.
            PostprocessingCacheCleanerService.clean(this, mResultInfo == null ? null
                    : mResultInfo.getLastResultEvent().resultUri);
        }
        super.onDestroy();
    }

    /** No tutorial over a closing screen or over another tutorial. */
    public boolean isTutorialBlocked() {
        return isFinishing() || tutorialPopup != null;
    }

    public boolean isEffectsHintShown() {
        return Utils.isTutorialShown(this, EFFECTS_HINT_TAG);
    }

    /**
     * Shows the effects list tutorial over the list; otherwise (tutorial already seen) only marks
     * the long-press hint as known.
     */
    public void showEffectsListTutorial(boolean isTutorial) {
        // With isTutorial false, the method returns without doing anything.
        if (!isTutorial) {
            return;
        }
        PostprocessingListFragment listFragment = getListFragment();
        View list = listFragment == null ? null : listFragment.effectList;
        View anchor = findViewById(R.id.base_content_parent);
        // Before the list fragment has its view, there is nothing to point at, so no popup is
        // shown.
        if (list == null || anchor == null) {
            return;
        }
        // Marked under the same name the list checks: the constructor's effects have their own.
        String tutorialTag = mTemplateModel instanceof ConstructorModel ? ConstructorActivity.TAG : TUTORIAL_TAG;
        tutorialPopup = EffectsListTutorial.showPopup(this, anchor, list, tutorialTag);
        // showPopup can return null. The hint is marked only when a popup actually appeared, and
        // the dismiss listener clears the field so isTutorialBlocked turns false again.
        if (tutorialPopup != null) {
            Utils.setTutorialShown(this, EFFECTS_HINT_TAG);
            tutorialPopup.setOnDismissListener(() -> tutorialPopup = null);
        }
    }
}
