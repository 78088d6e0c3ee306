/*
 * Shows a finished photo, GIF or video result and lets the user save it to the gallery, share it
 * to another app, or post it as a composition. Long work runs in services (Share,
 * DownloadToGallery) or over Retrofit, and the results come back as sticky EventBus events.
 * Handlers accept an event only when its session id matches: mSessionId for share and composition
 * events, mInputSessionId for downloads. A share first renders a local file, and the ShareEvent
 * handler stores its URIs and calls shareToApp again to send it. Most state is kept across
 * recreation through the @State fields.
 */
package com.norvenia.photolab.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.creepyartist.R;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.portrait.ShareActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.DownloadDoneEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;
import com.norvenia.photolab.fragments.ConfigAlertDialogFragment;
import com.norvenia.photolab.fragments.CreatedDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.fragments.ShareToInstagramDialogFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Alert;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.services.ShareCacheCleanerService;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.File;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Save and Share Photo activity
 */
public class ShareActivity extends ToolbarActivity implements Utils.OnResultCheckFileExists {

    public static final String TAG = UtilsCommon.getTag(ShareActivity.class);

    /**
     * Last "saved" toast. onPause hides it and onResume can show it again, so it is not lost while
     * the screen is paused.
     */
    public ToastCompat lastToast;
    /**
     * Time the download toast was last triggered. onResume sets it to 0 after re-showing, so the
     * next onPause drops the toast.
     */
    public long lastToastShownTime;
    public boolean isResumed = false;
    /**
     * Background existence check on the result file. It starts on each resume and is cancelled on
     * pause if still running.
     */
    public Utils.CheckFileExists fileExistsCheckTask;

    @State
    public TemplateModel mTemplate;

    @State
    public ProcessingResultEvent mProcessingResult;

    @State
    public boolean mWatermarkRemoved;

    /**
     * Session id the activity was launched with. Download requests and the download-done filter
     * use this id.
     */
    @State
    public double mInputSessionId;

    /**
     * Session of the current share run. shareToApp assigns a fresh id, and share, composition and
     * cancel handling match against it.
     */
    @State
    public double mSessionId;

    @State
    public String mCelebrityJson;
    /**
     * Parsed from mCelebrityJson in every onCreate. It is not saved itself, and stays null when no
     * crop model carried celebrity data.
     */
    public ImageSearchAPI.Celebrity celebrity;

    @State
    public Uri mLocalWithStickersUri;

    @State
    public Uri mLocalVideoWithStickersUri;

    @State
    public Uri mLocalNoWmWithStickersUri;

    @State
    public Uri mLocalNoWmVideoWithStickersUri;

    /**
     * Remembers whether the pending save was manual, so the permission callback can repeat the
     * same kind of save.
     */
    @State
    public boolean mSecondSaveToDevice;

    @State
    public boolean mEmbeddedWm;

    @State
    public String mDownloadedFilePath;

    @State
    public CompositionModel mCreatedComposition;

    @State
    public String mFrom;

    public VideoAdsClient videoAdsClient;

    @State
    public boolean mEmotionClosed;

    @State
    public Emotion mEmotion;

    @State
    public Bundle mCollageExtras;

    /**
     * Per-result share settings, recomputed in onCreate. Null when the settings give none for
     * these steps.
     */
    public Settings.CustomShare customShare;

    /**
     * Set only in onResume, so during the first onCreate it is still false and an automatic save
     * is deferred.
     */
    public boolean saveOnResumeReady;
    /**
     * Save deferred from onCreate. onResume clears it before running it, so it runs at most once.
     */
    public Runnable pendingSaveAction;

    @State
    public String mNeuroPortraitStyleId;

    @State
    public String mNeuroPortraitLayoutId;

    @Override
    public void showInitialTitle() {
        setTitleResource(R.string.save_share_title);
        showNavigationButton(R.drawable.ic_back);
    }

    /**
     * Posts the result as a composition, or reopens an existing one, after three limits pass: a
     * step may take at most 3 photos, the result at most 8 photos, and the step count must be
     * within the configured limit. An existing composition is checked on the server first.
     * Otherwise the user must have a token, or is sent to log in; on success the login result
     * calls this method again.
     */
    public void postComposition() {
        if (!fitsMaxPhotos()) {
            String text = getString(R.string.mixes_cant_create, 3);
            Utils.showToast(this, text, ToastType.MESSAGE);
            return;
        }

        if (!(mProcessingResult.getPhotoCount() <= 8)) {
            String text = getString(R.string.post_process_max_photos, 8);
            Utils.showToast(this, text, ToastType.MESSAGE);
            return;
        }

        if (withinStepsLimit()) {
            // Stops any queued collage update before the composition flow starts.
            cancelPendingFragmentUpdate();

            if (mCreatedComposition != null) {
                final ProgressDialogFragment dialog =
                        ProgressDialogFragment.show(this, ShareActivity.this.getSupportFragmentManager(), R.string.share_wait);

                if (dialog != null) {
                    dialog.onCancelListener = progressCancelListener;
                }

                RestClient.getClient(this)
                        .fetchDoc(mCreatedComposition.id)
                        .enqueue(new Callback<CompositionAPI.Doc>() {
                            @Override
                            public void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> res) {
                                // The callback can arrive after the activity is gone, so nothing
                                // touches the UI then.
                                if (UtilsCommon.isDestroyed(ShareActivity.this)) return;

                                dismissProgressDialog();

                                // A 404 means the stored composition no longer exists. Clearing it
                                // and recursing takes the create branch instead of showing a stale
                                // mix.
                                if (res.code() == 404) {
                                    // retry
                                    mCreatedComposition = null;
                                    postComposition();
                                } else if (ErrorHandler.handleResponseError(ShareActivity.this, res)) {
                                    CreatedDialogFragment.show(ShareActivity.this, mCreatedComposition);
                                    trackShare(null, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
                                if (UtilsCommon.isDestroyed(ShareActivity.this)) return;

                                dismissProgressDialog();

                                ErrorHandler.showError(ShareActivity.this, t, getCoordinatorLayout());
                            }
                        });
            } else {
                boolean tokenReady = UserToken.hasToken(getApplicationContext());
                if (!tokenReady) {
                    Intent intent = CompositionLoginActivity.createIntent(
                            ShareActivity.this, CompositionLoginActivity.From.Create,
                            -1, false
                    );
                    attachThemeExtra(intent);
                    // A RESULT_OK from this login request makes onActivityResult call
                    // postComposition again.
                    startActivityForResult(intent, 51735);
                }

                if (tokenReady) {
                    final Intent intent = CompositionPostActivity.createIntent(
                            ShareActivity.this, mSessionId,
                            mTemplate,
                            mProcessingResult,
                            mCollageExtras,
                            mFrom
                    );
                    attachThemeExtra(intent);

                    // Video results open without a shared-element transition. Other kinds animate
                    // the collage view under the "collage" transition name.
                    if (mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO) {
                        startActivityForResult(intent, 936);
                    } else {
                        View collageView = ShareActivity.this.findViewById(R.id.collageView);
                        Pair[] pairs = new Pair[1];
                        // When the collage view is missing, the single pair is null.
                        pairs[0] = collageView != null ? new Pair<>(collageView, "collage") : null;

                        ActivityOptionsCompat options =
                                Utils.createTransitionOptions(ShareActivity.this, pairs);

                        ActivityCompat.startActivityForResult(ShareActivity.this, intent, 936, options.toBundle());
                    }
                }
            }
        } else {
            // The toast text gets the configured step limit plus one.
            String message = getString(R.string.combo_max_steps_body, Settings.getConstructorMaxStepsCount(this) + 1);
            Utils.showToast(this, message, ToastType.TIP);
        }
    }

    /**
     * Returns a copy of the collage view's saved state, or null when the share fragment or its
     * collage view is not present. prepareForSave runs before saveState so the saved state
     * reflects it.
     */
    public final Bundle saveCollageState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ShareFragment shareFragment = (ShareFragment) fragment;
            CollageView mCollageView = shareFragment.collageView;
            Bundle bundle = null;
            if (mCollageView != null) {
                bundle = new Bundle();
                mCollageView.prepareForSave();
                mCollageView.saveState(bundle);
            }
            return bundle != null ? (Bundle) bundle.clone() : null;
        }
        return null;
    }

    /**
     * True only when the watermark was not removed by reward and the share fragment's collage view
     * currently has a watermark sticker.
     */
    public final boolean hasWatermarkSticker() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        return !mWatermarkRemoved
                && fragment instanceof ShareFragment
                && ((ShareFragment) fragment).collageView != null
                && ((ShareFragment) fragment).collageView.getWatermarkSticker() != null;
    }

    public final boolean dismissProgressDialog() {
        return ProgressDialogFragment.dismiss(ShareActivity.this.getSupportFragmentManager());
    }

    /**
     * Largest per-step photo count across all steps. Example: steps taking 1, 2 and 4 photos give
     * 4, which fails the limit of 3. No steps gives 0, which passes.
     */
    public boolean fitsMaxPhotos() {
        int maxPhotos = 0;
        for (CompositionStep templateModel : mProcessingResult.steps) {
            maxPhotos = Math.max(maxPhotos, templateModel.maxPhotos);
        }
        return maxPhotos <= 3;
    }

    /**
     * A limit of 0 or less means no limit. Example: with a limit of 3, four steps fail and three
     * pass.
     */
    public boolean withinStepsLimit() {
        int stepsCount = Settings.getConstructorMaxStepsCount(this);
        return !(stepsCount > 0 && mProcessingResult.steps.size() > stepsCount);
    }

    public final boolean isNeuroPortrait() {
        return NeuroPortraitHelper.isNeuroPortrait(mTemplate);
    }

    @Override
    public void trackBackPressed(boolean isUiBackPressed) {
        AnalyticsEvent.backPressed(this, isUiBackPressed);
    }

    /**
     * Removes the share fragment's queued updateRunnable from its collage view. Save, share and
     * composition posting call this before reading the collage or starting work.
     */
    public final void cancelPendingFragmentUpdate() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ShareFragment shareFragment = (ShareFragment) fragment;
            if (shareFragment.collageView != null) {
                shareFragment.collageView.removeCallbacks(shareFragment.updateRunnable);
            }
        }
    }

    /**
     * Cancel on a progress dialog cancels the Share job of the current mSessionId.
     */
    public ProgressDialogFragment.OnCancelListener progressCancelListener = new ProgressDialogFragment.OnCancelListener() {
        @Override
        public void onCancel() {
            Share.cancel(ShareActivity.this, mSessionId);
        }
    };

    @Override
    public void finish() {
        // Clears a pending reward so it is not delivered to a later subscriber.
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);

        // Returns the watermark state, the downloaded path and any created mix with its collage to
        // the caller. The caller can pass these back into buildLaunchIntent when it reopens this
        // screen.
        Intent intent = new Intent();
        intent.putExtra("wm_removed", mWatermarkRemoved);
        intent.putExtra("downloaded_path", mDownloadedFilePath);
        if (mCreatedComposition != null) {
            intent.putExtra("created_mix", mCreatedComposition);
            intent.putExtra("created_mix_collage", mCollageExtras);
        }
        setResult(Activity.RESULT_OK, intent);

        // finish always passes true, so the cache cleaner starts on every exit.
        cleanupCache(true);
        super.finish();
    }

    /**
     * Starts the share cache cleaner when called after a share, or when any of the four locally
     * rendered URIs has been set.
     */
    public void cleanupCache(boolean afterShare) {
        if (afterShare
                || !UtilsCommon.isEmpty(mLocalWithStickersUri)
                || !UtilsCommon.isEmpty(mLocalVideoWithStickersUri)
                || !UtilsCommon.isEmpty(mLocalNoWmWithStickersUri)
                || !UtilsCommon.isEmpty(mLocalNoWmVideoWithStickersUri)) {

            ShareCacheCleanerService.start(this);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(CompositionErrorEvent event) {
        // Ignores errors from other sessions and leaves their sticky events in place.
        if (UtilsCommon.isDestroyed(this) || event.sessionId != mSessionId) return;
        EventBus.getDefault().removeStickyEvent(event);

        // The toast appears only if dismissProgressDialog() returns true.
        if (dismissProgressDialog()) {
            Utils.showToast(this, "Composition create error: " + event.error.getMessage(), ToastType.ERROR);
        }
    }

    public static Intent createBaseIntent(Context context) {
        // Picks the portrait-only subclass when the app runs portrait-only.
        return new Intent(context, Utils.isPortraitOnly() ? ShareActivityPortrait.class : ShareActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the login screen started by postComposition.
        if (requestCode == 51735) {
            if (resultCode == Activity.RESULT_OK) {
                // Retries the post on a later main-loop message, and skips it if the activity is
                // gone by then.
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (UtilsCommon.isDestroyed(ShareActivity.this)) {
                                    return;
                                }
                                postComposition();
                            }
                        }
                );
            }
        } else if (requestCode == 936) {
            if (resultCode == Activity.RESULT_OK
                    && data != null
                    && data.hasExtra("created_mix")) {

                mCreatedComposition = data.getParcelableExtra("created_mix");
                trackShare(null, null);

                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!UtilsCommon.isDestroyed(ShareActivity.this)) {
                                    CreatedDialogFragment.show(ShareActivity.this, mCreatedComposition);
                                }
                            }
                        }
                );
            }
            // Cancelling the post screen also closes this screen.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else {
            // Any other request code goes to the share content fragment first and then to the base
            // class.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the content background before the share layout is inflated into the content frame
        // below.
        super.setContentBackground(R.color.default_background);

        if (UtilsCommon.hasLollipop() && coordinatorLayout != null) {
            coordinatorLayout.setTransitionGroup(true);
        }

        // A fresh launch reads everything from the intent, and a restored launch relies on the
        // @State fields. Either way, a missing session id or processing result finishes the
        // activity at once.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null || !extras.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }

            mInputSessionId = extras.getDouble("session_id", BaseEvent.DEFAULT_SESSION_ID);
            mProcessingResult = extras.getParcelable(ProcessingResultEvent.EXTRA);
            if (mProcessingResult == null) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }
            // The first crop model with non-empty celebrity data supplies mCelebrityJson. Null
            // entries are skipped.
            for (CropNRotateModel cropNRotateModel : mProcessingResult.getCropModels()) {
                if (cropNRotateModel != null) {
                    if (!TextUtils.isEmpty(cropNRotateModel.uriPair.mCelebrity)) {
                        mCelebrityJson = cropNRotateModel.uriPair.mCelebrity;
                        break;
                    }
                }
            }

            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            mFrom = extras.getString("from");

            // On a fresh instance the field is still false, so this takes the intent flag.
            mWatermarkRemoved |= extras.getBoolean("wm_removed");

            mDownloadedFilePath = TextUtils.isEmpty(mDownloadedFilePath) ?
                    extras.getString("downloaded_path") : mDownloadedFilePath;

            mEmotion = extras.getParcelable(Emotion.EXTRA);
            mCollageExtras = extras.getBundle("EXTRA_COLLAGE");

            mNeuroPortraitStyleId = extras.getString("neuro_portrait_style_id");

            mNeuroPortraitLayoutId = extras.getString("neuro_portrait_layout_id");

            // A previously created mix is reused only if its template models equal the current
            // steps and its collage bundle equals the current collage extras. Otherwise the screen
            // starts with no composition, so a mix made from a different edit is not reopened.
            final CompositionModel createdMix = extras.getParcelable("created_mix");
            final Bundle createdMixCollage = extras.getBundle("created_mix_collage");
            boolean created = createdMix != null;
            if (created && !createdMix.templateModels.equals(mProcessingResult.steps)) {
                created = false;
            }
            if (created && UtilsCommon.bundlesEqual(mCollageExtras, createdMixCollage)) {
                mCreatedComposition = createdMix;
            } else{
                mCreatedComposition = null;
            }

            // The result has an embedded watermark if any step's flags say so.
            mEmbeddedWm = false;
            for (TemplateModel templateModel : mProcessingResult.steps) {
                mEmbeddedWm |= templateModel.flags.embeddedWatermark;
            }
        } else if (mProcessingResult == null) {
            Log.e(TAG, "Empty ProcessingResult!");
            finish();
            return;
        }

        // Runs for both fresh and restored starts, because the parsed celebrity and the custom
        // share settings are not saved.
        celebrity = ImageSearchAPI.Celebrity.fromJson(mCelebrityJson);

        customShare = Settings.getCustomShare(this, mProcessingResult.steps, celebrity);
        // A custom share with no watermark also counts as embedded.
        mEmbeddedWm |= customShare != null && customShare.isNoWatermark();

        ViewGroup mContentFrame = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.share_activity, mContentFrame, true);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.share_content);
        // Result kinds with ordinals 0, 1 and 2 use the share fragment, and any other kind throws.
        // After a restore, the fragment manager's existing ShareFragment is kept if its tag and
        // result URI match. It is replaced only when it belongs to a different result.
        switch (mProcessingResult.kind.ordinal()) {
            case 0:
            case 1:
            case 2:
                if (!(fragment instanceof ShareFragment)
                        || !ShareFragment.TAG.equals(fragment.getTag())
                        || !mProcessingResult.resultUri.equals(fragment.getArguments() == null ? null :
                                fragment.getArguments().getParcelable("EXTRA_IMAGE_URI"))) {
                    fragment = ShareFragment.newInstance(mSessionId, mProcessingResult, mCollageExtras,
                            mWatermarkRemoved, mEmbeddedWm
                    );
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.share_content, fragment, ShareFragment.TAG);
                    ft.commit();
                }
                break;
            default:
                throw new IllegalStateException("event.kind");
        }

        if (savedInstanceState != null) {
            Fragment progressDF = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
            // A recreated dialog fragment does not keep the listener field, so it is attached
            // again after a restore.
            if (progressDF instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) progressDF).onCancelListener = progressCancelListener;
            }
        }

        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.share_list) == null) {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            // When the custom share promotes the dedicated Instagram button, the share list omits
            // that package.
            String ignoredPkg = customShare != null && customShare.isIgPromote(this) ?
                    "com.instagram.android" : null;

            fragment = ShareListFragment.newInstance(mTemplate, ignoredPkg);
            fragmentTransaction.add(R.id.share_list, fragment, ShareListFragment.TAG);
            fragmentTransaction.commit();
        }

        inflateToolbarMenu(R.menu.share);
        Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (UtilsCommon.isDestroyed(ShareActivity.this)) {
                    return false;
                }
                // A null item maps to 0, which matches no case. The download entry is a manual
                // save.
                switch (item == null ? 0 : item.getItemId()) {
                    case R.id.download:
                        saveToGallery(true, false);
                        return true;
                }
                return false;
            }
        };
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }

        if (isNeuroPortrait()) {
            View tryAnotherView = findViewById(R.id.neuro_portraits_try_another);
            tryAnotherView.setVisibility(View.VISIBLE);
            tryAnotherView.setOnClickListener((v) -> {
                // isRecentAction and updateActionTime stop rapid repeated taps from opening the
                // chooser twice.
                if (!UtilsCommon.isDestroyed(ShareActivity.this) && !isRecentAction()) {
                    updateActionTime();
                    Intent intent = NeuroPortraitHelper.builtPhotoChooserIntent(ShareActivity.this, false);
                    startActivity(intent);
                }
            });
        }

        if (customShare != null) {
            if (customShare.isIgPromote(this)) {
                View igButton = findViewById(R.id.share_to_ig);
                igButton.setVisibility(View.VISIBLE);
                igButton.setOnClickListener((v) -> {
                    if (UtilsCommon.isDestroyed(ShareActivity.this) || isRecentAction()) {
                        return;
                    }
                    ResolveInfo resolveInfo = ShareToInstagramDialogFragment.createInstagramResolveInfo(getPackageManager());
                    if (resolveInfo != null) {
                        // Shares through the same path as the share list, with an intent that has
                        // no stream yet. shareToApp adds the stream once the file exists.
                        shareToApp(createShareIntent(null), new AppShareItem(null, mProcessingResult.kind, resolveInfo));
                    }
                });
            }

            final Alert alert = customShare.shareAlert;
            // The config alert is shown only on a fresh start, not again after recreation.
            if (alert != null && alert.isValid() && savedInstanceState == null) {
                ConfigAlertDialogFragment.show(this, customShare.shareAlert, null,
                        true, ImageSearchAPI.Celebrity.getValue(celebrity)
                );
            }

            // Automatic saves happen only when nothing was downloaded yet. Because
            // saveOnResumeReady is still false here, the save is queued and runs in the first
            // onResume.
            if (customShare.isSaveOnShare() && TextUtils.isEmpty(mDownloadedFilePath)) {
                if (saveOnResumeReady) {
                    saveToGallery(false, true);
                } else {
                    pendingSaveAction = () -> {
                        if (!UtilsCommon.isDestroyed(ShareActivity.this)) {
                            saveToGallery(false, true);
                        }
                    };
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents flagged as coming from the foreground notification are not stored, so getIntent
        // keeps the original launch extras.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public void onPause() {
        isResumed = false;

        // The toast is hidden while paused. It is kept for re-showing only if it was triggered at
        // most 3000 ms ago. Example: a download finishing 1 s before pause keeps it, while one 5 s
        // earlier drops it.
        if (lastToast != null) {
            lastToast.cancel();

            if (System.currentTimeMillis() - lastToastShownTime > 3000) {
                lastToast = null;
            }
        }
        if (fileExistsCheckTask != null && !fileExistsCheckTask.isCancelled() &&
                fileExistsCheckTask.getStatus() != AsyncTask.Status.FINISHED) {

            fileExistsCheckTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted storage-write request with request code 31 repeats the save, using the
        // stored manual flag.
        if (!UtilsCommon.isDestroyed(this)
                && requestCode == 31
                && permissions.length > 0
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            saveToGallery(mSecondSaveToDevice, false);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        if (lastToast != null) {
            lastToast.show();
            lastToastShownTime = 0;
        }
        // Runs a deferred automatic save once. The field is cleared before running, so a save that
        // re-queues cannot loop.
        saveOnResumeReady = true;
        if (pendingSaveAction != null) {
            Runnable action = pendingSaveAction;
            pendingSaveAction = null;
            action.run();
        }

        // Re-checks on each resume that the result file still exists. An error reaches onResult
        // and closes the screen.
        fileExistsCheckTask = new Utils.CheckFileExists(mProcessingResult.resultUri, this);
        fileExistsCheckTask.execute();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Builds the launch intent under the keys onCreate reads. A created mix is reused only if it
     * still matches these steps and this collage.
     */
    public static Intent buildLaunchIntent(
            Context context,
            double sessionId,
            TemplateModel templateModel,
            ProcessingResultEvent processingResult,
            Bundle collageExtras,
            Bundle createdMixCollage,
            CompositionModel composition,
            boolean isWatermarkRemoved,
            String downloadedFile,
            String from,
            Emotion emotion,
            String neuroPortraitStyleId,
            String neuroPortraitLayoutId
    ) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, templateModel);
        intent.putExtra(ProcessingResultEvent.EXTRA, processingResult);
        intent.putExtra("EXTRA_COLLAGE", collageExtras);
        intent.putExtra("wm_removed", isWatermarkRemoved);
        intent.putExtra("created_mix", composition);
        intent.putExtra("created_mix_collage", createdMixCollage);
        intent.putExtra("downloaded_path", downloadedFile);
        intent.putExtra("from", from);
        intent.putExtra(Emotion.EXTRA, emotion);
        intent.putExtra("neuro_portrait_style_id", neuroPortraitStyleId);
        intent.putExtra("neuro_portrait_layout_id", neuroPortraitLayoutId);
        return intent;
    }

    /**
     * Saves the result to the gallery. Without storage permission it asks for it and stops, and
     * the permission callback calls it again. If a rendered local file exists it is saved as is;
     * otherwise the raw result and the current collage state are passed to the download service.
     */
    public void saveToGallery(boolean isManual, boolean postDownload) {
        cancelPendingFragmentUpdate();

        // Stored before the permission check so the retry after granting keeps the manual flag.
        mSecondSaveToDevice = isManual;
        if (!PermissionHelper.checkAndRequest(this, 31, true, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        trackShare(null, isManual);

        // An automatic save never shows the pro banner. A manual save shows it when settings
        // enable it, and then the service flag below is false.
        boolean buyPro = !postDownload && Settings.isShowPostdownloadGoProBanner(getApplicationContext());

        boolean hasWatermarkVersion = !UtilsCommon.isEmpty(mLocalWithStickersUri);

        DownloadToGallery.start(
                this, mInputSessionId,
                hasWatermarkVersion ? mLocalWithStickersUri : mProcessingResult.resultUri,
                hasWatermarkVersion ? null : saveCollageState(),
                !buyPro && !postDownload,
                postDownload,
                postDownload ? mDownloadedFilePath : null
        );

        if (buyPro) {
            startBuyPro("postdownload");
        }
    }

    @Override
    public void setAdsEnabled(boolean adsEnabled) {
        // Ads stay off on neuro-portrait results whatever the caller asks.
        super.setAdsEnabled(adsEnabled && !isNeuroPortrait());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(CompositionEvent event) {
        if (UtilsCommon.isDestroyed(this) || event.sessionId != mSessionId) return;

        mCreatedComposition = event.composition;
        // Removed by class, so any stored composition event and pending reward are both cleared.
        EventBus.getDefault().removeStickyEvent(CompositionEvent.class);
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
        dismissProgressDialog();
        CreatedDialogFragment.show(ShareActivity.this, mCreatedComposition);
    }

    /**
     * Builds a send intent with a caption, a title and an email subject. The stream is added only
     * when the URI is non-empty.
     */
    public Intent createShareIntent(Uri imageUri) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        if (!UtilsCommon.isEmpty(imageUri)) {
            addStreamExtra(sendIntent, imageUri);
        }
        final Resources r = getResources();
        String title = r.getString(
                R.string.share_server_caption,
                r.getString(R.string.app_name),
                BuildConfig.SHARE_CAPTION_VALUE
        );
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        sendIntent.putExtra(Intent.EXTRA_TITLE, title);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.email_subject, r.getString(R.string.app_name)));
        return sendIntent;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(DownloadDoneEvent event) {
        // Downloads are requested with the input session id, so this filter uses it rather than
        // the share session.
        if (UtilsCommon.isDestroyed(this) || event.sessionId != mInputSessionId) return;

        mDownloadedFilePath = event.file.getPath();

        EventBus.getDefault().removeStickyEvent(event);
        // Automatic downloads record the path but show no toast.
        if (event.autoDownload) return;

        lastToastShownTime = System.currentTimeMillis();

        // An existing toast is reused. If the screen is paused, onResume shows it later.
        if (lastToast == null) {
            lastToast = DownloadToGallery.createSavedToast(this, mProcessingResult.kind);
        }
        if (isResumed) {
            lastToast.show();
        }
    }

    /**
     * Turns a file URI into a shareable content URI and grants the target permission to read it;
     * other schemes are attached unchanged. The URI must be non-null.
     */
    public Intent addStreamExtra(Intent intent, Uri imageUri) {
        if ("file".equals(imageUri.getScheme())) {
            File file = new File(imageUri.getPath());
            Context appContext = getApplicationContext();
            Uri contentUri = Utils.getShareUri(appContext, file);
            Utils.grantUriPermission(appContext, intent, contentUri);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        return intent;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(RewardedEvent event) {
        if (UtilsCommon.isDestroyed(this)) return;

        // Computed before the flag changes, so only the first reward, while a watermark was still
        // on, triggers the automatic save.
        boolean save = customShare != null && customShare.isSaveOnShare() &&
                !mWatermarkRemoved;
        mWatermarkRemoved = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ((ShareFragment) fragment).onWatermarkRemoved();
        }
        if (save) {
            saveToGallery(false, true);
        }
    }

    /**
     * Sends the result to one app. If the needed local file is not rendered yet, it shows a
     * progress dialog, starts the Share service under a new session and returns. The ShareEvent
     * handler later stores the URIs and calls this again, and then the file is sent.
     */
    public void shareToApp(final Intent sendIntent, final AppShareItem item) {
        cancelPendingFragmentUpdate();

        String target = item.resolveInfo.activityInfo != null && item.resolveInfo.activityInfo.applicationInfo != null ?
                item.resolveInfo.activityInfo.applicationInfo.packageName : null;

        // A GIF result shared as video needs the separately rendered video file.
        final boolean isChoosedNotVideo = mProcessingResult.kind == ProcessingResultEvent.Kind.GIF &&
                item.kind == ProcessingResultEvent.Kind.VIDEO;
        // The watermark-free files are used only when the target accepts files directly and a
        // watermark sticker is present.
        boolean removeWatermark = ShareHelper.canShareFileDirectly(target) && hasWatermarkSticker();
        final Uri shareUri = removeWatermark ? mLocalNoWmWithStickersUri : mLocalWithStickersUri;
        final Uri shareVideoUri = removeWatermark ? mLocalNoWmVideoWithStickersUri : mLocalVideoWithStickersUri;

        if (UtilsCommon.isEmpty(shareUri) ||
                isChoosedNotVideo && UtilsCommon.isEmpty(shareVideoUri)) {
            final ProgressDialogFragment progressDF = ProgressDialogFragment.show(this, getSupportFragmentManager(), R.string.share_wait);
            if (progressDF != null) {
                progressDF.onCancelListener = progressCancelListener;
            }

            String suffix = mProcessingResult.kind == ProcessingResultEvent.Kind.GIF ?
                    ".gif" : mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO ?
                    ".mp4" : ".jpg";
            // Only letters and underscores of the legacy id are kept, after spaces become
            // underscores: "Pop Art 2" gives "Pop_Art_". A date stamp and the kind's extension
            // follow.
            String filename = "PhotoLab_app_" + mTemplate.legacyId.replace(' ', '_').replaceAll("[^A-Za-z_]", "") + "_" + Storage.FILE_NAME_DATE_FORMAT.format(System.currentTimeMillis()) + suffix;
            final Bundle collageState = saveCollageState();
            // The new session id lets the Share events be matched to this run.
            mSessionId = BaseEvent.newSessionId();
            Share.start(this, mProcessingResult.resultUri, shareUri, collageState, filename,
                    mSessionId, isChoosedNotVideo, removeWatermark, sendIntent, item);
            return;
        }

        final Uri usedUri = isChoosedNotVideo ? shareVideoUri : shareUri;

        try {
            // When the direct file share succeeds, it is tracked and no intent is sent.
            if (ShareHelper.canShareFileDirectly(target)
                    && ShareHelper.shareFileDirectly(this, usedUri.getPath(), Settings.getShareIgTag(this))) {
                trackShare(item.resolveInfo, null);
                return;
            }

            // Share as video or image, not as gif!
            sendIntent.setType((isChoosedNotVideo || mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO) ?
                    "video/*" : "image/*");
            addStreamExtra(sendIntent, usedUri);
            sendIntent.setClassName(target, item.resolveInfo.activityInfo.name);

            if (ShareHelper.isSnapchat(target)) {
                final String sharedUrl;
                // The link comes from the created composition, or from the template composition
                // when all of its steps are present. Otherwise a store page link is used.
                if (mCreatedComposition != null) {
                    sharedUrl = mCreatedComposition.docShareUrl;
                } else if (mTemplate instanceof CompositionModel &&
                        mProcessingResult.steps.size() == ((CompositionModel) mTemplate).templateModels.size()) {
                    sharedUrl = ((CompositionModel) mTemplate).docShareUrl;
                } else {
                    sharedUrl = null;
                }

                String link = TextUtils.isEmpty(sharedUrl) ? "https://play.google.com/store/apps/details?id=com.norvenia.creepyartist" : sharedUrl;

                ShareHelper.putSnapchatExtras(this, sendIntent, null, link, getString((R.string.share_to_snapchat_caption)), null, null, null, null, null);
            }

            if (ShareHelper.isInstagram(target)) {
                boolean isInnerDialog = ShareToInstagramDialogFragment.isStubResolveInfo(item.resolveInfo);
                // The dialog is shown for the stub resolve info, when settings enable it, or when
                // a celebrity is known. A title and message are filled only when a tag exists.
                if (isInnerDialog || Settings.isShowIgShareDialog(this) || celebrity != null) {
                    String shareIgTag = Settings.CustomShare.getShareIgTag(customShare, celebrity);
                    String title = null, message = null;
                    if (!TextUtils.isEmpty(shareIgTag)) {
                        title = LocalizedString.getLocalized(this, customShare.igTagTitle);
                        message = LocalizedString.getLocalized(this, customShare.igTagMessage);
                        if (!TextUtils.isEmpty(message)) {
                            // The message is a format string that receives the celebrity value.
                            message = String.format(Locale.US, message, ImageSearchAPI.Celebrity.getValue(celebrity));
                        }
                    }

                    ShareToInstagramDialogFragment.show(this, sendIntent, mTemplate.legacyId, shareIgTag,
                            isInnerDialog, title, message);
                } else {
                    startActivity(sendIntent);
                }
            } else {
                startActivity(sendIntent);
            }

            trackShare(item.resolveInfo, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(final ShareErrorEvent event) {
        if (UtilsCommon.isDestroyed(this) || event.sessionId != mSessionId) return;

        EventBus.getDefault().removeStickyEvent(event);
        // The error is shown only when the dismiss call returns true.
        if (dismissProgressDialog()) {
            ErrorHandler.showError(getApplicationContext(), event.error);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(final ShareEvent event) {
        // Ignored for other sessions. The sticky event is removed, and the flow stops unless
        // dismissProgressDialog() returns true.
        if (UtilsCommon.isDestroyed(this) || event.sessionId != mSessionId) return;

        EventBus.getDefault().removeStickyEvent(ShareEvent.class);

        if (!dismissProgressDialog())
            return;

        final Uri newImageUri = event.imageUri;
        Log.i(TAG, "share link: " + newImageUri);

        if (UtilsCommon.isEmpty(newImageUri)) {
            Utils.showMessage(this, R.string.share_error);
            return;
        }

        // Editable results fill the watermark-free URIs, and the others fill the watermarked ones.
        // The next shareToApp call then finds a non-empty URI and sends the file.
        if (event.editable) {
            mLocalNoWmWithStickersUri = newImageUri;
            mLocalNoWmVideoWithStickersUri = event.contentUri;
        } else {
            mLocalWithStickersUri = newImageUri;
            mLocalVideoWithStickersUri = event.contentUri;
        }

        ActivityInfo activityInfo = event.shareItem.resolveInfo.activityInfo;
        // Every target except Instagram gets a centered caption toast, lifted by the toolbar
        // height.
        if (activityInfo == null || activityInfo.applicationInfo == null ||
                !ShareHelper.isInstagram(activityInfo.applicationInfo.packageName)) {

            String msg = getString(R.string.share_toast, BuildConfig.SHARE_CAPTION_VALUE);
            View toastView = getLayoutInflater().inflate(R.layout.share_toast, null, false);
            ((TextView) toastView).setText(msg);

            ToastCompat toast = Utils.showToast(this, msg, ToastType.MESSAGE);
            toast.setView(toastView);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
                    -getResources().getDimensionPixelSize(R.dimen.toolbar_height));
            toast.show();
        }

        shareToApp(event.intent, event.shareItem);
    }

    /**
     * Logs one share or save event for the template type: composition, constructor, neuro portrait
     * or plain result. A null resolveInfo is logged as "composition" when isSaveOnly is null and
     * as "download" otherwise. Compositions and plain results may also log a combo event for extra
     * steps.
     */
    public final void trackShare(ResolveInfo resolveInfo, Boolean isSaveOnly) {
        CompositionModel composition = null;
        boolean fullComboEvent = true;

        if (mTemplate instanceof CompositionModel) {
            composition = (CompositionModel) mTemplate;

            AnalyticsEvent.compositionShared(this, mTemplate.getAnalyticId(),
                    resolveInfo == null ? (isSaveOnly == null ? "composition" : "download") : resolveInfo.activityInfo.applicationInfo.packageName,
                    hasWatermarkSticker(), mFrom,
                    composition.source,
                    composition.tag,
                    composition.noAdPosition
            );
        } else if (mTemplate instanceof ConstructorModel) {
            fullComboEvent = false;
            ConstructorModel constructorModel = (ConstructorModel) mTemplate;
            int currentPosition = constructorModel.getAnalyticsActiveIndex();
            AnalyticsEvent.constructorShared(this,
                    constructorModel.getStepLegacyId(currentPosition),
                    resolveInfo != null ? resolveInfo.activityInfo.applicationInfo.packageName : (isSaveOnly == null ? "composition" : "download"),
                    hasWatermarkSticker(), resolveInfo == null,
                    currentPosition,
                    constructorModel.getAnalyticsMaxStepsIndex()
            );
        } else if (isNeuroPortrait()) {
            fullComboEvent = false;

            AnalyticsEvent.setEditorResult(5);
            // report the pending editor result before the share event
            if (AnalyticsEvent.editorResult != -1) {
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(this);
                EventParams.Builder builder = EventParams.builder();
                builder.put("result", Integer.toString(AnalyticsEvent.editorResult));
                manager.logEvent("neuro_portraits_editor_closed", builder.build(), false, false);
                AnalyticsEvent.editorResult = -1;
            }
            AnalyticsEvent.resultShared(this, mNeuroPortraitStyleId,
                    resolveInfo != null ? resolveInfo.activityInfo.applicationInfo.packageName : (isSaveOnly == null ? "composition" : "download"),
                    hasWatermarkSticker(), "neuro_portraits",
                    resolveInfo == null && isSaveOnly != null && isSaveOnly,
                    mNeuroPortraitLayoutId
            );
        } else {
            AnalyticsEvent.resultShared(this, mTemplate.getProcessingLegacyId(),
                    resolveInfo != null ? resolveInfo.activityInfo.applicationInfo.packageName : (isSaveOnly == null ? "composition" : "download"),
                    hasWatermarkSticker(), mFrom,
                    resolveInfo == null && isSaveOnly != null && isSaveOnly,
                    mProcessingResult.resultId
            );
        }

        // Logs a combo event when the processing has more or fewer steps than the template covers.
        // Up to three extra step ids are taken from the last step backwards.
        if (fullComboEvent) {
            int analyticStepsCount = composition != null ? composition.templateModels.size() : 1;
            int processingStepsCount = mProcessingResult.steps.size();
            if (analyticStepsCount != processingStepsCount) {
                final String[] steps = new String[3];
                // Example: five steps with a non-composition template (count 1) give steps 4, 3
                // and 2. Two steps give step 1 then stop, leaving the last two entries null.
                int si = processingStepsCount - 1;

                for (int i = 0; i < steps.length; i++) {
                    if (si < analyticStepsCount) break;
                    steps[i] = mProcessingResult.steps.get(si).legacyId;
                    si--;
                }

                AnalyticsEvent.comboShared(this, mTemplate.getProcessingLegacyId(),
                        resolveInfo == null ? (isSaveOnly == null ? "composition" : "download") : resolveInfo.activityInfo.applicationInfo.packageName,
                        composition == null ? "fx" : "composition",
                        steps[0], steps[1], steps[2]
                );
            }
        }
    }

    @Override
    public void onResult(Throwable status) {
        if (UtilsCommon.isDestroyed(this)){
            return;
        }
        if (status != null) {
            if (mInputSessionId != BaseEvent.DEFAULT_SESSION_ID) {
                EventBus.getDefault().postSticky(new ProcessingErrorEvent(mInputSessionId, status));
            }
            finish();
        }
    }
}
