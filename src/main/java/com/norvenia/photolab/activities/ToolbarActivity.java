/*
 * Provides a base activity that wraps a subclass's content layout in an optional side drawer and
 * sets up a custom toolbar with a tintable title, navigation button and progress bar. It also
 * manages a fullscreen loading overlay. onCreate builds the view tree first, and the later theme,
 * tint and title methods act on the views it found, skipping any that are absent. A ToolbarTheme
 * moves between activities and across recreation as a bundle under "inner_theme_transfer". onStart
 * can start a config sync and show the loading overlay, which the event handlers or a timed
 * runnable later hide. A snackbar that had been visible for under a second when the activity stops
 * is re-posted as a sticky event.
 */
package com.norvenia.photolab.activities;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.groups.NavigationViewHeader;
import com.norvenia.photolab.controls.DrawerWrapper;
import com.norvenia.photolab.controls.DrawerWrapperToggle;
import com.norvenia.photolab.controls.ScrimInsetsFrameLayout;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.ConfigSettingsChangedEvent;
import com.norvenia.photolab.events.DumpUserPhotosChangedEvent;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.fragments.RemoveUserPhotosDialogFragment;
import com.norvenia.photolab.fragments.UserFeedFragment;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.events.ShowSnackbarEvent;
import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses choose layouts through getContentLayout, getBaseContentLayout and getCheckedMenuId.
 * The built-in action bar, options menu and action modes are switched off in favour of the toolbar
 * views found in onCreate.
 */
public abstract class ToolbarActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, ToastUtils.SnackbarParentViewProvider {

    public static final String TAG = UtilsCommon.getTag(ToolbarActivity.class);

    public Toolbar toolbar;
    public DrawerWrapper drawerWrapper;
    public NavigationViewHeader navigationViewHeader;
    public NavigationView navigationView;
    public MenuItem removeUserPhotosItem;

    public MenuItem proItem;
    public MenuItem restoreItem;

    public View fullscreenLoadingView;
    public CoordinatorLayout coordinatorLayout;
    public ViewGroup adContainer;
    public PublisherAdView adView;
    /**
     * Cleared whenever adView is destroyed, in onDestroy or hideAd.
     */
    public boolean adLoaded;
    /**
     * Stays null unless a drawer exists, because setStatusBarColor2 only stores the color in that
     * case.
     */
    public Integer statusBarColor;
    public int iconTintColor;
    /**
     * Null means the toolbar_icon_tint resource in iconTintColor is used; see getIconTintColor.
     */
    public Integer toolbarTintColorOverride;
    /**
     * Raw title taken from Intent.EXTRA_TITLE or saved state. It is localized only when shown, in
     * showInitialTitle.
     */
    public String title;
    public ImageButton navigationButton;
    public TextView titleView;
    /**
     * Glide target that puts a loaded bitmap into the left compound-drawable slot of titleView. It
     * is only created when titleView exists.
     */
    public CustomViewTarget<TextView, Bitmap> titleTarget;
    public ProgressBar progressBar;
    /**
     * True from a creation without saved state until the end of the first onStart. setLoadingState
     * reads it, so loadingInProgress can only become true during that first start.
     */
    public boolean firstLaunch;
    /**
     * Marks a loading overlay shown during the first launch. Hiding it calls onLoadingCancelled.
     */
    public boolean loadingInProgress;
    public boolean loadingVisible;
    /**
     * Uptime in ms when the overlay was last shown, or 0 once it is hidden. showLoading uses it to
     * keep the overlay up for a minimum time.
     */
    public long loadingStartedAt;
    /**
     * Lazily cached by isShowNewProfile; null means not yet read.
     */
    public Boolean showNewProfile;

    public ToolbarTheme theme;

    public Handler handler;

    public ValueAnimator levelAnimator;

    /**
     * Last snackbar event shown here. It is kept so onStop can hand it on if the user barely saw
     * it.
     */
    public ShowSnackbarEvent stickySnackbarEvent;
    public long snackbarShownAt;
    /**
     * Long.MAX_VALUE means the snackbar has not been paused yet. onPause replaces it with the
     * elapsed on-screen time, and onStop resets it to 0.
     */
    public long snackbarDisplayTime = Long.MAX_VALUE;

    @Override
    public boolean isUnavailable() {
        return UtilsCommon.isDestroyed(this);
    }

    /**
     * Uses zero vertical offset and wires the back icon to handleBackPressed(true), so a tap
     * behaves like a button-initiated back.
     */
    public void showInitialTitle() {
        setToolbarTitle(LocalizedString.getLocalized(this, title), 0);

        showNavigationButton(R.drawable.ic_back);
    }

    public void onLoadingCancelled(){

    }

    /**
     * Cancels any Glide load still targeting titleView before removing the left drawable, so a
     * late result cannot put the picture back. The top, right and bottom slots are kept.
     */
    public void clearTitleDrawable() {
        if (titleView != null) {
            Glide.with(this).clear(titleView);
            Drawable[] ds = titleView.getCompoundDrawables();
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, ds[1], ds[2], ds[3]);
        }
    }

    @Override
    public CoordinatorLayout getSnackbarParentView() {
        return getCoordinatorLayout();
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    /**
     * Order matters here. The view tree is assembled before any lookup by id, and the theme is
     * applied last so its tint reaches the toolbar views found above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        ToolbarTheme theme = null;
        // Saved state takes precedence over the launching intent; with neither, theme stays null
        // and no theme is applied.
        if (savedInstanceState != null) {
            theme = ToolbarTheme.from(savedInstanceState.getBundle("inner_theme_transfer"));
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("inner_theme_transfer")) {
                theme = ToolbarTheme.from(intent.getBundleExtra("inner_theme_transfer"));
            }
        }
        this.theme = theme;

        iconTintColor = ResourcesCompat.getColor(getResources(), R.color.toolbar_icon_tint, null);

        firstLaunch = savedInstanceState == null;

        final int contentResourceId = getContentLayout();

        // The side panel layout is tried first. If it has no R.id.side_panel view, the subclass
        // content layout replaces it entirely and there is no drawer.
        setContentView(R.layout.activity_side_panel);

        View rootView = getWindow().findViewById(R.id.side_panel);
        drawerWrapper = rootView != null
                ? new DrawerWrapper((DrawerLayout) rootView)
                : null;

        if (drawerWrapper == null) {
            setContentView(contentResourceId);
        } else {
            View content = LayoutInflater.from(this).inflate(contentResourceId, drawerWrapper.drawerLayout, false);
            // Adding the content at index 0 keeps it as the first child of the DrawerLayout, so
            // the drawer panel stays above it.
            drawerWrapper.drawerLayout.addView(content, 0, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final ScrimInsetsFrameLayout drawerNaviContainer = findViewById(R.id.drawer_navi_container);
            navigationView = findViewById(R.id.navigationView);
            navigationView.setNavigationItemSelectedListener(this);

            navigationViewHeader = new NavigationViewHeader(Glide.with(this), navigationView);
            // Opens the user profile from the drawer header, logs the open with source "sidebar",
            // and closes the drawer.
            navigationViewHeader.profileClickListener = v -> {
                if (UtilsCommon.isDestroyed(ToolbarActivity.this)) {
                    return;
                }

                AnalyticsEvent.userProfileOpen(ToolbarActivity.this, true, 0, "sidebar", null);
                startActivity(UserProfileActivity.getStartIntent(ToolbarActivity.this));
                drawerWrapper.close();
            };

            UserFeedFragment.init(getApplicationContext());

            Menu menuNavi = navigationView.getMenu();
            menuNavi.findItem(R.id.home);
            removeUserPhotosItem = menuNavi.findItem(R.id.remove_user_photo);
            proItem = menuNavi.findItem(R.id.pro);
            restoreItem = menuNavi.findItem(R.id.restore);

            updateRemoveUserPhotosItem();

            // Feeds the container's top system inset to the header so its content is laid out
            // below the status bar.
            drawerNaviContainer.setInsetChangeListener(insets -> {
                if (UtilsCommon.isDestroyed(this) || insets == null) {
                    return;
                }
                navigationViewHeader.topInset = insets.top;
                navigationViewHeader.update();
            });

            // Attach a drawer toggle without the drawer indicator and register it as a drawer listener
            DrawerWrapper.DrawerListener drawerListener = new DrawerWrapper.DrawerListener() {};
            drawerWrapper.drawerContainer = drawerNaviContainer;
            // The toggle has its indicator turned off, so it only follows drawer events and never
            // draws an icon. It is kept on drawerWrapper and registered as a listener on the
            // layout.
            ActionBarDrawerToggle toggle = new DrawerWrapperToggle(drawerWrapper, this, drawerWrapper.drawerLayout, null,
                    R.string.app_name, R.string.app_name, drawerListener);
            drawerWrapper.drawerToggle = toggle;
            toggle.setDrawerIndicatorEnabled(false);
            DrawerLayout drawerLayout = drawerWrapper.drawerLayout;
            ActionBarDrawerToggle drawerToggle = drawerWrapper.drawerToggle;
            if (drawerToggle != null) {
                drawerLayout.addDrawerListener(drawerToggle);
            }
        }

        int baseContentLayout = getBaseContentLayout();
        // A value of 0 or less means no base content. The layout is also skipped when
        // base_content_parent is missing or is not a ViewGroup.
        if (baseContentLayout > 0) {
            View content_parent = findViewById(R.id.base_content_parent);
            if (content_parent instanceof ViewGroup) {
                getLayoutInflater().inflate(baseContentLayout, (ViewGroup) content_parent, true);
            }
        }

        fullscreenLoadingView = findViewById(R.id.fullscreen_loading);
        coordinatorLayout = findViewById(R.id.coordinator_layout);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Clears the built-in toolbar decorations because the title, navigation button and
            // progress bar are custom child views.
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.setLogo(null);

            navigationButton = toolbar.findViewById(android.R.id.button1);

            titleView = toolbar.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleTarget = new CustomViewTarget<TextView, Bitmap>(titleView) {

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        if (!UtilsCommon.isDestroyed(ToolbarActivity.this)) {
                            setTitleDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    }

                    @Override
                    public void onResourceCleared(Drawable placeholder) {
                        if (UtilsCommon.isDestroyed(ToolbarActivity.this)) return;

                        setTitleDrawable(null);
                    }

                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                        if (UtilsCommon.isDestroyed(ToolbarActivity.this)) return;

                        setTitleDrawable(placeholder);
                    }

                    // Replaces only the left slot, so a help icon in the right slot stays in
                    // place.
                    public final void setTitleDrawable(Drawable drawable) {
                        Drawable[] ds = titleView.getCompoundDrawables();
                        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, ds[1], ds[2], ds[3]);
                    }
                };
                titleView.setTextColor(getIconTintColor());
            }

            progressBar = toolbar.findViewById(R.id.toolbar_progress_bar);

            // Saved state is used only when it contains the key. Since onSaveInstanceState skips
            // empty titles, a recreated activity with no saved title reads the intent extra again.
            CharSequence title = savedInstanceState == null || !savedInstanceState.containsKey(Intent.EXTRA_TITLE)? getIntent().getStringExtra(Intent.EXTRA_TITLE) : savedInstanceState.getString(Intent.EXTRA_TITLE);
            this.title = title != null? title.toString() : null;

            showInitialTitle();
        }

        // Runs after the views exist and before the theme is applied.
        Utils.checkAds();

        if (this.theme != null) {
            applyTheme(this.theme);
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitleResource(titleId);
    }

    @TargetApi(17)
    public void onPrepareLayout() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Empty titles are not stored, so on restore the intent's title is used instead.
        if (!TextUtils.isEmpty(title)) {
            outState.putString(Intent.EXTRA_TITLE, title);
        }

        if (theme != null) {
            // Stores the theme under the same key onCreate reads back on recreation.
            outState.putBundle("inner_theme_transfer", theme.getBundle());
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy(). Any error from the ad library is
        // printed and then ignored, so teardown carries on.
        if (adView != null) {
            try {
                adView.destroy();
                adLoaded = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        // True on a fresh creation or when AnalyticsWrapper reports the app as in the background.
        // It is read before super.onStart() runs.
        final boolean isAppOnForeground = firstLaunch || AnalyticsWrapper.getInstance(this).isAppInBackground();

        super.onStart();

        if (!(this instanceof MainActivity)) {
            // Works out off the main thread whether a web banner should open on launch, and starts
            // it from the main thread if the reason is neither null nor NO. MainActivity is
            // excluded.
            new AsyncTask<Void, Void, ShowOnLaunchReason>() {

                @Override
                protected ShowOnLaunchReason doInBackground(Void... params) {
                    return UtilsCommon.isDestroyed(ToolbarActivity.this) ? null
                            : WebBannerActivity.getShowOnLaunchReason(ToolbarActivity.this, false);
                }

                @Override
                protected void onPostExecute(ShowOnLaunchReason showReason) {
                    if (!UtilsCommon.isDestroyed(ToolbarActivity.this) && showReason != null && showReason != ShowOnLaunchReason.NO) {
                        WebBannerActivity.startForResult(ToolbarActivity.this, 46248, showReason);
                    }
                }
            }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR);
        }

        refreshNavigationHeader();

        // The sync is only attempted when isAppOnForeground is true. If no sync starts but the
        // overlay is still visible, it is hidden at once through setLoadingState, without the
        // minimum display time in showLoading.
        if (isAppOnForeground && SyncConfigService.startIfNotRunning(this, true, UtilsCommon.getTag(getClass()))) {
            showLoading(true);
        } else if (loadingVisible) {
            setLoadingState(false);
        }
        // Cleared here so later starts never count as the first launch in setLoadingState.
        firstLaunch = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AdHelper.onPostCreate();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Example: shown at uptime 10000 and paused at 10600 gives a display time of 600. Since
        // min(600, elapsed) < 1000, the event is posted sticky so the next subscriber shows it
        // again. With no pause recorded, the value is MAX_VALUE and the time since showing
        // decides.
        if (stickySnackbarEvent != null && Math.min(snackbarDisplayTime,
                SystemClock.uptimeMillis() - snackbarShownAt) < 1000L) {
            EventBus.getDefault()
                    .postSticky(stickySnackbarEvent);
        }

        stickySnackbarEvent = null;
        snackbarDisplayTime = 0L;
    }

    @Override
    public void onPause() {
        if (stickySnackbarEvent != null) {
            // Freezes how long the snackbar was on screen before the activity left the foreground.
            snackbarDisplayTime = SystemClock.uptimeMillis() - snackbarShownAt;
        }

        if (adView != null) {
            try {
                adView.pause();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the drawer item each resume because the checked state is not kept between
        // activities.
        if (navigationView != null) {
            navigationView.setCheckedItem(getCheckedMenuId());
        }

        // The pro and restore items are hidden on every resume, whatever their state before.
        if (proItem != null) {
            proItem.setVisible(false);
        }
        if (restoreItem != null) {
            restoreItem.setVisible(false);
        }

        lastActionTime = 0L;

        if (adView != null) {
            try {
                adView.resume();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returning false keeps the framework options menu from being shown; toolbar menus go through
     * inflateToolbarMenu instead.
     */
    @Override
    @Deprecated
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        // When this activity is the task root, Up navigation always recreates the parent task
        // rather than returning inside the current one.
        return isTaskRoot() || super.shouldUpRecreateTask(targetIntent);
    }

    /**
     * Acts only while the ad container is visible, so repeated calls after the first do nothing.
     */
    public final void hideAd() {
        if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
            adContainer.setVisibility(View.GONE);

            if (adView != null) {
                try {
                    adView.destroy();
                    adLoaded = false;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Enabling does not show an ad here; it only calls Utils.checkAds().
     */
    public void setAdsEnabled(boolean enabled) {
        if (!enabled) {
            hideAd();
        } else {
            Utils.checkAds();
        }
    }

    /**
     * Always returns true, so the tapped item is treated as handled. The drawer is closed before
     * the action runs, and a destroyed activity skips both.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (UtilsCommon.isDestroyed(this)) {
            return true;
        }

        if (drawerWrapper != null) {
            drawerWrapper.close();
        }

        switch (menuItem.getItemId()) {
            case R.id.pro: {
                startBuyPro("navdraw");
                break;
            }
            case R.id.share: {
                // Any failure to build or start the share chooser is printed and ignored.
                try {
                    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
                    builder.setType("text/plain");
                    builder.setChooserTitle(R.string.side_tell_others);
                    builder.setText(
                            "https://play.google.com/store/apps/details?id=com.example.app");
                    builder.startChooser();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }

                break;
            }

            case R.id.rate: {
                RateUsDialogFragment.openMarketAndRecord(this);

                break;
            }
            case R.id.remove_user_photo: {
                RemoveUserPhotosDialogFragment.show(this);

                break;
            }
            case R.id.restore: {
                String from = AnalyticsUtils.getScreenName(this);
                AnalyticsEvent.buttonClick(getApplicationContext(), "restore",
                        from);

                queryInventory();

                break;
            }
            case R.id.home: {
                // Already on the main screen, so nothing more happens.
                if (this instanceof MainActivity) {
                    break;
                }

                Intent starter = MainActivity.getStartIntent(this, Settings.getDefaultTab(getApplicationContext()));
                AnalyticsEvent.categorySelected(this,
                        "Home",
                        AnalyticsEvent.CategorySelectedFrom.DRAWER.toString());
                // CLEAR_TOP together with finish() returns to the main activity instead of
                // stacking a new copy above this one.
                starter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(starter);
                finish();

                break;
            }
            case R.id.about: {
                // Avoids opening About on top of itself.
                if (!(this instanceof AboutActivity)) {
                    startActivity(AboutActivity.getStartIntent(this));
                }
                break;
            }
            default:
                break;
        }

        return true;
    }

    public void setTitleResource(int titleId) {
        setToolbarTitle(getString(titleId), 0);
    }

    public void applyThemeStatusBar(ToolbarTheme theme){
        Integer color = null;
        if(theme != null){
            color = theme.statusBarColor;
        }
        // Without a theme color, falls back to the primary dark color.
        setStatusBarColor2(color != null? color : getPrimaryDarkColor(this));
    }

    /**
     * Returns the same intent so calls can be chained. It is unchanged when either the intent or
     * the theme is null.
     */
    public Intent attachThemeExtra(Intent intent) {
        if (intent != null && theme != null) {
            intent.putExtra("inner_theme_transfer", theme.getBundle());
        }
        return intent;
    }

    public void applyTheme(ToolbarTheme theme) {
        this.theme = theme;

        Integer iconTintColorOverride = null;
        if (theme != null) {
            iconTintColorOverride = theme.toolbarTintColor;
        }

        // Retinting runs only when the override actually changes. Example: a null theme after a
        // null override skips it, while app bar and status bar colors are still reapplied below.
        if (!UtilsCommon.isEqual(this.toolbarTintColorOverride, iconTintColorOverride)) {
            this.toolbarTintColorOverride = iconTintColorOverride;
            int tintColor = getIconTintColor();

            Utils.tint(navigationButton, tintColor);

            if (titleView != null) {
                titleView.setTextColor(tintColor);

                Drawable[] ds = titleView.getCompoundDrawables();
                // Retints the right slot, where setHelpIconVisible places the help icon.
                titleView.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], Utils.tint(ds[2], tintColor), ds[3]);
            }

            Utils.tint(getMenu(), tintColor);
        }

        setAppBarColor(getToolbarColor());
        applyThemeStatusBar(theme);
    }

    public int getToolbarColor() {
        // A theme without its own toolbarColor falls back to colorPrimary.
        if (theme != null && theme.toolbarColor != null) {
            return theme.toolbarColor;
        }
        return ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
    }

    public int getIconTintColor() {
        return toolbarTintColorOverride != null? toolbarTintColorOverride : iconTintColor;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent event) {
        if (UtilsCommon.isDestroyed(this)) return;
        updateRemoveUserPhotosItem();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        if (UtilsCommon.isDestroyed(this)) return;
        showLoading(false);
    }

    /**
     * Sticky, so an event posted before this activity subscribed is still delivered. It is removed
     * at once so it is shown only once, and it is skipped while there is no snackbar parent view.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ShowSnackbarEvent event) {
        CoordinatorLayout snackbarParentView = getSnackbarParentView();
        if (snackbarParentView == null) {
            return;
        }

        EventBus.getDefault()
                .removeStickyEvent(ShowSnackbarEvent.class);
        stickySnackbarEvent = event;
        snackbarShownAt = SystemClock.uptimeMillis();
        // Reset so onStop measures this snackbar's own elapsed time until onPause records it.
        snackbarDisplayTime = Long.MAX_VALUE;

        int duration = event.shortDuration ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;

        Snackbar.make(snackbarParentView, event.message, duration)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ProfileChangedEvent event) {
        if (UtilsCommon.isDestroyed(this)) return;
        refreshNavigationHeader();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(DumpUserPhotosChangedEvent event) {
        if (UtilsCommon.isDestroyed(this)) return;
        updateRemoveUserPhotosItem();
    }

    public void refreshNavigationHeader() {
        if (navigationViewHeader != null) {
            navigationViewHeader.update();
        }
    }

    public void updateRemoveUserPhotosItem() {
        if (removeUserPhotosItem != null) {
            // When the item is hidden, its title is left as it was.
            boolean show = RemoveUserPhotosDialogFragment.shouldShow(this);
            removeUserPhotosItem.setVisible(show);
            if(show) {
                Settings.DumpUserPhotos.RemoveCustomTexts texts = RemoveUserPhotosDialogFragment.getRemoveUserPhotosTexts(this);
                // Invalid custom texts leave the item visible with an empty title.
                removeUserPhotosItem.setTitle(texts.isValid() ? texts.drawerTitle : "");
            }
        }
    }

    public void showNavigationButton(int iconRes) {
        setNavigationButton(iconRes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed(true);
            }
        });
    }

    /**
     * Applies the current tint after changing the image, because a new image resource would not
     * carry the earlier tint.
     */
    public void setNavigationButton(int iconRes, View.OnClickListener listener) {
        if (navigationButton != null) {
            navigationButton.setImageResource(iconRes);
            Utils.tint(navigationButton, getIconTintColor());
            navigationButton.setOnClickListener(listener);
            if (navigationButton.getVisibility() != View.VISIBLE) {
                navigationButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike the other toolbar helpers there is no null check here, so it should only be called
     * when the toolbar layout contains R.id.toolbar_progress_bar.
     */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public Menu getMenu() {
        return toolbar != null ? toolbar.getMenu() : null;
    }

    public void clearMenu() {
        if (toolbar != null && toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        setToolbarTitle(title, 0);
    }

    /**
     * An empty or null title hides titleView. transformY is applied as a vertical translation in
     * pixels.
     */
    public void setToolbarTitle(CharSequence title, int transformY) {
        if (titleView != null) {
            titleView.setText(title);
            int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            if (titleView.getVisibility() != visibility) {
                titleView.setVisibility(visibility);
            }
            titleView.setTranslationY(transformY);
        }
    }

    public void inflateToolbarMenu(int menuId) {
        if (toolbar != null) {
            // Clearing first keeps repeated inflation from adding duplicate items; the new items
            // are then tinted with the current icon color.
            clearMenu();
            toolbar.inflateMenu(menuId);
            Utils.tint(getMenu(), getIconTintColor());
        }
    }

    public void setTitleClickListener(View.OnClickListener titleClickListener) {
        if (titleView != null) {
            titleView.setOnClickListener(titleClickListener);
        }
    }

    public void setAppBarExpanded(boolean expanded, boolean animate) {
        if (toolbar != null) {
            ViewParent parent = toolbar.getParent();
            // Only takes effect when the toolbar sits directly inside an AppBarLayout.
            if (parent instanceof AppBarLayout) {
                ((AppBarLayout) parent).setExpanded(expanded, animate);
            }
        }
    }

    public void setAppBarColor(int color) {
        View appBarLayout = findViewById(R.id.app_bar_layout);
        if (appBarLayout != null) {
            appBarLayout.setBackgroundColor(color);
        }
    }

    public void setContentBackground(int colorRes) {
        View contentFrame = findViewById(R.id.content_frame);
        if (contentFrame != null) {
            // A colorRes of 0 removes the background instead of resolving a color.
            if (colorRes != 0) {
                contentFrame.setBackgroundColor(ContextCompat.getColor(this, colorRes));
            } else {
                contentFrame.setBackground(null);
            }
        }
    }

    public Toolbar getCustomToolbar() {
        return null;
    }

    @Override
    public void handleBackPressed(boolean isButton) {
        if (UtilsCommon.isDestroyed(this)) return;
        // An open drawer takes priority: back closes it and is still tracked, and only a closed
        // drawer lets the base class handle back.
        if (drawerWrapper != null && drawerWrapper.isOpen()) {
            trackBackPressed(isButton);
            drawerWrapper.close();
        } else {
            super.handleBackPressed(isButton);
        }
    }

    public void setToolbarVisibility(int visibility) {
        if (toolbar != null && toolbar.getVisibility() != visibility) {
            toolbar.setVisibility(visibility);
        }
    }


    @Override
    public Integer getStatusBarColor2() {
        UtilsCommon.checkMainThread();
        return statusBarColor;
    }

    @Override
    public void setStatusBarColor2(int color) {
        // The color is only stored and drawn when a drawer exists. DrawerLayout paints the status
        // bar area, since onCreate made the window status bar transparent.
        UtilsCommon.checkMainThread();
        if (drawerWrapper != null) {
            statusBarColor = color;
            drawerWrapper.drawerLayout.setStatusBarBackgroundColor(color);
        }
    }

    public void setLoadingState(boolean loading) {
        // Hiding an overlay that was shown during the first launch calls onLoadingCancelled. Shows
        // on later starts never set loadingInProgress, so they never trigger it.
        if (loadingInProgress && !loading) {
            onLoadingCancelled();
        }
        loadingInProgress = firstLaunch && loading;
        loadingVisible = loading;
        if (fullscreenLoadingView != null) {
            fullscreenLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void showLoading(boolean loading) {
        if (handler == null) {
            handler = new Handler(getMainLooper());
        }
        // Example: shown at uptime 5000 and hidden at 5800 posts the hide for 1200 ms later. A
        // hide at 8000 runs at once. When already hidden, loadingStartedAt is 0, so the elapsed
        // time is large and the else branch runs.
        if (!loading && SystemClock.uptimeMillis() - loadingStartedAt < 2000L) {
            // keep the loading view for at least two seconds
            handler.postDelayed(hideLoadingRunnable, 2000L - (SystemClock.uptimeMillis() - loadingStartedAt));
        } else {
            handler.removeCallbacks(hideLoadingRunnable);
            if (loading) {
                // Showing schedules an automatic hide after 22 seconds, so the overlay cannot stay
                // up if no end event arrives.
                handler.postDelayed(hideLoadingRunnable, 22000L);
            }
            setLoadingState(loading);
            loadingStartedAt = loading ? SystemClock.uptimeMillis() : 0L;
        }
    }

    /**
     * Delayed hide posted by showLoading. By then at least two seconds have passed, so it goes
     * straight through the immediate branch.
     */
    public Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (UtilsCommon.isDestroyed(ToolbarActivity.this)) return;
            showLoading(false);
        }
    };

    public int getBaseContentLayout() {
        return R.layout.activity_base_content;
    }

    public int getContentLayout() {
        return R.layout.activity_content_container;
    }

    /**
     * R.id.menu_none is the default so no drawer item appears checked unless a subclass overrides
     * this.
     */
    public int getCheckedMenuId() {
        return R.id.menu_none;
    }

    public void setHelpIconVisible(boolean visible) {
        if (titleView == null) return;
        Drawable[] ds = titleView.getCompoundDrawables();
        if (!visible) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], null, ds[3]);
        } else {
            final Drawable drawable = getResources().getDrawable(R.drawable.ic_help_scaled, null);
            // Level 10000 is the top of the Drawable level range. The animation below lowers it
            // from there to 5000.
            drawable.setLevel(10000);
            // The bounce only plays when the right slot was empty, so showing an already visible
            // icon again does not replay it.
            boolean startAnim = ds[2] == null;
            final Drawable tinted = Utils.tint(drawable, getIconTintColor());
            titleView.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], tinted, ds[3]);
            if (startAnim) {
                ValueAnimator levelAnimator = ValueAnimator.ofInt(10000, 5000);
                levelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int level = (int) animation.getAnimatedValue();
                        tinted.setLevel(level);
                    }
                });
                levelAnimator.setInterpolator(new CustomBounceInterpolator());
                levelAnimator.setStartDelay(200);
                levelAnimator.setDuration(1500).start();
            }
        }
    }

    /**
     * Results go through titleTarget into the left title slot. The default userpic is used both
     * while loading and on error. size comes from toolbar_userpic_size and is passed to override.
     */
    public void loadUserpic(String url) {
        if (titleView == null) return;
        int size = getResources().getDimensionPixelSize(R.dimen.toolbar_userpic_size);
        Glide.with(this).asBitmap()
                .load(Utils.prepareUrl(url))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default_small)
                .error(R.drawable.userpic_default_small)
                .override(size)
                .into(titleTarget);
    }

    @Override
    @Deprecated
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Returns null, so no action mode is started through this activity.
        return null;
    }

    @Override
    @Deprecated
    public ActionBar getSupportActionBar() {
        // Returns null, so code relying on the support action bar gets nothing; the custom toolbar
        // fields are used instead.
        return null;
    }

    public static boolean isProfileShown(Activity activity) {
        // False for any activity that is not a ToolbarActivity.
        return activity instanceof ToolbarActivity && ((ToolbarActivity) activity).isShowNewProfile();
    }

    public boolean isShowNewProfile() {
        // Reads Settings once and keeps the result for later calls.
        return this.showNewProfile != null ? this.showNewProfile : (this.showNewProfile = Settings.isShowNewProfile(this));
    }
}
