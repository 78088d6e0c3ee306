/*
 * Shows a web banner page for one placement in a JavaScript-enabled WebView and turns the page's
 * action links into native actions. The banner arrives as an intent parcelable. onCreate builds
 * the WebView, onStart starts a PlacementLoader, and onLoadFinished loads the URL from its result.
 * When that exact URL finishes loading, BannerWebViewClient runs the before_shown script, plus any
 * pending photo_chosen script. Action URIs clicked in the page go to a MultiActionProcessor that
 * combines purchase, close, share, photo-choice, analytics and neuro-portrait handlers. onStop
 * blanks the page, so each restart loads it again through the loader, and any failure to set up or
 * load ends the screen through finishAndOpenChooser.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait;
import com.norvenia.photolab.controls.webview.BaseWebViewClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.WebShareProcessor;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class WebBannerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<PlacementLoader.PlacementResult> {

    public static final String TAG = UtilsCommon.getTag(WebBannerActivity.class);
    /**
     * Set only when an AI-drawing guide screen is created without saved state; being static, it
     * stays set for the life of the process.
     */
    public static boolean sGuideLaunched;
    public Banner banner;
    public WebView webView;
    public String beforeShownScript;
    /**
     * Assigned just before its URL is loaded. onPageFinished matches the finished URL against it,
     * analytics read its id, and onDestroy preloads the next banner with that id.
     */
    public PlacementLoader.PlacementResult placementResult;
    public ShowOnLaunchReason showOnLaunchReason;
    public boolean isAiDrawingGuide;
    /**
     * Becomes true once neuro processing starts from the page, and finish reports it in the
     * guide-closed event.
     */
    public boolean neuroProcessed;
    /** The page's photo_chosen(...) call, made with before_shown(...) once the page is back. */
    public String chosenPhotoScript;
    /**
     * Replaced on each share action; while it exists, it follows the activity's onResume and
     * onPause.
     */
    public WebShareProcessor shareProcessor;

    /**
     * Returns NO unless three things hold: the on_launch placement is active, Settings gives a
     * reason other than NO, and the banner has either a bundled asset file name or a cache file on
     * disk. Any Throwable is logged and also gives NO.
     */
    public static ShowOnLaunchReason getShowOnLaunchReason(Context context, boolean delayed) {
        try {
            if (Banner.isActiveToShow(context, "on_launch")) {
                ShowOnLaunchReason reason = Settings.isOnLaunchWebProBanner(context, delayed);
                if (reason != ShowOnLaunchReason.NO) {
                    String backgroundImage = Banner.getAssetsFileName(context, "on_launch");
                    // With no bundled background, the banner can only show from its cache, so a
                    // missing or absent cache file cancels it.
                    if (UtilsCommon.isEmpty((CharSequence) backgroundImage)) {
                        Banner banner = new Banner("on_launch", context);
                        Banner.BannerInfo bannerInfo = banner.getBannerInfo(context);
                        if (bannerInfo == null || bannerInfo.cacheFile == null || !bannerInfo.cacheFile.exists()) {
                            return ShowOnLaunchReason.NO;
                        }
                    }
                    return reason;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, context);
        }

        return ShowOnLaunchReason.NO;
    }

    /**
     * The reason travels as the show_on_launch extra that onCreate reads back. The banner is
     * marked shown right after the launch request, and onPause and onDestroy mark it again.
     */
    public static void startForResult(Activity activity, int request, ShowOnLaunchReason reason) {
        Intent intent = createIntent(activity, new Banner("on_launch", activity));
        intent.putExtra("show_on_launch", (Parcelable) reason);
        activity.startActivityForResult(intent, request);
        Settings.setOnLaunchWebProBannerShowed(activity);
    }

    /**
     * Targets the portrait subclass while Utils.isPortraitOnly holds. The banner travels as a
     * parcelable under Banner.EXTRA.
     */
    public static Intent createIntent(Context context, Banner banner) {
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? WebBannerActivityPortrait.class : WebBannerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Banner.EXTRA, banner);
        intent.putExtras(bundle);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent, missing extras, a null banner or a banner failing
        // Banner.checkAllowShowInProApp all fall through to finishAndOpenChooser at the end of the
        // method.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                this.banner = bundle.getParcelable(Banner.EXTRA);
                if (this.banner != null && Banner.checkAllowShowInProApp(this.banner)) {
                    isAiDrawingGuide = "ai-drawing__guide".equals(this.banner.getPlacement());

                    // Logged only on first creation, so a rotation or restore does not count the
                    // guide as shown a second time.
                    if (savedInstanceState == null && isAiDrawingGuide) {
                        sGuideLaunched = true;
                        AnalyticsEvent.aiDrawingGuideShown(this);
                    }

                    showOnLaunchReason = bundle.getParcelable("show_on_launch");
                    // The placement is inserted as a quoted string, so placement "on_launch" gives
                    // "before_shown("on_launch");".
                    beforeShownScript = String.format(Locale.US, "before_shown(%s);", JSONObject.quote(banner.getPlacement()));
                    // If the WebView cannot be created or configured, the error is logged and the
                    // screen closes at once, without setContentView or a back listener.
                    try {
                        webView = new WebView(this);
                        webView.setWebViewClient(new BannerWebViewClient(this));
                        webView.getSettings().setJavaScriptEnabled(true);
                    } catch (Throwable e) {
                        AnalyticsUtils.logException(e, this);
                        e.printStackTrace();
                        finishAndOpenChooser();
                        return;
                    }
                    setContentView(webView);

                    // Back only logs the close event, with a null id until a loader result has
                    // been loaded; returning false leaves the back handling itself to the base
                    // activity.
                    onBackPressedListener = new OnBackPressedListener() {
                        @Override
                        public boolean handleBackPressed(boolean inputLock) {
                            if (!UtilsCommon.isDead(WebBannerActivity.this)) {
                                AnalyticsEvent.webBannerClosed(WebBannerActivity.this,
                                        placementResult == null ? null : placementResult.id,
                                        banner.getPlacement());
                            }
                            return false;
                        }
                    };

                    // Returning here keeps a screen that was set up from reaching the
                    // finishAndOpenChooser call below.
                    return;
                }
            }
        }

        finishAndOpenChooser();
    }

    @Override
    public void onDestroy() {
        // Runs only when a banner was read. The on_launch placement is recorded as shown once more
        // on the way out.
        if (this.banner != null) {
            if ("on_launch".equals(this.banner.getPlacement())) {
                Settings.setOnLaunchWebProBannerShowed(this);
            }
            // Preloading the next banner for this result id runs on a new background thread, off
            // the main thread, using the application context. It needs a non-empty id, so it is
            // skipped when no page was ever loaded.
            if (placementResult != null && !TextUtils.isEmpty(placementResult.id)) {
                final Context appContext = getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        banner.preloadNext(appContext, placementResult.id);
                    }
                }).start();
            }
        }
        // The WebView is destroyed and the field cleared, so the null checks in other callbacks
        // skip it afterwards.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shareProcessor != null) {
            shareProcessor.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shareProcessor != null) {
            shareProcessor.onPause();
        }
        // The on_launch banner is marked shown on every pause, so leaving the app while it is
        // visible still counts as a showing.
        if (this.banner != null && "on_launch".equals(this.banner.getPlacement())) {
            Settings.setOnLaunchWebProBannerShowed(this);
        }
    }

    @Override
    public void finish() {
        // Every route out, including finishAndOpenChooser and the page's close and processing
        // actions, passes through here, so the guide-closed event fires once per finish call with
        // the processing flag.
        if (this.banner != null && isAiDrawingGuide) {
            AnalyticsEvent.aiDrawingGuideClosed(this, neuroProcessed);
        }
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.webView != null) {
            try {
                this.webView.onResume();
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, this);
            }
            // The loader is started only when a WebView exists. With LoaderManager.initLoader, a
            // restart reuses the loader with this id and delivers its existing result to
            // onLoadFinished again, which reloads the page blanked in onStop.
            LoaderManager.getInstance(this).initLoader(1513137171, null, this);
        }
    }

    @Override
    public void onStop() {
        if (this.webView != null) {
            try {
                // Loading about:blank stops the page's scripts and media while the screen is
                // hidden; the placement URL comes back through the loader on the next onStart.
                this.webView.loadUrl("about:blank");
                this.webView.onPause();
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, this);
            }
        }
        super.onStop();
    }

    @Override
    public Loader<PlacementLoader.PlacementResult> onCreateLoader(int id, Bundle args) {
        // The PlacementLoader resolves the banner into a PlacementResult whose url and id drive
        // the rest of this screen.
        return new PlacementLoader(this, banner);
    }

    @Override
    public void onLoadFinished(Loader<PlacementLoader.PlacementResult> loader, PlacementLoader.PlacementResult result) {
        // Results arriving after the activity died are ignored. A null result, an empty URL or a
        // missing view or banner closes the screen. placementResult is set before loadUrl so that
        // onPageFinished can recognise the URL.
        if (!UtilsCommon.isDead(this)) {
            if (this.webView != null && this.banner != null
                    && result != null && !TextUtils.isEmpty(result.url)) {
                try {
                    this.placementResult = result;
                    this.webView.loadUrl(result.url);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    AnalyticsUtils.logException(ex, this);
                    finishAndOpenChooser();
                }
            } else {
                finishAndOpenChooser();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<PlacementLoader.PlacementResult> loader) {

    }

    public final void finishAndOpenChooser() {
        // For the AI-drawing guide, closing falls back to the neuro-portrait photo chooser instead
        // of just disappearing. The recent-action lock keeps two quick calls from opening it
        // twice, and finish runs in every case.
        if (banner != null && isAiDrawingGuide
                && !isRecentAction()) {
            updateActionTime();
            startActivity(NeuroPortraitHelper.builtPhotoChooserIntent(this, false));
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page is reloaded when the screen starts again, so the uploaded URL of the chosen
        // photo waits for onPageFinished.
        if (requestCode == 7629 && resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
            // Only the first model's remote URI is passed to the page, quoted as a JavaScript
            // string; it replaces any earlier pending script that has not run yet.
            CropNRotateModel[] models = Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
            chosenPhotoScript = String.format(Locale.US, "photo_chosen(%s);", JSONObject.quote(models[0].uriPair.remote.uri.toString()));
        }
    }

    /**
     * Offers the page's result to the apps that take it. The processor downloads a remote result
     * and hands it to the app picked.
     */
    public final void share(Uri uri) {
        Uri remoteResultUri = Utils.parseUri(uri.getQueryParameter("remote_result_uri"));
        // The old processor is paused before it is replaced, so only the new one keeps following
        // the activity's resume and pause.
        if (shareProcessor != null) {
            shareProcessor.onPause();
        }
        shareProcessor = new WebShareProcessor(this, BaseEvent.newSessionId(),
                Utils.parseUri(uri.getQueryParameter("share_uri")), remoteResultUri,
                uri.getQueryParameter("hashtag"), uri.getBooleanQueryParameter("show_ig_tag_dialog", false),
                uri.getQueryParameters("ig_share_to").toArray(new String[0]), uri.getQueryParameter("sc_sticker_url"),
                uri.getQueryParameter("sc_attachment_url"), uri.getQueryParameter("sc_caption_text"),
                getDouble(uri, "sc_caption_posx"), getDouble(uri, "sc_caption_posy"), getDouble(uri, "sc_caption_rotation"),
                getDouble(uri, "sc_caption_width"), getDouble(uri, "sc_caption_height"), null, null, null);
        shareProcessor.onResume();
        // Only the last share kind in the list decides which apps are offered.
        List<ProcessingResultEvent.Kind> kinds = WebShareProcessor.getShareKinds(uri.getQueryParameter("share_uri"), remoteResultUri);
        // The app list loads on Utils.EXECUTOR. Its callback builds a dialog of app labels, and
        // picking one hands that app to whatever shareProcessor holds at click time.
        new ShareHelper.LoadAppsListAsyncTask(this, null, null, kinds.get(kinds.size() - 1), apps -> {
            if (UtilsCommon.isDead(this)) {
                return;
            }
            CharSequence[] labels = new CharSequence[apps.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = apps.get(i).resolveInfo.loadLabel(getPackageManager());
            }
            new AlertDialog.Builder(this).setItems(labels, (dialog, which) -> shareProcessor.shareWith(apps.get(which))).show();
        }).executeOnExecutor(Utils.EXECUTOR);
    }

    private static Double getDouble(Uri uri, String name) {
        // An absent or empty parameter gives null and "1.5" gives 1.5, but non-numeric text makes
        // Double.valueOf throw a NumberFormatException out of share.
        String value = uri.getQueryParameter(name);
        return TextUtils.isEmpty(value) ? null : Double.valueOf(value);
    }

    public static String getPlacementResultId(WebBannerActivity self) {
        // Returns null until a loader result has been loaded into the page.
        return self.placementResult == null ? null : self.placementResult.id;
    }

    /**
     * Routes action URIs from the page to actionProcessor, runs the start script when the
     * placement page finishes, and logs load and HTTP errors.
     */
    public class BannerWebViewClient extends BaseWebViewClient implements WebActionUriParser.ActionCallBack {
        public final WebActionUriParser.ActionProcessor actionProcessor;

        public BannerWebViewClient(Context context) {
            super(context);
            // Built in the activity's constructor path, so it needs the banner field already set,
            // which onCreate ensures before creating this client.
            this.actionProcessor =
                    new WebActionUriParser.MultiActionProcessor(
                            new WebActionUriParser.OpenUrlEventProcessor(WebBannerActivity.this, BannerWebViewClient.this),
                            new WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor(WebBannerActivity.getPlacementResultId(WebBannerActivity.this), WebBannerActivity.this.banner.getPlacement()) {

                                @Override
                                public boolean onRestore(String product) {
                                    // Each purchase-related override logs the action with the
                                    // placement id read at call time, then defers to the default
                                    // handling.
                                    AnalyticsEvent.webBannerAction(getApplicationContext(), "restore", getPlacementResultId(WebBannerActivity.this), banner.getPlacement(), null);
                                    return super.onRestore(product);
                                }

                                @Override
                                public BaseActivity getActivity() {
                                    // Returns null once the activity is dead, so the processor
                                    // gets no activity to act on.
                                    return !UtilsCommon.isDead(WebBannerActivity.this) ? WebBannerActivity.this : null;
                                }

                                @Override
                                public boolean onUltimatePro(String screen) {
                                    AnalyticsEvent.webBannerAction(getApplicationContext(), "ultimate_pro", getPlacementResultId(WebBannerActivity.this), banner.getPlacement(), null);
                                    return super.onUltimatePro(screen);
                                }

                                @Override
                                public boolean onBuy(String screen) {
                                    AnalyticsEvent.webBannerAction(getApplicationContext(), screen, getPlacementResultId(WebBannerActivity.this), banner.getPlacement(), null);
                                    return super.onBuy(screen);
                                }

                                @Override
                                public boolean isProcessing() {
                                    return super.isProcessing();
                                }
                            },
                            new WebActionUriParser.ActionProcessor() {
                                @Override
                                public boolean processAction(String action, Uri uri) {
                                    // Returns true only for the four actions below while the
                                    // activity is alive; any other action, or a dead activity,
                                    // returns false.
                                    switch (action) {
                                        case "close": {
                                            if (UtilsCommon.isDead(WebBannerActivity.this)) {
                                                return false;
                                            }
                                            AnalyticsEvent.webBannerClosed(getApplicationContext(),
                                                    getPlacementResultId(WebBannerActivity.this),
                                                    banner.getPlacement());
                                            WebBannerActivity.this.finish();

                                            // After closing, the try-another placement goes back
                                            // to MainActivity, and FLAG_ACTIVITY_CLEAR_TOP clears
                                            // any activities above an existing MainActivity in the
                                            // task.
                                            if ("ai-drawing__try-another".equals(banner.getPlacement())) {
                                                Intent intent = MainActivity.createIntent(WebBannerActivity.this);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                WebBannerActivity.this.startActivity(intent);
                                            }
                                            return true;
                                        }
                                        case "share-to-photolab": {
                                            if (UtilsCommon.isDead(WebBannerActivity.this)) {
                                                return false;
                                            }
                                            // RESULT_OK tells the caller to take the result into
                                            // the app before this screen closes.
                                            setResult(Activity.RESULT_OK);
                                            WebBannerActivity.this.finish();
                                            return true;
                                        }
                                        // The photo comes back in onActivityResult.
                                        case "photo-chooser": {
                                            if (UtilsCommon.isDead(WebBannerActivity.this)) {
                                                return false;
                                            }
                                            // template_id must parse as a long, or Long.parseLong
                                            // throws. Request 7629 matches the check in
                                            // onActivityResult.
                                            startActivityForResult(WebPhotoChooserActivity.createIntent(WebBannerActivity.this,
                                                    new DbHelper(WebBannerActivity.this).getTemplateById(Long.parseLong(uri.getQueryParameter("template_id"))),
                                                    false, uri.getBooleanQueryParameter("show_crop", false),
                                                    uri.getBooleanQueryParameter("use_neuro_camera", false), false), 7629);
                                            return true;
                                        }
                                        case "share": {
                                            if (UtilsCommon.isDead(WebBannerActivity.this)) {
                                                return false;
                                            }
                                            share(uri);
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            },
                            new WebActionUriParser.NativeAnalyticsEventProcessor(WebBannerActivity.this, WebBannerActivity.this.banner.getPlacement()),
                            new WebActionUriParser.NeuroPortraitActionProcessor(WebBannerActivity.this, WebBannerActivity.this.banner.getPlacement()) {
                                @Override
                                public boolean isActionLocked() {
                                    // The activity's recent-action time serves as this processor's
                                    // lock, the same one that finishAndOpenChooser uses.
                                    return WebBannerActivity.this.isRecentAction();
                                }

                                @Override
                                public void lockAction() {
                                    WebBannerActivity.this.updateActionTime();
                                }

                                @Override
                                public void startProcessing() {
                                    // The flag is set before processing starts so that the finish
                                    // call right after reports it in the guide-closed event.
                                    neuroProcessed = true;
                                    super.startProcessing();
                                    WebBannerActivity.this.finish();
                                }
                            });
        }

        @Override
        public void onLoadError(Uri uri, String code, @NonNull String msg, @Nullable Throwable ex) {
            // Only errors that carry an exception are logged; message-only errors are dropped.
            msg += ", uri: " + uri;
            if (ex != null) {
                Log.e(TAG, msg, ex);
                AnalyticsUtils.logCrashlyticsLog(msg);
                AnalyticsUtils.logException(ex, WebBannerActivity.this);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v(TAG, "onPageFinished: " + url);
            if (view == null) {
                return;
            }
            // Only the placement's own URL triggers the script. The about:blank load from onStop
            // and later in-page navigation do not. Clearing history makes that page the first
            // entry.
            if (url != null && placementResult != null && url.equals(placementResult.url)) {
                if (webView != null) {
                    webView.clearHistory();
                }
                try {
                    // With placement "on_launch" and a pending photo_chosen("u"); the script is
                    // before_shown("on_launch");photo_chosen("u"); and clearing the pending script
                    // makes the photo call run once.
                    String script = chosenPhotoScript == null ? beforeShownScript : beforeShownScript + chosenPhotoScript;
                    chosenPhotoScript = null;
                    Log.w(TAG, "Execute JS: " + script);
                    Utils.evaluateJavascript(view, script, null);
                } catch (Throwable t) {
                    AnalyticsUtils.logException(t, WebBannerActivity.this);
                    t.printStackTrace();
                }
                // Logged on every load of the placement URL, which includes each restart.
                AnalyticsEvent.webBannerShown(view.getContext(),
                        WebBannerActivity.getPlacementResultId(WebBannerActivity.this),
                        banner.getPlacement(),
                        null, showOnLaunchReason);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Action URIs are consumed and never loaded; any other URL is left for the WebView to
            // load.
            if (WebActionUriParser.isActionUri(url)) {
                WebActionUriParser.processAction(url, actionProcessor);
                return true;
            }
            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On newer API levels this overload receives the request. A null request or an empty
            // URL is left to load normally.
            boolean primary = request != null;
            if ((primary && !UtilsCommon.isEmpty(request.getUrl())) && WebActionUriParser.isActionUri(request.getUrl())) {
                WebActionUriParser.processAction(request.getUrl(), actionProcessor);
                return true;
            }
            return false;
        }

        @Override
        public void onHttpError(String url, boolean resource, @Nullable Integer statusCode, @NonNull String description) {
            description += ", url: " + url;
            IOException ex = new HttpException(statusCode, description);
            ex.printStackTrace();
            AnalyticsUtils.logException(ex, WebBannerActivity.this);
        }

    }
}
