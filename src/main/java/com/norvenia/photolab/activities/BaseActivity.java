/*
 * Base screen for the app. Before creation it sets the status-bar color and the class loaders,
 * then restores its saved fields through Icepick. It owns a billing wrapper and a restore-progress
 * dialog, and listens on the default EventBus only between onStart and onStop. Back presses pass
 * through an optional listener, then up-navigation, then the dispatcher. A pro-purchase event
 * updates the upgrade flags and posts follow-up work to the main thread. Window attachment is
 * tracked, and queued window actions run on attach.
 */
package com.norvenia.photolab.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.events.ProVersionJustBoughtEvent;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.PrefsPreloader;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String TAG = UtilsCommon.getTag(BaseActivity.class);
    /**
     * The window isRecentAction uses: an action stamped less than 5000 ms ago counts as recent.
     */
    private static final long MIN_RECENT_ACTION_TIME_MSEC = 5 * 1000;

    public BillingWrapper billingWrapper = null;
    public ProgressDialog progressDialog;

    /**
     * These three fields are saved and restored by the generated Icepick class, under their field
     * names.
     */
    @State
    public boolean mUpgrading;
    @State
    public boolean mLastHasPro;
    @State
    public boolean mOnBecameProCalled;
    /**
     * Set to false in onCreate and copied into mLastHasPro there.
     */
    public boolean initialHasPro;

    public boolean attachedToWindow = false;
    /**
     * Every queued action runs, in list order, each time onAttachedToWindow fires.
     */
    public final ArrayList<Runnable> pendingWindowActions = new ArrayList<>();

    /**
     * Milliseconds of elapsedRealtime at the last updateActionTime call, or 0 before the first
     * call.
     */
    public long lastActionTime;

    public interface OnBackPressedListener {
        /**
         * Returning true consumes the press, and handleBackPressed does nothing more.
         */
        boolean handleBackPressed(boolean actionModeFinished);
    }

    public OnBackPressedListener onBackPressedListener;

    public boolean isUnavailable() {
        return UtilsCommon.isUnavailable(this);
    }

    public boolean isRecentAction() {
        // Example: with an action at 10000 ms, a check at 14999 ms gives 4999 < 5000, so the
        // action is recent, while 15000 ms is not. Using elapsedRealtime means wall-clock changes
        // have no effect.
        return SystemClock.elapsedRealtime() - lastActionTime < MIN_RECENT_ACTION_TIME_MSEC;
    }

    public void updateActionTime() {
        lastActionTime = SystemClock.elapsedRealtime();
    }

    public final BillingWrapper.OnSetupFinishedListener setupFinishedListener = new BillingWrapper.OnSetupFinishedListener() {
    };

    public final void showRestoreProgress() {
        // Any earlier dialog is dismissed first, so the field refers to at most one dialog. The
        // new dialog is stored only after show().
        dismissProgress();

        ProgressDialog progressDialog = new ProgressDialog(BaseActivity.this);
        progressDialog.setMessage(getString(R.string.inapp_restore_in_progress));

        ProgressBar progressBar = new ProgressBar(BaseActivity.this);
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // progress bars that share the same resource.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(BaseActivity.this, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
        progressDialog.setIndeterminateDrawable(drawable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        // Cancelling by back drops the billing wrapper as well. Touches outside the dialog do not
        // cancel it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                releaseBilling();
            }
        });
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including cancel, so a later dismissProgress does not
                // dismiss this dialog again.
                BaseActivity.this.progressDialog = null;
            }
        });

        progressDialog.show();

        this.progressDialog = progressDialog;
    }

    /**
     * Shows the restore progress dialog, then creates a billing wrapper only if none exists. If
     * creation throws, the progress dialog is closed and the exception message is shown in a
     * dialog while the activity is still available. Anything else thrown is printed and sent to
     * analytics.
     */
    public void queryInventory() {
        try {
            class FullResultListener implements BillingWrapper.OnQueryInventoryListener {
            }
            FullResultListener mQueryFinishedListener = new FullResultListener();

            showRestoreProgress();

            try {
                SetupListener setupListener = new SetupListener(this, mQueryFinishedListener);
                if (billingWrapper == null) {
                    billingWrapper = new BillingWrapper(this, false, setupListener, mQueryFinishedListener);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                String message = t.getMessage();
                if (!isUnavailable()) {
                    dismissProgress();
                    if (!isUnavailable()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, R.style.Theme_Photo_Styled_Dialog);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, this);
        }
    }

    public void startBuyPro(@Nullable String sourceScreen) {
        // The click is logged before any branch, so it is counted even when no action follows.
        AnalyticsEvent.buyProClicked();

        try {
            // The web banner takes precedence over the in-app flow. If neither setting is on, an
            // IllegalStateException is logged and reported but not thrown.
            if (Settings.isWebProBanner(this)) {
                Intent intent = WebBannerActivity.createIntent(this, new Banner(sourceScreen, this));
                startActivity(intent);
            } else if (Settings.isGoProInAppEnable(this)) {
                // Passes null as productId and the source screen as sku.
                startInAppUpgrade(null, sourceScreen);
            } else {
                IllegalStateException exception = new IllegalStateException("no action for buyPro button");
                Log.e(UtilsCommon.getTag(getClass()), "", exception);
                AnalyticsUtils.logException(exception, this);
            }
        } catch (ActivityNotFoundException exception) {
            ErrorHandler.showError(this, exception);
        }
    }

    /**
     * When in-app purchases are enabled, marks an upgrade as in progress and creates a wrapper if
     * none exists. Otherwise it changes nothing.
     */
    public void startProUpgrade(String productId, String sku, String str) {
        if (Settings.isGoProInAppEnable(this)) {
            mUpgrading = true;

            if (billingWrapper == null) {
                billingWrapper = new BillingWrapper();
            }
        }
    }

    public void startInAppUpgrade(String productId, String sku) {
        if (Settings.isGoProInAppEnable(this)) {
            mUpgrading = true;

            if (billingWrapper == null) {
                billingWrapper = new BillingWrapper();
            }
        }
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public void applyStatusBarColor(@NonNull Context context) {
        setStatusBarColor2(getPrimaryDarkColor(context));
    }

    public int getPrimaryDarkColor(@NonNull Context context) {
        // Reads colorPrimaryDark from the given context's resources, with no theme applied.
        return ResourcesCompat.getColor(context.getResources(), R.color.colorPrimaryDark, null);
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public Integer getStatusBarColor2() {
        UtilsCommon.isAtLeastLollipop();
        return getWindow().getStatusBarColor();
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public void setStatusBarColor2(@ColorInt int color) {
        UtilsCommon.isAtLeastLollipop();
        getWindow().setStatusBarColor(color);
    }

    @Override
    public AssetManager getAssets() {
        // resolve assets through the activity resources
        return getResources().getAssets();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with the unregister in onStop. Because the subscriber is sticky,
        // a ProVersionJustBoughtEvent posted while the activity was stopped is delivered on the
        // next onStart.
        EventBus.getDefault().register(this);
        getClass().getSimpleName();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        getClass().getSimpleName();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UtilsCommon.isAtLeastLollipop();
        // The window flag and status-bar color are set before super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setStatusBarColor2(getPrimaryDarkColor(this));

        Intent intent = getIntent();
        ClassLoader classLoader = getClassLoader();
        // Sets the class loader on the intent extras and on the saved state, so Parcelables of app
        // classes in them can be unmarshalled.
        if (intent != null) {
            intent.setExtrasClassLoader(classLoader);
        }
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(classLoader);
        }

        super.onCreate(savedInstanceState);

        // Runs after super.onCreate. A null Bundle leaves the fields at their defaults.
        Icepick.restoreInstanceState(this, savedInstanceState);

        initialHasPro = false;
        // This overwrites any restored mLastHasPro with false.
        mLastHasPro = initialHasPro;
        if (savedInstanceState != null) {
            // Reads the plain "mUpgrading" entry from the Bundle; Bundle.getBoolean gives false
            // when that key is absent.
            mUpgrading = savedInstanceState.getBoolean("mUpgrading");
        }

        if (billingWrapper == null) {
            billingWrapper = new BillingWrapper();
        }
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        handleBackPressed(false);
    }

    /**
     * Checks run in order: return if the activity is unavailable; track the press; let the
     * listener consume it; try up-navigation; then fall back to the dispatcher.
     */
    public void handleBackPressed(boolean actionModeFinished) {
        if (isUnavailable()) {
            return;
        }

        trackBackPressed(actionModeFinished);

        if (onBackPressedListener != null && onBackPressedListener.handleBackPressed(actionModeFinished)) {
            return;
        }

        // This parses as (setting && root) || actionModeFinished. For example, actionModeFinished
        // true tries up-navigation whatever the setting or the task position.
        if (Settings.needHandleBackOnRootScreen(this) && isTaskRoot() || actionModeFinished) {
            if (onSupportNavigateUp()) {
                return;
            }
        }

        try {
            getOnBackPressedDispatcher().onBackPressed();
        } catch (IllegalStateException e) {
            // Only the dispatcher's state-already-saved IllegalStateException is logged and
            // swallowed. Any other IllegalStateException is rethrown.
            if ("Can not perform this action after onSaveInstanceState".equals(e.getMessage())) {
                Log.e(TAG, "Ignore exception", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * The toolbar's back, run once the back listener has had its say (e.g. a leave dialog the
     * user confirmed), so the listener is passed over this time. Returns true when it was run.
     */
    public boolean handleToolbarBack() {
        if (isUnavailable()) {
            return false;
        }
        OnBackPressedListener listener = onBackPressedListener;
        // The listener is cleared so handleBackPressed skips it, and the finally block puts it
        // back even if the call throws. Passing true also forces an up-navigation attempt.
        onBackPressedListener = null;
        try {
            handleBackPressed(true);
        } finally {
            onBackPressedListener = listener;
        }
        // True whenever the activity was available, whether or not any navigation took place.
        return true;
    }

    public void trackBackPressed(boolean actionModeFinished) {
        AnalyticsEvent.backPressed(this, actionModeFinished);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super, adding the @State fields to the same outState.
        Icepick.saveInstanceState(BaseActivity.this, outState);
    }

    @Override
    public void onDestroy() {
        dismissProgress();
        // The dialog and the billing reference are dropped before super.onDestroy.
        releaseBilling();
        AdCellFetcher.release();

        super.onDestroy();
    }

    public void releaseBilling() {
        if (billingWrapper != null) {
            billingWrapper = null;
        }
    }

    public void finishOrGoBack() {
        // Up-navigation is tried only when the setting is on and this is the task root. In every
        // other case, and when up-navigation fails, the activity finishes.
        if (Settings.needHandleBackOnRootScreen(BaseActivity.this) && isTaskRoot() && onSupportNavigateUp()) {
            return;
        }
        finish();
    }

    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProVersionJustBoughtEvent event) {
        mUpgrading = false;

        if (mLastHasPro || mOnBecameProCalled) {
            return;
        }
        mLastHasPro = true;

        // The posted runnable runs after the current dispatch, and checks availability again,
        // because the activity may be gone by then.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity activity = BaseActivity.this;
                        if (activity.isUnavailable()) {
                            return;
                        }
                        activity.mOnBecameProCalled = true;
                        throw new NullPointerException();
                    }
                });
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Uses the manifest parent first. With none and this as task root, it falls back to the
        // default parent; otherwise it returns null.
        Intent intent = NavUtils.getParentActivityIntent(this);
        if (intent == null && isTaskRoot()) {
            intent = getDefaultParentIntent();
        }
        return intent;
    }

    public Intent getDefaultParentIntent() {
        return MainActivity.createIntent(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the base post-create work.
        PrefsPreloader.preload(this);
    }

    public OnBackPressedListener getOnBackPressedListener() {
        return onBackPressedListener;
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before the queued actions run, so code they call sees the window as attached.
        attachedToWindow = true;
        for (Runnable action : pendingWindowActions) {
            action.run();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Pairs permissions[i] with grantResults[i]. The length check skips indexes that have no
        // result. Only the two c2dm permissions are reported.
        for (int i = 0; i < permissions.length; i++) {
            if (("com.google.android.c2dm.permission.RECEIVE".equals(permissions[i])
                    || "com.google.android.c2dm.permission.SEND".equals(permissions[i])) && grantResults.length > i) {
                AnalyticsEvent.permissionResult(this, grantResults[i]);
            }
        }
    }
}
