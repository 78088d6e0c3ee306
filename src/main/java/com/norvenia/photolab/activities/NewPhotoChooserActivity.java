/*
 * Hosts the photo picking screen for one template or combo. onCreate reads the TemplateModel from
 * the intent or from saved state, picks one of three layouts, sizes and loads a collapsing preview
 * header (optionally with the source image and a looping result video), and then calls
 * setCameraMode to put either a gallery pager fragment or a camera preview fragment into
 * photo_chooser_pager_container. A chosen photo comes back through onPhotoChosen or
 * onPhotoChosenWithTransition and goes into startCrop or, in camera mode, straight into processing
 * and ResultActivity. For combos (CompositionModel), the toolbar menu and the counter views drive
 * like, bookmark, comment, repost, share, report and delete calls over RestClient, and
 * runAfterRefresh refetches the doc to resync the counters. Sticky EventBus events keep counts in
 * step with other screens, and most callbacks first check UtilsCommon.isDestroyed because they can
 * fire after the activity is gone.
 */
package com.norvenia.photolab.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingCompositionLayout;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingImageLayout;
import com.norvenia.photolab.controls.coordinatorlayout.ComboActionPanelTransformer;
import com.norvenia.photolab.controls.coordinatorlayout.PhotoChooserOverlayOffsetChangedListener;
import com.norvenia.photolab.controls.tutorial.PhotoChooserMultiMoveTutorialLayout;
import com.norvenia.photolab.controls.tutorial.PhotoChooserStarTutorialLayout;
import com.norvenia.photolab.controls.tutorial.ShowPopupRunnable;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.events.NewRepostEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.fragments.DeleteDialogFragment;
import com.norvenia.photolab.fragments.NationsWarningDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragment;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.PhotoChooserWebTutorialDialogFragment;
import com.norvenia.photolab.fragments.PhotoMultiListFragment;
import com.norvenia.photolab.fragments.ProCompositionFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ShareBottomSheetDialogFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.stubs.AdPreloadManagerStub;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.video.VideoPlayerFactory;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the client of both the gallery pager fragment and the camera preview fragment;
 * setCameraMode hands this activity to whichever of the two it installs or finds already in the
 * container.
 */
public class NewPhotoChooserActivity extends UploaderSensitiveActivity
        implements PhotoChooserPagerFragment.PhotoChooserClient, PhotoChooserPagerFragment.OnCameraClickProcessor {
    public static final String LOG_TAG = UtilsCommon.getTag(NewPhotoChooserActivity.class);
    /**
     * Static, so the video sound choice is shared by every instance of the screen in the process;
     * getSoundVolume maps it to a volume and toggleSound flips it, and onResume resyncs controls
     * because another instance may have changed it.
     */
    public static boolean sSoundEnabled = false;

    /**
     * Copy of the start_camera extra, assigned once in onCreate; unlike mInCamera it is not
     * changed again in this class, and processCameraClick switches to the camera only when it is
     * set.
     */
    public boolean mStartCamera;
    public VideoAdsClient mVideoAdsClient;
    public boolean mLockProCombo;
    public RewardedEvent mRewardedEvent;
    /**
     * Toolbar height in pixels from dimens; used in the header height sum and, negated, as the
     * toolbar bottom margin while in camera mode.
     */
    public int mToolbarHeight;
    /**
     * Added both to the vertical space reserved above the preview and to the collapsing header
     * height, so both size calculations stay consistent.
     */
    public int mExtraTopOffset;
    public PopupWindow mStarTutorialPopup;
    public AppBarLayout.OnOffsetChangedListener mOffsetChangedListener;
    public ViewVisibilitySwitcher mPreviewVisibilitySwitcher;
    /**
     * Non-null only while the lazy-init fallback posted in onCreate is pending; onInitComplete
     * cancels and clears it, and onResume uses its presence to defer ad preloading.
     */
    public Runnable mDelayedInitRunnable;
    /**
     * Set when onResume defers preloading; preloadAds clears it, so whichever runs first, the
     * 3-second post or onPause, does the preload and the other finds the flag false and skips it.
     */
    public boolean mAdPreloadPending;
    public PhotoChooserOverlayOffsetChangedListener mOverlayOffsetListener;
    /**
     * Crop models passed in the intent under CropNRotateModel.TAG. When present the screen edits
     * an existing selection: startCrop may return them straight to the caller or crop for result,
     * and ad preloading and the nations warning are skipped.
     */
    public CropNRotateModel[] mCropModels;
    /**
     * Checked first by the toolbar menu listener; when it returns true for an item, the built-in
     * handling for that item is skipped.
     */
    public Toolbar.OnMenuItemClickListener mExtraMenuListener;

    /**
     * True when the original-style layout has a non-empty result preview video URL; decides
     * whether the PlayerView stays visible, whether its frame takes taps and whether the sound
     * menu item can appear.
     */
    @State
    public boolean hasVideo;
    public TemplateModel mTemplate;
    public AppBarLayout mAppBarLayout;
    public CoordinatorLayout mCoordinatorLayout;
    @State
    public CategoryModel mCategoryModel;
    @State
    public Boolean mFromDeepLink;
    /**
     * Whether the camera preview fragment, rather than the gallery pager, should fill the
     * container. It is restored across recreation and also decides which permission set
     * hasRequiredPermissions checks.
     */
    @State
    public boolean mInCamera;
    /**
     * When true, the next onResume increments the analytics photo chooser id once and clears the
     * flag; it is set again when leaving for crop or results, so each return counts as a new
     * visit.
     */
    @State
    public boolean mIncreasePhotoChooserId;
    /**
     * Inverse of hasRequiredPermissions, refreshed by updatePermissionsView; while set, taps on
     * the preview or overlay do not move the app bar.
     */
    @State
    public boolean mNoPermissions;
    /**
     * Set when leaving for crop or results; the following onResume may schedule the multi-photo
     * move tutorial and then clears it.
     */
    @State
    public boolean mReturnedFromCrop;
    /**
     * Starts from the suppress_tutorial extra and becomes true once tryShowWebTutorial actually
     * shows the tutorial, so that screen state shows it at most once.
     */
    @State
    public boolean mSuppressTutorial;
    /**
     * Original-style layout: the result preview beside the source image in a
     * CollapsingCompositionLayout. It can only be true when mWithPreviewLayout is also true.
     */
    @State
    public boolean mWithOriginalLayout;
    /**
     * Whether a preview header exists at all; when false the no-preview layout is used, the
     * overlay thumbnail is hidden and no toolbar menu is inflated.
     */
    @State
    public boolean mWithPreviewLayout;

    public CollapsingToolbarLayout mCollapsingToolbar;
    public View mCategoryContainer;
    /**
     * Refreshed after like changes and handed to the composition layout; it can be null, so
     * callers check before use.
     */
    public ComboActionPanelTransformer mComboPanelTransformer;
    /**
     * Scroll flags of the collapsing toolbar captured in onCreate after any camera override;
     * updatePermissionsView puts them back when permissions exist and sets 0 otherwise, which
     * keeps the header from scrolling.
     */
    public int mPreviewScrollFlags;
    /**
     * Pixel side of the large preview computed in onCreate; it also sizes image loads, feeds the
     * collapsing toolbar height and goes to the camera fragment as previewSideSize.
     */
    public int mPreviewSideSize;
    public com.norvenia.photolab.controls.Toolbar mActionToolbar;
    public TextView mRepostCountView;
    public TextView mCommentCountView;
    public CheckedTextView mLikeView;
    public PlayerView mPlayerView;
    /**
     * Created only when a result preview video exists; null otherwise, in which case the sound
     * menu action does nothing and the info action has no player to pause.
     */
    public VideoPlayerManager mVideoPlayerManager;
    /**
     * Set only for the original-style layout; null for the other layouts, which leaves hasVideo
     * false.
     */
    public String mResultPreviewVideoUrl;
    public boolean mIsComposition;

    /**
     * Shows the help icon again when the web tutorial dialog closes, because tryShowWebTutorial
     * and the title click hide it while the dialog is up.
     */
    public DialogInterface.OnDismissListener mNationsDismissListener = di -> {
        if (!UtilsCommon.isDestroyed(this)) {
            setHelpIconVisible(true);
        }
    };

    public LicensingHelper mLicensingHelper = null;

    /**
     * The comment and repost counters open their lists only when the count is above 0; the like
     * control always toggles the like.
     */
    public View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
            TypedContent template = mTemplate;
            if (template instanceof CompositionModel) {
                if (v.getId() == R.id.comment && ((CompositionModel) template).amountComments > 0) {
                    openComments(true, "app_bar");
                }
                if (v.getId() == R.id.repost && ((CompositionModel) template).amountChildren > 0) {
                    openReposts(true, "app_bar");
                }
                if (v.getId() == R.id.like) {
                    openLikes(true, "app_bar");
                }
            }
        }
    };

    public static boolean showWebTutorialFor(NewPhotoChooserActivity activity) {
        return activity.tryShowWebTutorial();
    }

    public static void onInitCompleteFor(NewPhotoChooserActivity activity) {
        activity.onInitComplete();
    }

    public static PhotoChooserPagerFragment pagerFragmentOf(NewPhotoChooserActivity activity) {
        return activity.getPagerFragment();
    }

    public static void updateCommentsCountFor(NewPhotoChooserActivity activity) {
        activity.updateCommentsCount();
    }

    /**
     * Maps the shared sound switch to a player volume: 1 when on, 0 (muted) when off; passed to
     * VideoPlayerManager on creation and after each toggle.
     */
    public static float getSoundVolume() {
        return sSoundEnabled ? 1.0f : 0.0f;
    }

    /**
     * Flips the shared switch and returns the new value, which the menu handler uses to pick the
     * icon and to log the change.
     */
    public static boolean toggleSound() {
        return sSoundEnabled = !sSoundEnabled;
    }

    /**
     * Three layouts: no preview header, original-style (mWithOriginalLayout) and plain preview.
     * onCreate settles both flags before super.onCreate, and the later casts of mCollapsingToolbar
     * to CollapsingCompositionLayout or CollapsingImageLayout rely on this choice matching the
     * flags.
     */
    @Override
    public int getContentLayout() {
        return !mWithPreviewLayout ? R.layout.photo_chooser_activity_no_preview
                : mWithOriginalLayout ? R.layout.photo_chooser_new_composition_activity_content
                : R.layout.photo_chooser_activity_content;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return mCoordinatorLayout;
    }

    /**
     * Rebuilds the no-permissions overlay for the current mode: the text names camera or storage,
     * the gallery shortcut appears only in camera mode, and the retry button asks whichever
     * fragment sits in the container for its permissions. It runs from onResume, setCameraMode and
     * onPermissionsGranted, and each call sets the click listeners again, replacing the previous
     * ones.
     */
    public final void updatePermissionsView() {
        boolean hasPermissions = hasRequiredPermissions();
        mNoPermissions = !hasPermissions;

        findViewById(R.id.no_permissions_view).setVisibility(hasPermissions ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.no_permissions_text))
                .setText(mInCamera ? R.string.neuro_portrait_error_camera_permission_text
                        : R.string.photo_chooser_permission_text);

        findViewById(R.id.no_permissions_gallery_control).setVisibility(mInCamera ? View.VISIBLE : View.GONE);
        // Gives a camera user without camera permission a way out to the gallery; openPhotoGallery
        // leaves camera mode, so the overlay is rebuilt right after for storage permissions.
        findViewById(R.id.no_permissions_gallery_control).setOnClickListener(view -> {
            if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
            openPhotoGallery();
            updatePermissionsView();
        });

        findViewById(R.id.empty_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.photo_chooser_pager_container);
                    if (!UtilsCommon.isDestroyed(fragment)) {
                        if (fragment instanceof PhotoChooserPagerFragment) {
                            ((PhotoChooserPagerFragment) fragment).checkPermissions(true);
                        } else if (fragment instanceof PhotoChooserCameraPreviewFragment) {
                            ((PhotoChooserCameraPreviewFragment) fragment)
                                    .checkPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }
                }
            }
        });

        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) mCollapsingToolbar.getLayoutParams();
        // Without permissions the header gets no scroll flags and stays in place, unless a locked
        // pro combo is shown; with permissions the flags saved in onCreate return.
        layoutParams.setScrollFlags(hasPermissions || mLockProCombo ? mPreviewScrollFlags : 0);
        mCollapsingToolbar.setLayoutParams(layoutParams);
    }

    public void collapseAppBar() {
        mAppBarLayout.setExpanded(false, true);
    }

    public void expandAppBar() {
        mAppBarLayout.setExpanded(true, true);
    }

    public final PhotoChooserPagerFragment getPagerFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        return fragment instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) fragment : null;
    }

    /**
     * Checked against the current mode, so the answer changes when setCameraMode flips mInCamera;
     * camera mode asks for camera permissions, gallery mode for storage permissions.
     */
    public final boolean hasRequiredPermissions() {
        if (mInCamera) {
            return PermissionHelper.hasCameraPermissions(this);
        } else {
            return PermissionHelper.hasStoragePermissions(this);
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Resources resources = getResources();

        final Intent intent = getIntent();
        UtilsCommon.prepareExtras(this, intent, savedInstanceState);

        // True in landscape or when opened from the camera. Such launches start with the header
        // collapsed, disable the preview switcher, skip the collapse animation and put the shared
        // transition name on the overlay thumbnail instead of the large frame.
        final boolean landscapeAnimate = resources.getBoolean(R.bool.landscape)
                || intent.getBooleanExtra("from_camera", false);
        long logTemplateId = -1;
        // Unmarshalling the parcelable extra can throw; the failure is recorded with the template
        // id from the intent so that the null check below can report it and close the screen.
        try {
            if (savedInstanceState == null) {
                logTemplateId = intent.getLongExtra("log_template_id", -1);
                mFromDeepLink = intent.getBooleanExtra("from_deep_link", false);
                mSuppressTutorial = intent.getBooleanExtra("suppress_tutorial", false);

                mTemplate = intent.getParcelableExtra(TemplateModel.EXTRA);
            } else {
                mTemplate = savedInstanceState.getParcelable(TemplateModel.EXTRA);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.log("getParcelable Template failed: id=" + logTemplateId);
            AnalyticsUtils.recordException(throwable, this);
        }

        // Nothing can be shown without a template. super.onCreate is still called before finish
        // because Android requires every onCreate override to call it, then the method returns
        // before any view work.
        if (mTemplate == null) {
            Log.e(LOG_TAG, "Template is null!");
            AnalyticsUtils.log("savedInstanceState=" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
            AnalyticsUtils.log("fromDeepLink=" + mFromDeepLink);
            AnalyticsUtils.log("logTemplateId=" + logTemplateId);
            AnalyticsUtils.recordException(new NullPointerException("this.mTemplate = null"), this);
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        mStartCamera = intent.getBooleanExtra("start_camera", false);
        // On first creation camera mode follows start_camera unless the template prefers the
        // gallery tab; after recreation the restored value wins. Example: start_camera true with
        // isIWSTabDefault true starts in the gallery.
        mInCamera = savedInstanceState == null ? mStartCamera && !mTemplate.isIWSTabDefault() : mInCamera;

        if (intent.hasExtra(CropNRotateModel.TAG)) {
            mCropModels = Utils.getParcelableArray(intent.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
        }

        mIsComposition = mTemplate instanceof CompositionModel;

        if (mIsComposition && mTemplate.isPro) {
            Utils.onProCompositionOpen();
        }

        mLockProCombo = false;

        if (savedInstanceState == null) {
            mIncreasePhotoChooserId = !intent.getBooleanExtra("not_increment_photochooser_id", false);

            // A preview header needs a preview URL and is never used for neuro portraits. The
            // original-style variant applies to every combo, and to other templates only when the
            // setting is on and both result and original URLs exist; && binds tighter than ||, so
            // the setting and URL checks do not gate combos. Example: a plain template with an
            // empty originalUrl gets the plain preview layout.
            mWithPreviewLayout = !NeuroPortraitHelper.isNeuroPortrait(mTemplate)
                    && !TextUtils.isEmpty(mTemplate.getPreviewUrl(this));
            mWithOriginalLayout = mWithPreviewLayout &&
                    (mIsComposition
                            || Settings.withOriginalTemplateStyle(this)
                            && !TextUtils.isEmpty(mTemplate.resultUrl)
                            && !TextUtils.isEmpty(mTemplate.originalUrl));
        }

        // Runs after the layout flags are decided, so the views looked up below come from the
        // layout chosen in getContentLayout.
        super.onCreate(savedInstanceState);

        final boolean comboTemplate = mTemplate instanceof CompositionModel;

        if (mLockProCombo) {
            findViewById(R.id.lock_pro_combo_content).setVisibility(View.VISIBLE);
            FragmentManager manager = getSupportFragmentManager();
            if (manager.findFragmentByTag(ProCompositionFragment.TAG) == null) {
                FragmentTransaction ft = manager.beginTransaction();
                CompositionModel composition = (CompositionModel) mTemplate;
                ft.add(R.id.lock_pro_combo_content,
                        new ProCompositionFragment(),
                        ProCompositionFragment.TAG);
                ft.commit();
            }

            mVideoAdsClient = new VideoAdsClient();
            String legacyId = mTemplate.legacyId;
            Settings.getAdMobShareVideoId(this);
        }

        mToolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);

        mAppBarLayout = findViewById(R.id.app_bar_layout);
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);
        mActionToolbar = findViewById(R.id.action_toolbar);
        mCollapsingToolbar = findViewById(R.id.collapsing_toolbar_layout);
        mCategoryContainer = findViewById(R.id.category_container);

        if (mWithPreviewLayout) {
            // When opened for the camera, the app bar gets a plain AppBarLayout.Behavior with
            // flags that let it collapse fully and snap, replacing whatever behavior the layout
            // declared; the click handlers below look for CustomBehavior, so they skip their
            // middle-position logic in this case.
            if (mStartCamera) {
                CoordinatorLayout.LayoutParams coordinatorParams =
                        (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
                coordinatorParams.setBehavior(new AppBarLayout.Behavior());
                mAppBarLayout.setLayoutParams(coordinatorParams);

                AppBarLayout.LayoutParams collapsingParams
                        = (AppBarLayout.LayoutParams) mCollapsingToolbar.getLayoutParams();
                collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                mCollapsingToolbar.setLayoutParams(collapsingParams);

            }
            // Read after the camera override so that updatePermissionsView restores the flags
            // actually in effect.
            mPreviewScrollFlags = ((AppBarLayout.LayoutParams) mCollapsingToolbar.getLayoutParams()).getScrollFlags();

            mResultPreviewVideoUrl = mWithOriginalLayout ? mTemplate.resultPreviewVideoUrl : null;
            hasVideo = !TextUtils.isEmpty(mResultPreviewVideoUrl);
            ImageView previewLargeImage = findViewById(R.id.preview_large);
            mPlayerView = findViewById(R.id.videoView);

            if (!hasVideo && mPlayerView != null) {
                mPlayerView.setVisibility(View.INVISIBLE);
            }

            // The video plays from the proxy URL when VideoProxy returns one and from the source
            // URL otherwise; the still image hides while playback runs and reappears when it
            // stops.
            if (hasVideo && mPlayerView != null && previewLargeImage != null) {
                mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                String proxyUrl = VideoProxy.getProxyUrl(this, mResultPreviewVideoUrl);
                final Uri uri = Utils.parseUri(TextUtils.isEmpty(proxyUrl)
                        ? mResultPreviewVideoUrl : proxyUrl);
                mVideoPlayerManager = new VideoPlayerManager(mVideoPlayerFactory, this,
                        mPlayerView, uri, getSoundVolume(),
                        new VideoPlayerFactory.SimplePlayerEventsListener() {
                            @Override
                            public void onPlayingChanged(boolean playing) {
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                                previewLargeImage.setVisibility(playing ? View.GONE : View.VISIBLE);
                            }
                        });
            }

            // Default side size from dimens; the original-style branch below replaces it with a
            // size derived from the screen and the two aspects.
            float previewSideF = resources.getDimensionPixelSize(R.dimen.photo_chooser_preview_side_size);

            if (mTemplate instanceof CompositionModel) {
                UtilsCommon.isEmpty(((CompositionModel) mTemplate).getDescriptionTags());
            }

            float resultAspect = Utils.normalizeAspect(mTemplate.resultAspect);
            float originalAspect = Utils.normalizeAspect(mTemplate.originalAspect);

            if (mWithOriginalLayout) {
                CollapsingCompositionLayout collapsing = (CollapsingCompositionLayout) mCollapsingToolbar;

                DisplayMetrics metrics = resources.getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                int statusBarHeight = resources.getDimensionPixelOffset(R.dimen.status_bar_height);
                int toolbarOffset = resources.getDimensionPixelOffset(R.dimen.toolbar_height) + statusBarHeight;
                int doubleToolbarOffset = resources.getDimensionPixelOffset(R.dimen.photo_chooser_tabs_height) + toolbarOffset;
                // Vertical space the preview cannot use: extra top offset, status bar, toolbar and
                // tabs, plus 64dp for the permission banner when permissions are missing, plus the
                // selected-preview strip for multi-photo templates.
                int fixedOffset = mExtraTopOffset + doubleToolbarOffset
                        + (!hasRequiredPermissions() ? UtilsCommon.dpToPx(64) : 0);

                final int comboHeight = mTemplate != null && mTemplate.isMultiTemplate() ?
                        resources.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size) : 0;
                fixedOffset += comboHeight;

                collapsing.setBottomPanelHeight(0);
                float dividerWidth = collapsing.getDividerWidth();
                float widthF = width;
                // Side size for two panels shown side by side, split by the divider. Example:
                // width 1080, divider 8, original and result aspects 1 and 1 give (1080 - 8) / 2 =
                // 536.
                int sideSize = (int) ((widthF - dividerWidth) / (originalAspect + resultAspect));
                // widthF / max(resultAspect, widthF / h) equals min(widthF / resultAspect, h),
                // with h the free height (also capped at sideSize + fixedOffset in
                // landscape-animated launches). Example: width 1080, aspect 1, height 1920,
                // fixedOffset 500 gives min(1080, 1420) = 1080; with a free height of 900 it gives
                // 900.
                float maxWidth = widthF / Math.max(resultAspect, widthF / Math.min(landscapeAnimate
                        ? sideSize + fixedOffset : Integer.MAX_VALUE, height - fixedOffset));
                // Camera launches keep the side-by-side size, whose two panels plus the divider
                // exactly fill the screen width.
                if (mStartCamera) {
                    previewSideF = sideSize;
                } else {
                    previewSideF = sideSize;
                    // previewSideF equals sideSize at this point, so the two comparisons cannot
                    // both fail. The non-camera path therefore always ends with maxWidth. Example:
                    // sideSize 536 and maxWidth 720 give a 720 preview side.
                    if (!(maxWidth > previewSideF) || !(maxWidth < sideSize)) {
                        previewSideF = maxWidth;
                    }
                }
            }

            mPreviewSideSize = (int) previewSideF;

            View previewFrame = findViewById(R.id.preview_large_frame);
            View previewOriginalFrame = findViewById(R.id.preview_original_frame);
            CardView overlayContainer = findViewById(R.id.preview_overlay_button);
            ImageView overlayView = (ImageView) overlayContainer.getChildAt(0);
            // Switches between the large preview frame and the small overlay thumbnail; it is
            // turned off for landscape-animated launches, and onDestroy detaches the global layout
            // listeners it may have registered.
            mPreviewVisibilitySwitcher = new ViewVisibilitySwitcher(previewFrame, overlayContainer);
            if (landscapeAnimate) {
                mPreviewVisibilitySwitcher.setSwitchEnabled(false);
            }
            // The shared element name is the template id; it lands on the overlay thumbnail when
            // the header starts collapsed and on the large frame otherwise.
            Utils.setTransitionName(landscapeAnimate ? overlayView : previewFrame, mTemplate.id);

            View topBadgesContainerCollapsing = previewFrame.findViewById(R.id.collapsing_top_badges_container);
            // bindBadges reports whether the collapsing badge row is shown; only then is a list
            // created to collect views that move with the collapse, and the null list is passed on
            // as is otherwise, with each add below guarded by the same flag.
            boolean isCollapsingContainerVisible = Utils.bindBadges(topBadgesContainerCollapsing, mTemplate, true);
            ArrayList<CollapsingView> collapsingViews = isCollapsingContainerVisible ? new ArrayList<CollapsingView>() : null;

            if (mWithOriginalLayout) {
                CollapsingCompositionLayout collapsing = (CollapsingCompositionLayout) mCollapsingToolbar;

                if (isCollapsingContainerVisible) {
                    collapsingViews.add(new CollapsingView(topBadgesContainerCollapsing, Gravity.TOP | Gravity.LEFT));
                }

                View bottomBadges = findViewById(R.id.collapsing_bottom_badges_container);
                // Like, comment and repost badges under the preview exist only for combos; all
                // three share one click listener.
                bottomBadges.setVisibility(mTemplate instanceof CompositionModel ? View.VISIBLE : View.GONE);
                View.OnClickListener badgesClickListener = new NewPhotoChooserActivity$24(this);
                for (int id : new int[]{R.id.btn_like, R.id.btn_comment, R.id.btn_repost}) {
                    bottomBadges.findViewById(id).setOnClickListener(badgesClickListener);
                }

                if (mRepostCountView != null) {
                    mRepostCountView.setOnClickListener(mItemClickListener);
                }

                if (mCommentCountView != null) {
                    mCommentCountView.setOnClickListener(mItemClickListener);
                }

                if (mLikeView != null) {
                    mLikeView.setOnClickListener(mItemClickListener);
                }

                // The collapse is animated only on a fresh start that is not landscape-animated;
                // after recreation the layout is placed without animation.
                final boolean animateCollapsing = savedInstanceState == null && !landscapeAnimate;
                collapsing.setImages(mPreviewVisibilitySwitcher,
                        findViewById(R.id.shadow_top),
                        previewFrame, previewOriginalFrame,
                        collapsingViews,
                        previewSideF, resultAspect, originalAspect,
                        animateCollapsing,
                        mComboPanelTransformer);
                if (mLockProCombo) {
                    collapsing.setDisableOverlayPreview(true);
                }
            } else {
                CollapsingImageLayout collapsing = (CollapsingImageLayout) mCollapsingToolbar;
                // The plain layout uses the combo's result aspect, and 1 (square) for other
                // templates.
                collapsing.setImage(mPreviewVisibilitySwitcher, previewFrame, previewSideF,
                        mTemplate instanceof CompositionModel ? ((CompositionModel) mTemplate).resultAspect : 1F);
            }

            int toolbarHeight = mToolbarHeight;
            AppBarLayout appBarToCollapse = landscapeAnimate ? mAppBarLayout : null;
            ViewGroup.LayoutParams collapsingLayoutParams = mCollapsingToolbar.getLayoutParams();
            // Header height = toolbar + preview side + extra top offset, written only when it
            // differs to avoid a needless layout pass. Example: toolbar 147, side 1080, offset 0
            // gives 1227. Landscape-animated launches then collapse the app bar without animation.
            if (collapsingLayoutParams != null && toolbarHeight != 0) {
                int collapsingHeight = Math.max(0, toolbarHeight) + mPreviewSideSize + mExtraTopOffset;
                if (collapsingLayoutParams.height != collapsingHeight) {
                    collapsingLayoutParams.height = collapsingHeight;
                    mCollapsingToolbar.setLayoutParams(collapsingLayoutParams);
                }
                if (appBarToCollapse != null) {
                    appBarToCollapse.setExpanded(false, false);
                }
            }

            if (landscapeAnimate && mWithOriginalLayout) {
                previewFrame.setVisibility(View.INVISIBLE);
            }

            String url = mTemplate.getPreviewUrl(this);
            Uri uri = Utils.parseUri(url);
            // The URL's file extension picks a GifDrawable load or a bitmap load; both use DATA
            // disk caching, screen width by preview side sizing and the same stub, spinner and
            // badge handling.
            boolean isGif = ShareHelper.isGif(MimeTypeMap.getFileExtensionFromUrl(url));

            final int previewSide = mPreviewSideSize;

            final Runnable revealPreview = new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                    GlideUtils.startAnimatable(previewLargeImage);
                    previewLargeImage.postDelayed(new Runnable() {
                        public int retryCount;

                        @Override
                        public void run() {
                            if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                            ViewCompat.postInvalidateOnAnimation(previewLargeImage);
                            // After the reveal the view is invalidated at 500 ms, then reposted
                            // with delays of retryCount * 500: 500 ms and then 1000 ms, so redraws
                            // land about 0.5, 1 and 2 seconds in; the third run sees retryCount 2,
                            // fails the test and stops.
                            if (retryCount++ < 2) {
                                previewLargeImage.postDelayed(this, retryCount * 500);
                            }
                        }
                    }, 500);
                }
            };

            final View previewLargeStub = findViewById(R.id.preview_large_stub);
            final View loadingProgress = findViewById(R.id.preview_loading_progressbar);
            Utils.tintProgressBar((ProgressBar) loadingProgress, R.color.effects_list_hint_progress_color);

            final View topBadgesContainer = overlayContainer.findViewById(R.id.top_badges_container);

            if (isGif) {
                Glide.with(this)
                        .as(GifDrawable.class)
                        .load(uri)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(DisplayDimension.screenWidth, previewSide)
                        .listener(new RequestListener<GifDrawable>() {
                            // Both listeners return false, so Glide still puts the loaded image or
                            // the error result into the ImageView itself; the callbacks only
                            // switch the stub, spinner and badge row.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    previewLargeStub.setVisibility(View.VISIBLE);
                                    loadingProgress.setVisibility(View.GONE);
                                    topBadgesContainerCollapsing.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable gifDrawable, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    previewFrame.setBackground(null);
                                    previewLargeStub.setVisibility(View.GONE);
                                    loadingProgress.setVisibility(View.GONE);
                                    topBadgesContainerCollapsing.setVisibility(View.VISIBLE);
                                    revealPreview.run();
                                }
                                return false;
                            }
                        })
                        .into(previewLargeImage);
            } else {
                com.norvenia.stickers.utils.GlideUtils.load(Glide.with(this), uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerCrop()
                        .dontAnimate()
                        .override(DisplayDimension.screenWidth, previewSide)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    previewLargeStub.setVisibility(View.GONE);
                                    loadingProgress.setVisibility(View.GONE);
                                    topBadgesContainerCollapsing.setVisibility(View.VISIBLE);
                                    revealPreview.run();
                                }
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    previewLargeStub.setVisibility(View.VISIBLE);
                                    loadingProgress.setVisibility(View.GONE);
                                    topBadgesContainerCollapsing.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }
                        })
                        .into(previewLargeImage);
            }


            if (isCollapsingContainerVisible) {
                collapsingViews.add(new CollapsingView(topBadgesContainer, Gravity.TOP | Gravity.LEFT));
            }
            Utils.bindBadges(topBadgesContainer, mTemplate, false);

            // The overlay thumbnail takes the item size computed by PhotoChooserImageFragment.
            // Because && binds tighter than ||, a height mismatch alone also triggers the resize.
            // Example: computed 320 with params 300 x 320 resizes to 320 x 320.
            int spacingWidth = PhotoChooserImageFragment.calcItemWidth(overlayContainer);
            ViewGroup.LayoutParams params = overlayContainer.getLayoutParams();
            if (params != null && (spacingWidth > 0 && params.width != spacingWidth
                    || params.height != spacingWidth)) {
                params.height = spacingWidth;
                params.width = spacingWidth;
                overlayContainer.setLayoutParams(params);
            }

            // Passed to the overlay offset listener so it can see whether the thumbnail load
            // failed; the Glide callbacks below set it.
            final AtomicBoolean overlayLoadFailed = new AtomicBoolean(false);

            com.norvenia.stickers.utils.GlideUtils.load(Glide.with(this), uri)
                    .placeholder(R.drawable.ic_image_stub)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .dontAnimate()
                    .override(DisplayDimension.screenWidth, mPreviewSideSize)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            overlayLoadFailed.set(false);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            overlayLoadFailed.set(true);
                            return false;
                        }
                    })
                    .into(overlayView);

            // Tapping the thumbnail first submits the photo chooser, then moves the header only
            // with permissions and, under CustomBehavior, only from the fully collapsed state.
            // onStopNestedScroll ends any nested scroll in progress before the move; the original
            // layout goes to its middle position when one is defined, otherwise the app bar
            // expands.
            overlayContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                    PhotoChooser ph = getPhotoChooser(NewPhotoChooserActivity.this);
                    if (ph != null) {
                        ph.submit();
                    }

                    if (mAppBarLayout == null || mNoPermissions) {
                        return;
                    }

                    final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
                    CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
                    boolean custom = behavior instanceof CustomBehavior;
                    if (custom && !((CustomBehavior) behavior).isCollapsed(mAppBarLayout)) {
                        return;
                    }

                    if (behavior != null) {
                        behavior.onStopNestedScroll(mCoordinatorLayout, mAppBarLayout, mAppBarLayout, 0);
                    }

                    if (mWithOriginalLayout && custom) {
                        CustomBehavior customBehavior = (CustomBehavior) behavior;
                        if (customBehavior.getMiddlePosition() != 0) {
                            customBehavior.goMiddlePosition(mCoordinatorLayout, mAppBarLayout);
                            return;
                        }
                    }

                    NewPhotoChooserActivity.this.expandAppBar();
                }
            });

            // Drives the overlay and the collapsed or expanded state from app bar offsets. The
            // overlay starts enabled only in gallery mode; setCameraMode later flips
            // overlayEnabled and replays any pending offset.
            mOverlayOffsetListener = new PhotoChooserOverlayOffsetChangedListener(this,
                    mTemplate != null && mTemplate.isMultiTemplate());
            mOverlayOffsetListener.setConfig(!mInCamera, spacingWidth, overlayLoadFailed,
                    overlayContainer, overlayView, previewFrame,
                    collapsingViews, mAppBarLayout,
                    mCoordinatorLayout, mCollapsingToolbar,
                    previewSide, mLockProCombo, mToolbarHeight,
                    0, mOffsetChangedListener, mPreviewVisibilitySwitcher,
                    new PhotoChooserOverlayOffsetChangedListener.OnStateChangeListener() {
                        public boolean wasCollapsed;

                        @Override
                        public void onStateChanged(PhotoChooserOverlayOffsetChangedListener.State state) {
                            if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                            // The category chip is disabled while collapsed; in camera mode the
                            // camera fragment is told the state, and the status bar changes only
                            // on a real transition, since wasCollapsed starts false and tracks the
                            // last applied value.
                            final boolean collapsed = state == PhotoChooserOverlayOffsetChangedListener.State.COLLAPSED;

                            View categoryContainer = mCategoryContainer;
                            if (categoryContainer != null) {
                                categoryContainer.setEnabled(!collapsed);
                            }

                            if (!mInCamera) {
                                return;
                            }
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(PhotoChooserCameraPreviewFragment.TAG);
                            if (fragment instanceof PhotoChooserCameraPreviewFragment) {
                                ((PhotoChooserCameraPreviewFragment) fragment).setCollapsed(state ==
                                        PhotoChooserOverlayOffsetChangedListener.State.COLLAPSED, state ==
                                        PhotoChooserOverlayOffsetChangedListener.State.EXPANDED);

                            }

                            if (wasCollapsed != collapsed) {
                                wasCollapsed = collapsed;
                                setFullscreenStatusBar(collapsed);
                            }
                        }
                    });

            mAppBarLayout.addOnOffsetChangedListener(mOverlayOffsetListener);

            View.OnClickListener originalClickListener;
            // With the original layout, taps on the large image or video collapse the header in
            // camera mode; in gallery mode they go from fully expanded to the middle and otherwise
            // expand. Nothing happens without CustomBehavior or without permissions.
            if (mWithOriginalLayout) {
                originalClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                        CoordinatorLayout.LayoutParams lp =
                                (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
                        CoordinatorLayout.Behavior behavior = lp.getBehavior();
                        if (behavior instanceof CustomBehavior && !mNoPermissions) {
                            if (mInCamera) {
                                collapseAppBar();
                            } else {
                                CustomBehavior behaviorOffset = (CustomBehavior) behavior;
                                if (behaviorOffset.isExpanded()) {
                                    behaviorOffset.goMiddlePosition(mCoordinatorLayout, mAppBarLayout);
                                } else {
                                    NewPhotoChooserActivity.this.expandAppBar();
                                }
                            }
                        }
                    }
                };
                previewLargeImage.setOnClickListener(originalClickListener);

                if (hasVideo && mPlayerView != null) {
                    // The still image is hidden while the video plays, so the player's content
                    // frame gets the same tap handling.
                    View contentFrame = mPlayerView.findViewById(R.id.exo_content_frame);

                    if (contentFrame != null) {
                        contentFrame.setOnClickListener(originalClickListener);
                    }
                }

                // Source image for the second panel, loaded as a square of the preview side with a
                // background-color placeholder.
                uri = Utils.parseUri(mTemplate.originalUrl);
                ImageView previewOriginalImage = findViewById(R.id.preview_original);
                final View originalStub = findViewById(R.id.preview_original_stub);
                final View previewOriginalLoading = findViewById(R.id.preview_original_loading_progressbar);
                Utils.tintProgressBar((ProgressBar) previewOriginalLoading, R.color.effects_list_hint_progress_color);
                com.norvenia.stickers.utils.GlideUtils.load(Glide.with(this), uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerCrop()
                        .dontAnimate()
                        .override(mPreviewSideSize)
                        .placeholder(R.color.photo_chooser_multi_item_bg)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                             Target<Bitmap> target,
                                             boolean isFirstResource) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    previewOriginalLoading.setVisibility(View.GONE);
                                    originalStub.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap bitmap,
                                             Object model,
                                             Target<Bitmap> target,
                                             DataSource dataSource,
                                             boolean isFirstResource) {
                                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                    previewOriginalFrame.setBackground(null);
                                    previewOriginalLoading.setVisibility(View.GONE);
                                    originalStub.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        })
                        .into(previewOriginalImage);

                // First open: after 1.5 s the header collapses fully in camera mode, or moves from
                // expanded to the middle in gallery mode. After recreation: on the next frame a
                // header left between states snaps to the middle, while fully expanded or
                // collapsed stays as it is.
                if (!landscapeAnimate) {
                    if (savedInstanceState == null) {
                        mAppBarLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                                if (mInCamera) {
                                    collapseAppBar();
                                } else {
                                    collapseToMiddle();
                                }
                            }
                        }, 1500);
                    } else {
                        mAppBarLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                                CoordinatorLayout.LayoutParams lp =
                                        (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
                                CoordinatorLayout.Behavior behavior = lp.getBehavior();
                                if (!(behavior instanceof CustomBehavior)) return;
                                CustomBehavior behaviorOffset = (CustomBehavior) behavior;
                                if (!behaviorOffset.isExpanded() && !behaviorOffset.isCollapsed(mAppBarLayout) && !mNoPermissions) {
                                    behaviorOffset.goMiddlePosition(mCoordinatorLayout, mAppBarLayout, 0);
                                }
                            }
                        });
                    }
                }
            }
        } else {
            findViewById(R.id.preview_overlay_button).setVisibility(View.GONE);
        }

        // With lazy_init_photo_chooser on a first start (Lollipop or later), fragment setup waits
        // for the shared-element enter transition, and the runnable posted for 3 s is the fallback
        // that still calls onInitComplete; onInitComplete cancels that runnable if it runs
        // earlier. Without a transition, or without the flag, setup runs at once.
        if (UtilsCommon.hasLollipop() && savedInstanceState == null && intent.getBooleanExtra("lazy_init_photo_chooser", false)) {
            mDelayedInitRunnable = new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                    onInitComplete();
                }
            };
            mAppBarLayout.postDelayed(mDelayedInitRunnable, 3000);

            Window window = getWindow();
            Transition transition = window != null ? window.getSharedElementEnterTransition() : null;

            if (transition != null) {
                transition.addListener(new NewPhotoChooserActivity$17(this));
            } else {
                onInitComplete();
            }
        } else {
            onInitComplete();
        }

        // The star tutorial is for combos owned by someone else, on a first start in gallery mode,
        // until isTutorialShown reports it shown. It runs after 2 s and checks the template and
        // isRecentAction again at that point.
        if (mTemplate instanceof CompositionModel
                && !((CompositionModel) mTemplate).meOwner
                && savedInstanceState == null && !mInCamera
                && !PhotoChooserStarTutorialLayout.isTutorialShown(this)) {
            final Runnable showTutorial = new Runnable() {
                @Override
                public void run() {
                    if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this) && !isRecentAction()) {
                        // mStarTutorialPopup keeps a second run from creating another popup.
                        if (mStarTutorialPopup == null) {
                            if (mTemplate instanceof CompositionModel
                                    && !((CompositionModel) mTemplate).meOwner) {
                                final NewPhotoChooserActivity context = NewPhotoChooserActivity.this;
                                PhotoChooserStarTutorialLayout tutorialLayout
                                        = new PhotoChooserStarTutorialLayout(context);
                                PopupWindow popupWindow = new PopupWindow(tutorialLayout,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        mCoordinatorLayout.getHeight(), true);
                                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                                popupWindow.setAnimationStyle(R.style.help_left_animation);
                                ShowPopupRunnable runnable = new ShowPopupRunnable<>(popupWindow, tutorialLayout,
                                        mCoordinatorLayout, "photo_chooser_star_tutorial", true);
                                // run now when attached to a window, otherwise postpone until attached
                                if (attachedToWindow) {
                                    runnable.run();
                                } else {
                                    pendingWindowActions.remove(runnable);
                                    pendingWindowActions.add(runnable);
                                }

                                mStarTutorialPopup = popupWindow;
                            }

                            if (mStarTutorialPopup != null) {
                                mStarTutorialPopup.setOnDismissListener(new NewPhotoChooserActivity$25(NewPhotoChooserActivity.this));
                            }
                        }
                    }
                }
            };
            mCoordinatorLayout.postDelayed(showTutorial, 2000);
        }

        // Neuro portraits always get a help icon whose title tap opens the guide banner; other
        // templates get it only when a web tutorial URL exists, and a tap that shows the dialog
        // hides the icon until the dialog closes.
        if (NeuroPortraitHelper.isNeuroPortrait(mTemplate)) {
            setHelpIconVisible(true);

            View.OnClickListener helpClickListener = view -> {
                if (!UtilsCommon.isDestroyed(this)) {
                    startActivity(WebBannerActivity.createIntent(this, new Banner("ai-drawing__guide", this)));
                }
            };

            if (titleView != null) {
                titleView.setOnClickListener(helpClickListener);
            }
        } else {
            String url = PhotoChooserWebTutorialDialogFragment.getTutorialUrl(mTemplate);
            if (!TextUtils.isEmpty(url)) {
                setHelpIconVisible(true);

                View.OnClickListener helpClickListener = view -> {
                    if (!UtilsCommon.isDestroyed(this)
                            && PhotoChooserWebTutorialDialogFragment.show(this, mTemplate, mNationsDismissListener, true)) {
                        setHelpIconVisible(false);
                    }
                };

                if (titleView != null) {
                    titleView.setOnClickListener(helpClickListener);
                }

            }
        }
        if (mWithPreviewLayout) {
            boolean isCompositionTemplate = mTemplate instanceof CompositionModel;
            // The toolbar menu exists only with a preview header; inflateToolbarMenu also binds
            // the like, repost and comment action views that the three update calls below fill in.
            inflateToolbarMenu(R.menu.effect_photochooser);
            // its handler acts only for a template
            if (getMenu() != null) getMenu().findItem(R.id.combos_with_effect).setVisible(!isCompositionTemplate);
        }

        // Fills the counters from the template as passed in; runAfterRefresh later overwrites them
        // with server values.
        updateCommentsCount();
        updateRepostCount();
        updateLikeView();

        mNoPermissions = !hasRequiredPermissions();
        // Back goes to the pager fragment first, which can consume it; returning false otherwise
        // leaves the default handling to the base class.
        onBackPressedListener = new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean stateLoss) {
                if (pagerHandlesBack(NewPhotoChooserActivity.this)) return true;
                if (mLockProCombo) {
                    VideoAdsClient client = mVideoAdsClient;
                }

                return false;
            }
        };

        // Templates with a nations warning show that dialog first, except when editing crop
        // models. A negative answer acts as back; any other answer, or closing the dialog, leads
        // to the web tutorial. After recreation the existing dialog only gets its callback again,
        // so it is not shown twice.
        if (mTemplate.hasNationsWarning() && !hasCropModels()) {
            NationsWarningDialogFragment.Callback nationsCallback = new NationsWarningDialogFragment.Callback() {
                @Override
                public void onButtonClick(int result) {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                        return;
                    }
                    if (result == DialogInterface.BUTTON_NEGATIVE) {
                        NewPhotoChooserActivity.this.handleBackPressed(false);
                        return;
                    }
                    showWebTutorialFor(NewPhotoChooserActivity.this);
                }

                @Override
                public void onClosed() {
                    showWebTutorialFor(NewPhotoChooserActivity.this);
                }
            };

            if (savedInstanceState == null) {
                NationsWarningDialogFragment.show(this, mTemplate.id, false, nationsCallback);
            } else {
                NationsWarningDialogFragment.restoreCallback(this, nationsCallback);
            }
        } else {
            tryShowWebTutorial();
        }
        // Non-combo original-style templates show their category chip: looked up in the database
        // off the main thread on first start, bound again from restored state otherwise. The
        // force_category_id extra, when present, goes to the lookup.
        if (!mIsComposition && mWithOriginalLayout) {
            if (mCategoryModel == null) {
                Integer categoryId = intent.hasExtra("force_category_id")
                        ? Integer.valueOf(intent.getIntExtra("force_category_id", -1)) : null;
                new LoadCategoryAsyncTask(this, mTemplate.id, categoryId).executeOnExecutor(Utils.BACKGROUND_EXECUTOR);
            } else {
                bindCategory();
            }
        }
    }

    /**
     * True only when the pager fragment exists and consumed the back press.
     */
    public static boolean pagerHandlesBack(NewPhotoChooserActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        return (fragment instanceof PhotoChooserPagerFragment)
                && ((PhotoChooserPagerFragment) fragment).handleBackPressed();
    }

    /**
     * Switches to camera only when the mode asks for it and the device has a camera; otherwise the
     * gallery pager is installed. It can run more than once, because setCameraMode keeps a
     * fragment of the right type already in the container.
     */
    public final void onInitComplete() {
        if (UtilsCommon.isDestroyed(this)) return;

        if (mDelayedInitRunnable != null) {
            mAppBarLayout.removeCallbacks(mDelayedInitRunnable);
            mDelayedInitRunnable = null;
        }

        boolean camera = mInCamera && Utils.hasCamera(this);
        setCameraMode(camera);
    }

    public final boolean hasCropModels() {
        return !UtilsCommon.isEmpty(mCropModels);
    }

    /**
     * Any throwable raised while dispatching a touch is printed and the event is reported as
     * consumed, so a failing child view does not take down the screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return true;
    }

    /**
     * Moves to the middle only from fully expanded, only with the original layout and only with
     * permissions; any other position is left alone.
     */
    public final void collapseToMiddle() {
        if (mWithOriginalLayout && !UtilsCommon.isDestroyed(this)) {
            CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
            CoordinatorLayout.Behavior behavior = lp.getBehavior();
            if (behavior instanceof CustomBehavior) {
                CustomBehavior behaviorOffset = (CustomBehavior) behavior;
                if (behaviorOffset.isExpanded() && !mNoPermissions) {
                    behaviorOffset.goMiddlePosition(mCoordinatorLayout, mAppBarLayout);
                }
            }
        }
    }

    /**
     * Plain layouts tint the whole app bar; the original layout tints only the toolbar, plus the
     * app bar in landscape.
     */
    @Override
    public void setAppBarColor(int color) {
        if (!mWithOriginalLayout) {
            View appBar = findViewById(R.id.app_bar_layout);
            if (appBar != null) {
                appBar.setBackgroundColor(color);
            }
            return;
        }

        View actionBar = findViewById(R.id.toolbar);
        if (actionBar != null) {
            actionBar.setBackgroundColor(color);
        }

        View appBar = getResources().getBoolean(com.norvenia.stickers.R.bool.landscape) ? findViewById(R.id.app_bar_layout) : null;
        if (appBar != null) {
            appBar.setBackgroundColor(color);
        }
    }

    /**
     * Hides the chip when no category is known; otherwise shows its localized title and preview
     * image. A tap logs the event and opens CategoryActivity with SINGLE_TOP and CLEAR_TOP, which
     * reuse an existing category screen in the task and finish the screens above it, this one
     * included.
     */
    public final void bindCategory() {
        View categoryContainer = mCategoryContainer;
        if (categoryContainer == null) {
            return;
        }

        if (mCategoryModel == null) {
            categoryContainer.setVisibility(View.GONE);
            return;
        }

        final TextView name = categoryContainer.findViewById(R.id.category_name);
        final ImageView image = mCategoryContainer.findViewById(R.id.category_preview);
        CategoryModel category = mCategoryModel;
        long categoryId = category.id;
        name.setText(LocalizedString.getLocalized(this, category.title));

        Glide.with(this).asBitmap()
                .load(Utils.parseUri(mCategoryModel.preview))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(image);

        mCategoryContainer.setVisibility(View.VISIBLE);
        mCategoryContainer.setOnClickListener(view -> {
            if (UtilsCommon.isDestroyed(this)) {
                return;
            }
            AnalyticsEvent.logCategoryEvent(NewPhotoChooserActivity.this,
                    "back_to_category",
                    mTemplate.legacyId,
                    mCategoryModel.legacyId);
            Intent intent = CategoryActivity.getStartIntent(NewPhotoChooserActivity.this, mCategoryModel);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
    }

    /**
     * Only for combos with a bound like view: the text shows the formatted count, the checked
     * state mirrors meLiked, and the combo panel transformer, when present, updates.
     */
    public final void updateLikeView() {
        final TemplateModel template = mTemplate;
        final CheckedTextView likeView = mLikeView;

        if (!(template instanceof CompositionModel) || likeView == null) {
            return;
        }

        final String likesCount = Utils.formatCount(getApplicationContext(), ((CompositionModel) template).likes);
        final boolean meLiked = ((CompositionModel) template).meLiked;
        likeView.setText(getString(R.string.photo_chooser_likes_count, likesCount));
        likeView.setChecked(meLiked);

        if (mComboPanelTransformer != null) {
            mComboPanelTransformer.update();
        }
    }

    public final void updateRepostCount() {
        final TemplateModel template = mTemplate;
        final TextView repostCountView = mRepostCountView;

        if (!(template instanceof CompositionModel) || repostCountView == null) {
            return;
        }

        String repostsCount = Utils.formatCount(getApplicationContext(), ((CompositionModel) template).amountChildren);
        repostCountView.setText(getString(R.string.photo_chooser_reposts_count, repostsCount));
    }

    public final void updateCommentsCount() {
        final TemplateModel template = mTemplate;
        final TextView commentCountView = mCommentCountView;

        if (!(template instanceof CompositionModel) || commentCountView == null) {
            return;
        }

        final String commentsCount = Utils.formatCount(getApplicationContext(), ((CompositionModel) template).amountComments);
        commentCountView.setText(getString(R.string.photo_chooser_comments_count, commentsCount));
    }

    /**
     * For combos this only reveals items and never hides them, except the sound item, which
     * follows hasSound, hasVideo and the player view both ways. Delete and info need meOwner; the
     * star icons and the more_star title follow meBookmarked. It runs after inflating the menu and
     * after a bookmark change.
     */
    public void updateMenuItems() {
        Menu menu = getMenu();
        if (menu == null) {
            return;
        }
        if (mTemplate instanceof CompositionModel) {
            MenuItem more = menu.findItem(R.id.more);
            if (more != null && !more.isVisible()) {
                more.setVisible(true);
            }
            MenuItem share = menu.findItem(R.id.share);
            if (share != null && !share.isVisible()) {
                share.setVisible(true);
            }
            MenuItem like = menu.findItem(R.id.like);
            if (like != null && !like.isVisible()) {
                like.setVisible(true);
            }
            MenuItem repost = menu.findItem(R.id.repost);
            if (repost != null && !repost.isVisible()) {
                repost.setVisible(true);
            }
            MenuItem comment = menu.findItem(R.id.comment);
            if (comment != null && !comment.isVisible()) {
                comment.setVisible(true);
            }

            if (((CompositionModel) mTemplate).meOwner) {
                MenuItem delete = menu.findItem(R.id.delete);
                if (delete != null && !delete.isVisible()) {
                    delete.setVisible(true);
                }
            }
            if (((CompositionModel) mTemplate).meOwner) {
                MenuItem info = menu.findItem(R.id.info);
                if (info != null && !info.isVisible()) {
                    info.setVisible(true);
                }
            }

            MenuItem soundControl = menu.findItem(R.id.sound_control);
            if (soundControl != null) {
                final boolean soundVisible = mTemplate.hasSound()
                        && hasVideo && mPlayerView != null;
                if (soundControl.isVisible() != soundVisible) {
                    soundControl.setVisible(soundVisible);
                }
            }

            MenuItem star = menu.findItem(R.id.star);
            if (star != null && mTemplate instanceof CompositionModel) {
                star.setIcon(((CompositionModel) mTemplate).meBookmarked
                        ? R.drawable.ic_add_to_collection_pressed
                        : R.drawable.ic_add_to_collection_normal);
                Utils.tint(star, getIconTintColor());
            }

            MenuItem moreStar = menu.findItem(R.id.more_star);
            if (moreStar != null && mTemplate instanceof CompositionModel) {
                moreStar.setIcon(((CompositionModel) mTemplate).meBookmarked
                        ? R.drawable.ic_add_to_collection_pressed_gray
                        : R.drawable.ic_add_to_collection_normal_gray);
                moreStar.setTitle(((CompositionModel) mTemplate).meBookmarked
                        ? R.string.remove_from_favorites : R.string.menu_add_to_favs);
            }
        }
    }

    /**
     * After a grant the overlay is rebuilt and an expanded original-style header moves to the
     * middle.
     */
    @Override
    public void onPermissionsGranted() {
        updatePermissionsView();
        collapseToMiddle();
    }

    @Override
    public CoordinatorLayout getSnackbarParentView() {
        return mCoordinatorLayout;
    }

    @Override
    public double getSessionId() {
        return mSessionId;
    }

    /**
     * Request 7684 is the crop that startCrop starts when editing crop models: a successful result
     * carrying crop models goes back to the caller and this screen closes. Request 51735 is the
     * login started from like or bookmark. Request 4587 closes the screen and then still takes the
     * success path below. Any other code goes straight to super.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(LOG_TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);
        if (UtilsCommon.isDestroyed(this)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode != 4587) {
            if (requestCode == 7684) {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                    setResult(resultCode, data);
                    finish();
                }
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            if (requestCode != 51735) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } else {
            finish();
        }

        // After login the feed reloads and the doc is refetched; then the menu is inflated again
        // and the interrupted action is replayed: like only if not liked yet, bookmark only if not
        // owner and not bookmarked. from_menu decides whether the bookmark counts as the toolbar
        // star or the more-menu item.
        if (resultCode == RESULT_OK) {
            final CompositionLoginActivity.From loginFrom =
                    data.getParcelableExtra(CompositionLoginActivity.From.EXTRA);
            FeedLoader.refresh(this);
            runAfterRefresh(() -> {
                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                if (mIsComposition) {
                    final CompositionModel composition =
                            (CompositionModel) mTemplate;

                    if (mWithPreviewLayout) {
                        if (mTemplate instanceof CompositionModel) {
                            Utils.onCompositionLogin();
                        }
                        inflateToolbarMenu(R.menu.effect_photochooser);
                    }

                    if (loginFrom == CompositionLoginActivity.From.Like) {
                        if (!composition.meLiked && NewPhotoChooserActivity.this.mLikeView != null) {
                            // performClick runs mItemClickListener, so the replayed like goes
                            // through openLikes with analytics.
                            NewPhotoChooserActivity.this.mLikeView.performClick();
                        }
                    } else if (loginFrom == CompositionLoginActivity.From.Bookmark
                            && !composition.meOwner && !composition.meBookmarked && getMenu() != null) {
                        final boolean fromMenu = data.getBooleanExtra("from_menu", false);
                        toggleBookmark(false, !fromMenu, composition);
                    }
                }
            });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Once the enter animation ends, the original layout starts its collapse animation with no
     * extra delay.
     */
    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        if (mCollapsingToolbar != null && mWithOriginalLayout) {
            CollapsingCompositionLayout layout = (CollapsingCompositionLayout) mCollapsingToolbar;
            layout.animationDelay = 0L;
            layout.startAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mIncreasePhotoChooserId) {
            AnalyticsDeviceBasicInfo.incrementPhotoChooserId(this);
            mIncreasePhotoChooserId = false;
        }

        // Sound controls resync with the shared switch, which another instance may have flipped
        // while this one was paused.
        if (mTemplate.hasSound()) {
            View soundControl = findViewById(R.id.btn_sound_control);
            if (soundControl instanceof CheckableImageView) {
                ((CheckableImageView) soundControl).setChecked(sSoundEnabled);
            }

            Menu menu = getMenu();
            if (menu != null) {
                MenuItem soundControlItem = menu.findItem(R.id.sound_control);
                if (soundControlItem != null) {
                    final int iconRes = sSoundEnabled
                            ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white;
                    soundControlItem.setIcon(iconRes);
                    Utils.tint(soundControlItem, getIconTintColor());
                }
            }
        }

        // Once a rewarded event has arrived for a locked pro combo, the screen starts itself again
        // with a new CompositionModel built from the current one and closes; the rest of onResume
        // is skipped.
        if (mLockProCombo && mTemplate instanceof CompositionModel && mRewardedEvent != null) {
            CompositionModel composition = (CompositionModel) mTemplate;
            final Intent intent = createIntent(this, new CompositionModel(composition), false);
            attachThemeExtra(intent);
            startActivity(intent);
            finish();
            return;
        }
        updatePermissionsView();

        VideoAdsClient client = mVideoAdsClient;

        if (!hasCropModels()) {
            final Context applicationContext = getApplicationContext();

            // While the lazy-init fallback is pending, preloading waits 3 s; the pending flag
            // makes sure only one of the delayed post and onPause actually preloads.
            if (mDelayedInitRunnable != null) {
                mAdPreloadPending = true;
                mCollapsingToolbar.postDelayed(() -> {
                    if (mAdPreloadPending) {
                        preloadAds(applicationContext);
                    }
                }, 3000);
            } else {
                preloadAds(applicationContext);
            }
        }

        // Back from crop or results: a multi-photo template in gallery mode shows the move
        // tutorial after 500 ms by tapping the list's help control, unless it was shown before or
        // an action was recent.
        if (mReturnedFromCrop) {
            if (!mIsComposition && mTemplate.isMultiTemplate() && !mInCamera
                    && !PhotoChooserMultiMoveTutorialLayout.isTutorialShown(this)) {
                //show tutorial
                Runnable showTutorial = new Runnable() {
                    @Override
                    public void run() {
                        if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this) && !isRecentAction()) {
                            PhotoChooserPagerFragment pf = pagerFragmentOf(NewPhotoChooserActivity.this);
                            if (pf != null) {
                                PhotoMultiListFragment listFragment = pf.getMultiListFragment();
                                if (listFragment != null) {
                                    View helpControl = listFragment.helpControl;
                                    if (helpControl != null) {
                                        helpControl.performClick();
                                    }

                                }
                            }
                        }
                    }
                };

                mCoordinatorLayout.postDelayed(showTutorial, 500);
            }

            mReturnedFromCrop = false;
        }
    }

    @Override
    public void onPause() {
        VideoAdsClient client = mVideoAdsClient;

        // A preload still waiting when the screen pauses runs now, unless the activity is
        // finishing.
        if (mAdPreloadPending && !isFinishing()) {
            preloadAds(this);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        VideoAdsClient client = mVideoAdsClient;

        // The switcher's layout listeners are removed only from live observers, because
        // ViewTreeObserver throws when used after it is no longer alive; each flag is cleared only
        // when its removal ran.
        ViewVisibilitySwitcher switcher = mPreviewVisibilitySwitcher;
        if (switcher != null) {
            if (switcher.firstListenerAdded) {
                ViewTreeObserver observer = switcher.firstObserver;
                if (observer != null && observer.isAlive()) {
                    switcher.firstObserver.removeOnGlobalLayoutListener(switcher);
                    switcher.firstListenerAdded = false;
                }
            }
            if (switcher.secondListenerAdded) {
                ViewTreeObserver observer = switcher.secondObserver;
                if (observer != null && observer.isAlive()) {
                    switcher.secondObserver.removeOnGlobalLayoutListener(switcher);
                    switcher.secondListenerAdded = false;
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Does nothing when editing crop models; otherwise clears the pending flag so later triggers
     * skip the preload.
     */
    public final void preloadAds(Context context) {
        if (hasCropModels()) return;

        mAdPreloadPending = false;

        AdPreloadManagerStub preloadManager = AdHelper.preloadManager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads the template back from this key after recreation.
        outState.putParcelable(TemplateModel.EXTRA, mTemplate);
    }

    @Override
    public void finishAfterTransition() {
        if (mCollapsingToolbar != null && mWithOriginalLayout) {
            ((CollapsingCompositionLayout) mCollapsingToolbar).setDisableCorrection(true);
        }
        super.finishAfterTransition();
    }

    /**
     * Collapsed camera mode uses the camera status bar color with dark icons (the light-status-bar
     * flag, Marshmallow and later only); otherwise the flag is cleared and the theme's status bar
     * returns.
     */
    public final void setFullscreenStatusBar(boolean isFullscreen) {
        UtilsCommon.hasKitKat();
        if (UtilsCommon.hasMarshmallow()) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            if (isFullscreen) {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;//dark icons
            } else {
                uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }

        if (isFullscreen) {
            setStatusBarColor2(ResourcesCompat.getColor(getResources(), R.color.camera_status_color, null));
        } else {
            applyThemeStatusBar(theme);
        }
    }

    /**
     * Leaves camera mode. For neuro portraits, when no web tutorial was shown, the guide banner
     * opens unless WebBannerActivity reports it already launched.
     */
    public void openPhotoGallery() {
        setCameraMode(false);

        if (tryShowWebTutorial() || !NeuroPortraitHelper.isNeuroPortrait(mTemplate)) return;

        if (!WebBannerActivity.sGuideLaunched) {
            Banner banner = new Banner("ai-drawing__guide", this);
            final Intent intent = WebBannerActivity.createIntent(this, banner);
            startActivity(intent);
        }
    }

    /**
     * mInCamera changes first because updatePermissionsView and the overlay listener read it.
     * Without a preview header, camera mode hides the collapsing toolbar and uses the fullscreen
     * status bar; the toolbar gets a negative bottom margin of its own height in camera mode, for
     * example -147 for a 147 px toolbar.
     */
    public final void setCameraMode(boolean startCamera) {
        mInCamera = startCamera;

        setFullscreenStatusBar(!mWithPreviewLayout && startCamera);

        mCollapsingToolbar.setVisibility(!mWithPreviewLayout && startCamera ? View.GONE : View.VISIBLE);

        if (toolbar != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            lp.bottomMargin = startCamera ? -mToolbarHeight : 0;
            toolbar.setLayoutParams(lp);
        }

        // A pending offset kept by the overlay listener (Integer.MIN_VALUE means none) is replayed
        // now so the overlay state matches the new mode.
        if (mOverlayOffsetListener != null) {
            mOverlayOffsetListener.overlayEnabled = !mInCamera;
            int offset = mOverlayOffsetListener.pendingOffset;
            if (offset != Integer.MIN_VALUE) {
                mOverlayOffsetListener.pendingOffset = Integer.MIN_VALUE;
                mOverlayOffsetListener.onOffsetChanged(mOverlayOffsetListener.appBarLayout, offset);
            }
        }

        updatePermissionsView();

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.photo_chooser_pager_container);

        // Installs the camera fragment or the gallery pager: a new fragment replaces an existing
        // one with the panel animations or is added to an empty container, and
        // commitAllowingStateLoss lets this run from delayed callbacks after state has been saved.
        // A fragment already of the right type is kept and only gets this activity as client
        // again, since a fragment recreated by the FragmentManager starts with that field unset.
        if (startCamera) {
            if (!(fragment instanceof PhotoChooserCameraPreviewFragment)) {

                TemplateModel template = mTemplate;
                CropNRotateModel[] cropModels = mCropModels;
                int previewSide = mPreviewSideSize;

                PhotoChooserCameraPreviewFragment cameraFragment = new PhotoChooserCameraPreviewFragment();
                cameraFragment.client = this;
                Bundle args = new Bundle();
                args.putParcelable(TemplateModel.EXTRA, template);
                args.putParcelableArray(CropNRotateModel.TAG, cropModels);
                args.putInt("previewSideSize", previewSide);
                cameraFragment.setArguments(args);
                FragmentTransaction ft = fm.beginTransaction();

                if (fragment != null) {
                    ft.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit, 0, 0);
                    ft.replace(R.id.photo_chooser_pager_container, cameraFragment, PhotoChooserCameraPreviewFragment.TAG);
                } else {
                    ft.add(R.id.photo_chooser_pager_container, cameraFragment, PhotoChooserCameraPreviewFragment.TAG);
                }
                ft.commitAllowingStateLoss();
            } else {
                PhotoChooserCameraPreviewFragment cameraFragment = (PhotoChooserCameraPreviewFragment) fragment;
                cameraFragment.client = this;
            }
        } else {
            if (!(fragment instanceof PhotoChooserPagerFragment)) {
                PhotoChooserPagerFragment photoPagerFragment = PhotoChooserPagerFragment.newInstance(mTemplate,
                        mCropModels, this, true);
                FragmentTransaction ft = fm.beginTransaction();
                if (fragment != null) {
                    ft.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, R.anim.stckr_edit_panel_exit, 0, 0);
                    ft.replace(R.id.photo_chooser_pager_container,
                            photoPagerFragment,
                            PhotoChooserPagerFragment.TAG);
                } else {
                    ft.add(R.id.photo_chooser_pager_container,
                            photoPagerFragment,
                            PhotoChooserPagerFragment.TAG);
                }
                ft.commitAllowingStateLoss();
            } else {
                PhotoChooserPagerFragment photoPagerFragment = (PhotoChooserPagerFragment) fragment;
                photoPagerFragment.photoChooserClient = this;
            }
        }
    }

    /**
     * Up navigation has a parent only for deep-link launches; a null mFromDeepLink does not rule
     * it out, and the intent extra makes the final call.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        if (mFromDeepLink == null || mFromDeepLink) {
            final Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("from_deep_link", false)) {
                return super.getSupportParentActivityIntent();
            }
        }
        return null;
    }

    /**
     * Shows the web tutorial only outside camera mode and when not suppressed, storing the show
     * result in mSuppressTutorial: a shown tutorial stays suppressed, while a false result leaves
     * it eligible for later calls. The help icon hides while it is up.
     */
    public final boolean tryShowWebTutorial() {
        boolean shown = !mInCamera && !mSuppressTutorial
                && (mSuppressTutorial = PhotoChooserWebTutorialDialogFragment
                        .show(NewPhotoChooserActivity.this, mTemplate, mNationsDismissListener, false));

        if (shown) {
            setHelpIconVisible(false);
        }
        return shown;
    }

    /**
     * Kept until finish removes the sticky event; onResume uses it to restart a locked pro combo.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(RewardedEvent event) {
        mRewardedEvent = event;
    }

    /**
     * Each sticky event is removed after handling so it is not delivered again; only an event for
     * this combo's id changes the count.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(CommentsCountChangedEvent event) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        TypedContent template = mTemplate;
        if (template instanceof CompositionModel && template.id == event.id) {
            ((CompositionModel) template).amountComments = event.count;
            updateCommentsCount();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(DescriptionChangedEvent event) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        TypedContent template = mTemplate;
        // A changed description is stored; if its parsed tags differ from before, the activity
        // recreates to rebuild the views, otherwise only the text changed.
        if (template instanceof CompositionModel && template.id == event.id
                && !TextUtils.equals(((CompositionModel) template).description, event.description)) {
            ArrayList<CompositionAPI.Tag> descriptionTags = ((CompositionModel) mTemplate).getDescriptionTags();
            ((CompositionModel) mTemplate).setDescription(event.description);
            if (!UtilsCommon.isEqual(descriptionTags, ((CompositionModel) mTemplate).getDescriptionTags())) {
                recreate();
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(NewRepostEvent event) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        TypedContent template = mTemplate;
        if (template instanceof CompositionModel && template.id == event.id) {
            ((CompositionModel) template).amountChildren = event.count;
            updateRepostCount();
        }
    }

    @Override
    public void finish() {
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);

        super.finish();
    }

    @Override
    public Toolbar getCustomToolbar() {
        return mActionToolbar;
    }

    /**
     * After inflating, the like, repost and comment action views become the counter views and
     * share mItemClickListener; the sound icon follows the shared switch; one listener handles
     * every menu item; and visibility is refreshed at the end.
     */
    @Override
    public void inflateToolbarMenu(int menuRes) {
        super.inflateToolbarMenu(menuRes);
        Menu menu = getMenu();
        if (menu != null) {
            MenuItem likeItem = menu.findItem(R.id.like);
            if (likeItem != null) {
                mLikeView = (CheckedTextView) likeItem.getActionView();
                mLikeView.setOnClickListener(mItemClickListener);
            }

            MenuItem repostItem = menu.findItem(R.id.repost);
            if (repostItem != null) {
                mRepostCountView = (TextView) repostItem.getActionView();
                mRepostCountView.setOnClickListener(mItemClickListener);
            }

            MenuItem commentItem = menu.findItem(R.id.comment);
            if (commentItem != null) {
                mCommentCountView = (TextView) commentItem.getActionView();
                mCommentCountView.setOnClickListener(mItemClickListener);
            }

            MenuItem soundControl = menu.findItem(R.id.sound_control);
            if (soundControl != null && mTemplate.hasSound()) {
                final int iconRes = sSoundEnabled
                        ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white;
                soundControl.setIcon(iconRes);
                Utils.tint(soundControl, getIconTintColor());
            }

            Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return false;
                    pagerHandlesBack(NewPhotoChooserActivity.this);

                    final CompositionModel compositionModel = mTemplate instanceof CompositionModel
                            ? (CompositionModel) mTemplate : null;

                    Toolbar.OnMenuItemClickListener extraMenuListener = mExtraMenuListener;
                    if (extraMenuListener != null && extraMenuListener.onMenuItemClick(item)) {
                        return true;
                    }

                    if (item.getItemId() == R.id.share && compositionModel != null) {
                        final String link = compositionModel.docShareUrl;
                        ShareBottomSheetDialogFragment.show(getSupportFragmentManager(), link);
                    } else if (item.getItemId() == R.id.info && compositionModel != null && !isRecentAction()) {
                        Intent intent = CompositionInfoActivity.createIntent(NewPhotoChooserActivity.this, compositionModel);
                        attachThemeExtra(intent);
                        updateActionTime();
                        if (mVideoPlayerManager != null) {
                            mVideoPlayerManager.pause();
                        }

                        AnalyticsEvent.logAction(NewPhotoChooserActivity.this, "combo_about", "photo_chooser_more",
                                Long.toString(mTemplate.id), null);
                        if (!UtilsCommon.hasMarshmallow()) {
                            startActivity(intent);
                            return false;
                        }
                        ActivityOptionsCompat options = Utils.makeSceneTransitionOptions(NewPhotoChooserActivity.this,
                                findViewById(R.id.preview_large_frame));
                        ContextCompat.startActivity(NewPhotoChooserActivity.this, intent, options.toBundle());
                    } else if (item.getItemId() == R.id.abuse) {
                        final long templateId = mTemplate.id;
                        final Context appContext = getApplicationContext();

                        AnalyticsEvent.comboAbuse(appContext, mTemplate.getAnalyticId());
                        AnalyticsEvent.logAction(NewPhotoChooserActivity.this, "abuse_combo", "photo_chooser_more",
                                Long.toString(templateId), null);
                        RestClient.getClient(appContext).abuseDoc(templateId, "I just don't like it")
                                .enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                            return;
                                        }
                                        if (response.isSuccessful()) {
                                            Utils.showToast(appContext, R.string.mixes_report_sent, ToastType.MESSAGE);
                                        } else {
                                            Utils.showToast(appContext, R.string.mixes_error_sending_report, ToastType.ERROR);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                            return;
                                        }
                                        ErrorHandler.showError(appContext, t);
                                    }
                                });
                    } else if (item.getItemId() == R.id.delete) {
                        final long templateId = mTemplate.id;
                        final Context appContext = getApplicationContext();
                        // Delete asks for confirmation and then shows a progress dialog; an error
                        // response dismisses it, while success reloads the feed and closes the
                        // screen.
                        DeleteDialogFragment.show(NewPhotoChooserActivity.this, DeleteDialogFragment.Type.COMBO,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            AnalyticsEvent.comboDelete(appContext, mTemplate.getAnalyticId());
                                            Call<Void> deleteCall = RestClient.getClient(appContext).deleteDoc(templateId);
                                            ProgressDialogFragment.show(appContext, getSupportFragmentManager(), R.string.share_wait);
                                            deleteCall.enqueue(new Callback<Void>() {

                                                @Override
                                                public void onResponse(Call<Void> call, Response<Void> response) {
                                                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                                        return;
                                                    }
                                                    if (!ErrorHandler.handleResponseError(appContext, response)) {
                                                        ProgressDialogFragment.dismiss(getSupportFragmentManager());
                                                        return;
                                                    }
                                                    FeedLoader.refresh(appContext);
                                                    finish();
                                                }

                                                @Override
                                                public void onFailure(Call<Void> call, Throwable t) {
                                                    if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                                                        return;
                                                    }

                                                    ProgressDialogFragment.dismiss(getSupportFragmentManager());
                                                    ErrorHandler.showError(appContext, t);
                                                }
                                            });

                                        }
                                    }
                                }
                        );
                    } else if (item.getItemId() == R.id.sound_control && mVideoPlayerManager != null) {
                        // Flips the shared switch, applies the new volume to the player, updates
                        // this item's icon and logs the change with its source.
                        final boolean soundEnabled = toggleSound();
                        mVideoPlayerManager.setVolume(getSoundVolume());

                        final int iconRes = soundEnabled
                                ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white;
                        item.setIcon(iconRes);
                        Utils.tint(item, getIconTintColor());

                        AnalyticsEvent.soundToggled(NewPhotoChooserActivity.this,
                                mTemplate.getAnalyticId(), soundEnabled, "toolbar");
                    } else if (item.getItemId() == R.id.more_share
                            && compositionModel != null) {
                        final String link = compositionModel.docShareUrl;
                        Utils.shareLink(NewPhotoChooserActivity.this, link);
                        AnalyticsEvent.logAction(NewPhotoChooserActivity.this, "share_combo",
                                "photo_chooser_more",
                                Long.toString(mTemplate.id), null);
                    } else if (item.getItemId() == R.id.more_copy_link && compositionModel != null) {
                        final String link = compositionModel.docShareUrl;
                        Utils.copyToClipboard(NewPhotoChooserActivity.this, link);
                        AnalyticsEvent.logAction(NewPhotoChooserActivity.this, "copy_url", "photo_chooser_more",
                                link, null);
                    } else if ((item.getItemId() == R.id.star || item.getItemId() == R.id.more_star)
                            && compositionModel != null) {
                        // Returns toggleBookmark's result, which is true only when a login screen
                        // was started.
                        return toggleBookmark(true,
                                item.getItemId() == R.id.star, compositionModel);
                    } else if ((item.getItemId() == R.id.combos_with_effect)
                            && compositionModel == null) {
                        final Intent intent = CompositionEffectActivity.createIntent(NewPhotoChooserActivity.this, mTemplate);
                        startActivity(intent);
                    }
                    return false;
                }
            };
            if (toolbar != null) {
                toolbar.setOnMenuItemClickListener(listener);
            }
            updateMenuItems();
        }
    }

    @Override
    public boolean isGalleryVisible() {
        return !mInCamera;
    }

    /**
     * Only screens launched with start_camera switch to camera here, collapsing the header; false
     * reports the click as not handled.
     */
    @Override
    public boolean processCameraClick() {
        if (mStartCamera) {
            setCameraMode(true);
            collapseAppBar();
            return true;
        }
        return false;
    }

    /**
     * Opens only for combos and not while isRecentAction holds; the action time is updated before
     * the activity starts.
     */
    public final void openComments(boolean analytics, String from) {
        if (!(mTemplate instanceof CompositionModel) || isRecentAction()) return;
        if (analytics) {
            AnalyticsEvent.commentsOpened(this, mTemplate.getAnalyticId());
        }
        Intent intent = CompositionCommentsActivity.getStartIntent(this, (CompositionModel) mTemplate);
        attachThemeExtra(intent);
        updateActionTime();
        startActivity(intent);
    }

    public final void openReposts(boolean analytics, String from) {
        if (!(mTemplate instanceof CompositionModel) || isRecentAction()) return;
        Intent intent = CompositionRepostsActivity.createIntent(this, (CompositionModel) mTemplate);
        attachThemeExtra(intent);
        updateActionTime();
        startActivity(intent);
    }

    /**
     * Likes or unlikes the combo, after login when there is no user token yet (request 51735).
     */
    public final void openLikes(boolean analytics, String from) {
        if (!(mTemplate instanceof CompositionModel) || isRecentAction()) return;
        final CompositionModel model = (CompositionModel) mTemplate;
        final long id = model.id;
        updateActionTime();
        if (!UserToken.hasToken(getApplicationContext())) {
            Intent intent = CompositionLoginActivity.createIntent(this, CompositionLoginActivity.From.Like, id, false);
            attachThemeExtra(intent);
            startActivityForResult(intent, 51735);
            return;
        }
        final boolean liked = model.meLiked;
        if (analytics) {
            if (liked) {
                AnalyticsEvent.unlikeTapped(this, model.getAnalyticId());
            } else {
                AnalyticsEvent.likeTapped(this, model.getAnalyticId(), model.source, model.tag, model.noAdPosition);
            }
        }
        // The result is not applied locally: on success runAfterRefresh refetches the doc and then
        // posts MixLikeEvent with the server's likes and meLiked. Errors are shown against the
        // collapsing toolbar.
        Call<Void> call = liked ? RestClient.getClient(this).unlike(id) : RestClient.getClient(this).like(id);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)
                        || !ErrorHandler.handleResponseError(NewPhotoChooserActivity.this, response)) {
                    return;
                }
                runAfterRefresh(() -> EventBus.getDefault().post(new MixLikeEvent(id, model.likes, model.meLiked)));
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                ErrorHandler.showError(NewPhotoChooserActivity.this, t, mCollapsingToolbar);
            }
        });
    }

    public static void runAfterRefreshFor(NewPhotoChooserActivity activity, Runnable runnable) {
        activity.runAfterRefresh(runnable);
    }

    public static PhotoChooser getPhotoChooser(NewPhotoChooserActivity activity) {
        PhotoChooserPagerFragment fragment = activity.getPagerFragment();
        return fragment != null ? fragment.getPhotoChooser() : null;
    }

    /**
     * Only for combos. Fetches the doc, copies likes, meLiked, meOwner and amountChildren into the
     * template, marks it current, updates the three counters and then runs the runnable; on
     * failure or an error response the runnable never runs.
     */
    public final void runAfterRefresh(Runnable runnable) {
        TypedContent template = mTemplate;
        if (!(template instanceof CompositionModel)) {
            return;
        }
        long templateId = template.id;
        final CompositionModel composition = (CompositionModel) template;
        RestClient.getClient(this).fetchDoc(templateId).enqueue(new Callback<CompositionAPI.Doc>() {
            @Override
            public void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> response) {
                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)
                        && ErrorHandler.handleResponseError(NewPhotoChooserActivity.this, response)) {
                    CompositionAPI.Doc doc = response.body();
                    composition.likes = doc.likes;
                    composition.meLiked = doc.isMeLiked();
                    composition.meOwner = doc.isMeOwner();
                    composition.amountChildren = doc.amountChildren;
                    composition.outdated = false;
                    updateCommentsCountFor(NewPhotoChooserActivity.this);
                    updateRepostCount();
                    updateLikeView();
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }

            @Override
            public void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                    return;
                }
                ErrorHandler.showError(NewPhotoChooserActivity.this, t, mCollapsingToolbar);
            }
        });
    }

    /**
     * Camera mode with a network, and no recent action, skips crop: processing starts with the
     * current session id and ResultActivity opens, and exceptions are only logged. Otherwise the
     * tapped view becomes the shared element for crop, except for camera sources.
     */
    @Override
    public void onPhotoChosen(List<CropNRotateModel> list, String source, ImageView view, int position,
                              String extra1, String extra2, String extra3) {
        CropNRotateModel model = list.get(0);
        AnalyticsEvent.photoSelected(this, mTemplate.legacyId, source, Utils.getAnalyticsSource(this, model.uriPair.source.uri),
                mTemplate instanceof CompositionModel ? AnalyticsEvent.PhotoSelectedFor.Composition
                        : AnalyticsEvent.PhotoSelectedFor.Default, 0, position, extra1, extra2, extra3);
        if (mInCamera && !isRecentAction() && UtilsCommon.isOnline(this)) {
            try {
                CropNRotateModel[] models = list.toArray(new CropNRotateModel[list.size()]);
                double sessionId = mSessionId;
                prepareForNextScreen();
                OpeProcessor.startProcessing(this, sessionId, mTemplate, models);
                AdPreloadManagerStub preloadManager = AdHelper.preloadManager;
                AdType adType = AdType.NONE;
                Intent intent = ResultActivity.createIntent(this, sessionId, mTemplate, models, adType, false);
                attachThemeExtra(intent);
                AdType interstitialType = AdType.INTERSTITIAL;
                startActivity(intent);
                updateActionTime();
                mReturnedFromCrop = true;
                mIncreasePhotoChooserId = true;
            } catch (Throwable e) {
                Log.e(LOG_TAG, "onImageSelected", e);
            }
            return;
        }
        Pair[] pairs = {new Pair<>(view, getString(R.string.transition_image_name))};
        startCrop(list, "camera".equals(source) ? null : pairs);
    }

    @Override
    @SafeVarargs
    public final void onPhotoChosenWithTransition(List<CropNRotateModel> list, Pair<View, String>... pairs) {
        startCrop(list, pairs);
    }

    /**
     * Offline shows a toast and stops. When editing crop models and every chosen model is locked
     * or a result, the models go straight back as RESULT_OK and the screen closes without crop.
     * Otherwise crop starts, for result 7684 when editing so onActivityResult can forward the
     * edit, and with a shared-element transition on Lollipop and later when pairs were given.
     */
    @SafeVarargs
    public final void startCrop(List<CropNRotateModel> list, Pair<View, String>... pairs) {
        if (!UtilsCommon.isDestroyed(this) && !isRecentAction()) {
            if (!UtilsCommon.isOnline(this)) {
                Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
                return;
            }
            boolean withCropModels = hasCropModels();
            try {
                int size = list.size();
                CropNRotateModel[] models = list.toArray(new CropNRotateModel[size]);
                if (withCropModels) {
                    boolean allLockedOrResult = true;
                    for (CropNRotateModel cropModel : list) {
                        if (!cropModel.isLockedOrResult()) {
                            allLockedOrResult = false;
                            break;
                        }
                    }
                    if (allLockedOrResult) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(CropNRotateModel.TAG, models);
                        setResult(RESULT_OK, resultIntent);
                        updateActionTime();
                        finish();
                        return;
                    }
                }
                Intent intent = CropNRotateActivity.createCropIntent(this, mSessionId, mTemplate, size, models);
                attachThemeExtra(intent);
                prepareForNextScreen();
                if (UtilsCommon.hasLollipop() && !UtilsCommon.isEmpty(pairs)) {
                    ActivityOptionsCompat options = Utils.makeSceneTransitionOptions(this, pairs);
                    if (withCropModels) {
                        ActivityCompat.startActivityForResult(this, intent, 7684, options.toBundle());
                    } else {
                        ContextCompat.startActivity(this, intent, options.toBundle());
                    }
                } else {
                    // Without a transition, Glide's memory cache is cleared before the next screen
                    // opens.
                    Glide.get(this).onLowMemory();
                    if (withCropModels) {
                        startActivityForResult(intent, 7684);
                    } else {
                        startActivity(intent);
                    }
                }
                mReturnedFromCrop = true;
                mIncreasePhotoChooserId = true;
                updateActionTime();
            } catch (Throwable e) {
                Log.e(LOG_TAG, "onImageSelected", e);
            }
        }
    }

    /**
     * Returns true only when login had to start (request 51735, replayed later by
     * onActivityResult); otherwise false after queueing the call. With analytics, the toolbar star
     * logs a collection event and the more-menu item a menu event, with action login when there is
     * no token. On success the passed model's flag flips, a snackbar offers to open the profile
     * after a save, the menu refreshes and the feed reloads.
     */
    public boolean toggleBookmark(boolean analytics, boolean fromToggle, CompositionModel compositionModel) {
        final TypedContent template = mTemplate;
        if (!(template instanceof CompositionModel)) return false;
        final long modelId = template.id;
        final boolean meBookmarked = ((CompositionModel) template).meBookmarked;
        Context ctx = getApplicationContext();
        boolean needLogin = !UserToken.hasToken(ctx);
        if (analytics) {
            String action = "login";
            if (fromToggle) {
                if (!needLogin) {
                    action = meBookmarked ? "remove" : "add";
                }
                AnalyticsEvent.collectionEvent(ctx, "add_to_collection",
                        "photo_chooser",
                        action,
                        Long.toString(modelId),
                        !needLogin ? Integer.toString(Profile.getUserId(ctx)) : null,
                        null, null);
            } else {
                if (!needLogin) {
                    action = meBookmarked ? "remove_from_favourites" : "add_to_favourites";
                }
                AnalyticsEvent.menuEvent(this, action,
                        "photo_chooser_more",
                        "photo_chooser",
                        Long.toString(modelId),
                        !needLogin ? Integer.toString(Profile.getUserId(ctx)) : null);
            }
        }

        if (needLogin) {
            Intent intent = CompositionLoginActivity.createIntent(this,
                    CompositionLoginActivity.From.Bookmark, modelId, !fromToggle);
            attachThemeExtra(intent);
            startActivityForResult(intent, 51735);
            return true;
        }
        CompositionAPI compositionAPI = RestClient.getClient(ctx);
        Call<Void> bookmarkCall = meBookmarked ? compositionAPI.unbookmark(modelId) : compositionAPI.bookmark(modelId);
        bookmarkCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)
                        && ErrorHandler.handleResponseError(ctx, response)) {
                    compositionModel.meBookmarked = !meBookmarked;
                    AnalyticsEvent.bookmarkChanged(getApplicationContext(), compositionModel.meBookmarked, modelId,
                            Profile.getUserId(ctx), "photo_chooser");
                    Snackbar snackbar = Snackbar.make(mCoordinatorLayout,
                            meBookmarked ? R.string.profile_collection_removed : R.string.profile_collection_saved,
                            Snackbar.LENGTH_SHORT);
                    if (!meBookmarked) {
                        snackbar.setActionTextColor(ContextCompat.getColor(ctx, R.color.about_link));
                        snackbar.setAction(R.string.profile_collection_show, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) return;
                                AnalyticsEvent.collectionOpened(ctx, true, 0, "other", null);
                                startActivity(UserProfileActivity.getStartIntent(NewPhotoChooserActivity.this));
                            }
                        });
                    }
                    snackbar.show();

                    updateMenuItems();
                    FeedLoader.refresh(ctx);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (UtilsCommon.isDestroyed(NewPhotoChooserActivity.this)) {
                    return;
                }
                ErrorHandler.showError(ctx, t);
            }
        });
        return false;
    }

    @Override
    public int getContentPadding() {
        return 0;
    }

    /**
     * Deep links take camera mode from settings and set from_deep_link, which onCreate and
     * getSupportParentActivityIntent read.
     */
    public static Intent createDeepLinkIntent(Context ctx, TemplateModel template) {
        final Intent intent = createIntent(ctx, template, Settings.isCameraPhotoChooser(ctx, template));

        intent.putExtra("from_deep_link", true);

        return intent;
    }

    /**
     * Lazy intents defer fragment setup until after the enter transition; only positive category
     * ids are passed on.
     */
    public static Intent createLazyIntent(Context ctx, TemplateModel template, Integer categoryId, boolean cameraMode) {
        Intent intent = createIntent(ctx, template, cameraMode);
        intent.putExtra("lazy_init_photo_chooser", true);
        if (categoryId != null && categoryId > 0) {

            intent.putExtra("force_category_id", categoryId);
        }
        return intent;
    }

    public static Intent createIntent(Context ctx, TemplateModel template) {
        return createIntent(ctx, template, Settings.isCameraPhotoChooser(ctx, template), false);
    }

    public static Intent createIntent(Context ctx, TemplateModel template, boolean cameraMode) {
        return createIntent(ctx, template, cameraMode, false);
    }

    /**
     * Every intent factory ends here: portrait-only devices get the portrait subclass, and neuro
     * portraits use a fixed title instead of the template's.
     */
    public static Intent createIntent(Context ctx, TemplateModel template, boolean startCameraMode, boolean suppressTutorial) {
        Intent intent = new Intent(ctx, Utils.isPortraitOnly() ? NewPhotoChooserActivityPortrait.class : NewPhotoChooserActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, NeuroPortraitHelper.isNeuroPortrait(template)
                ? ctx.getString(R.string.constructor_select_photo)
                : template.title);
        intent.putExtra(TemplateModel.EXTRA, template);

        intent.putExtra("log_template_id", template.id);
        intent.putExtra("suppress_tutorial", suppressTutorial);
        intent.putExtra("start_camera", startCameraMode);

        return intent;
    }

    /**
     * Looks up the template's category in the database on a background executor. The WeakReference
     * lets the activity be collected while the lookup runs; a null result, from a destroyed
     * activity or a thrown exception, leaves the chip as it was.
     */
    public static class LoadCategoryAsyncTask extends AsyncTask<Void, Void, CategoryModel> {
        public final WeakReference<NewPhotoChooserActivity> activityRef;
        public final Integer categoryId;
        public final long templateId;

        public LoadCategoryAsyncTask(NewPhotoChooserActivity activity, long templateId, Integer categoryId) {
            activityRef = new WeakReference<>(activity);
            this.categoryId = categoryId;
            this.templateId = templateId;
        }

        @Override
        public CategoryModel doInBackground(Void... params) {
            NewPhotoChooserActivity activity = activityRef.get();
            if (UtilsCommon.isDestroyed(activity))
                return null;
            try {
                return new DbHelper(activity).findCategory(templateId, categoryId);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Group not found. templateId : " + templateId);
            }
            return null;
        }

        @Override
        public void onPostExecute(CategoryModel group) {
            if (group != null) {
                NewPhotoChooserActivity activity = activityRef.get();
                if (!UtilsCommon.isDestroyed(activity)) {
                    activity.mCategoryModel = group;
                    activity.bindCategory();
                }
            }
        }
    }
}
