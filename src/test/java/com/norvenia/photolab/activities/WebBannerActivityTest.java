/*
 * Tests WebBannerActivity under Robolectric: placements served by the StubServer and preloaded
 * through WebBannerPreloaderService, the bundled on-launch page, and how the page's WebViewClient
 * handles action links. setUp and tearDown null Settings.sSettings and reset the on-launch
 * session, so every test starts from fresh settings with webProBanner on. The public static
 * helpers let other tests drive a banner page. openPage serves and preloads a page and waits for
 * its placement, and tap feeds one link to the client. comeBack replays a started screen's result,
 * waits for the reload and returns the script evaluated after it.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebBannerActivityTest {
    private Application app;
    /**
     * The stub server returned by pointAtServer; tests register banner bodies on it by placement.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Start.pointAtServer(app);
        // Clearing the cached settings makes the next Settings.get build a new object, so flags
        // set by other tests do not leak in.
        Settings.sSettings = null;
        Settings.resetOnLaunchWebProBannerSession();
        Settings.get(app).webProBanner = true;
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        Settings.sSettings = null;
        Settings.resetOnLaunchWebProBannerSession();
    }

    @Test
    public void buyProShowsThePreloadedPlacementAndItsActionsRunNatively() throws Exception {
        server.banner.setBanner("wb-navdraw", "b42", "<html><a href=\"action://close\">x</a></html>");
        WebBannerPreloaderService.preloadBanner(app, "wb-navdraw");
        Banner.BannerInfo info = new Banner("wb-navdraw", app).getBannerInfo(app);

        MainActivity main = (MainActivity) launch().get();
        main.startBuyPro("wb-navdraw");
        WebBannerActivity activity = open(nextStarted(main, WebBannerActivityPortrait.class));
        Start.waitFor("the placement", () -> activity.placementResult != null);

        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("b42", activity.placementResult.id);
        // The page is loaded from the preloaded cache file rather than fetched again.
        assertEquals(Uri.fromFile(info.cacheFile).toString(), web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        client.onPageFinished(activity.webView, activity.placementResult.url);
        // Once the page finishes loading, it is given a before_shown call with its placement name.
        assertEquals("before_shown(\"wb-navdraw\");", web.getLastEvaluatedJavascript());

        // True means the WebView does not load the link itself. The open-url action decodes its
        // url parameter and opens it with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "action://open-url?url=https%3A%2F%2Fexample.com%2Fpro"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/pro", view.getDataString());

        // With in-app purchase enabled, the buy action starts an upgrade, which sets mUpgrading
        // without granting pro.
        Settings.get(app).goProInAppEnable = true;
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "action://buy?screen=wb-navdraw"));
        assertTrue(activity.mUpgrading);
        assertFalse(BillingWrapper.hasPro());

        // An ordinary https link returns false, so the WebView loads it and the screen stays open.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/next"));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "action://close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOnLaunchBannerShowsTheBundledPageAndShareReportsOk() throws Exception {
        Settings.get(app).onLaunchBannerActive = true;
        // Before MainActivity runs, the reason is FIRST_LAUNCH; once main has started the banner,
        // the same query returns NO, so the banner is shown only once.
        assertEquals(ShowOnLaunchReason.FIRST_LAUNCH, WebBannerActivity.getShowOnLaunchReason(app, false));

        MainActivity main = (MainActivity) launch().get();
        Intent intent = nextStarted(main, WebBannerActivityPortrait.class);
        assertEquals(ShowOnLaunchReason.NO, WebBannerActivity.getShowOnLaunchReason(app, false));
        WebBannerActivity activity = open(intent);
        Start.waitFor("the bundled placement", () -> activity.placementResult != null);

        // The on-launch banner uses the bundled page from the app's assets under the built-in id,
        // and the screen keeps the reason it was started with.
        assertEquals(Banner.BUILT_IN_BANNER_ID, activity.placementResult.id);
        assertEquals("file:///android_asset/goprobanner/on_launch.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("goprobanner/on_launch.html"));
        assertEquals(ShowOnLaunchReason.FIRST_LAUNCH, activity.showOnLaunchReason);

        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // an action uri is never loaded, even one that no handler takes
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "action://no-such-action"));
        assertFalse(activity.isFinishing());
        // The share action closes the screen with RESULT_OK.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "action://share-to-photolab"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anotherScreenStartsTheOnLaunchBannerOnceFromItsStart() throws Exception {
        Settings.get(app).onLaunchBannerActive = true;
        Activity about = Start.track(Robolectric.buildActivity(com.norvenia.photolab.activities.portrait.AboutActivityPortrait.class,
                AboutActivity.getStartIntent(app)).setup()).get();
        // The reason turning to NO shows that the banner was started; the loop then skips other
        // screens started for a result until it finds the banner.
        Start.waitFor("the on-launch banner started", () -> WebBannerActivity.getShowOnLaunchReason(app, false) == ShowOnLaunchReason.NO);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(about).getNextStartedActivityForResult();
        } while (started != null && !WebBannerActivityPortrait.class.getName().equals(started.intent.getComponent().getClassName()));
        assertNotNull(started);
        assertEquals(46248, started.requestCode);
        WebBannerActivity banner = open(started.intent);
        // Opened from another screen, the banner still uses the on_launch placement and keeps the
        // FIRST_LAUNCH reason.
        assertEquals("on_launch", banner.banner.getPlacement());
        assertEquals(ShowOnLaunchReason.FIRST_LAUNCH, banner.showOnLaunchReason);
    }

    @Test
    public void aPlacementWithNothingToShowOrNoBannerClosesTheScreen() throws Exception {
        // The placement has no body on the server, so the screen closes without ever setting
        // placementResult.
        WebBannerActivity empty = open(WebBannerActivity.createIntent(app, new Banner("wb-nothing", app)));
        Start.waitFor("the empty placement to close", empty::isFinishing);
        assertNull(empty.placementResult);

        // An intent with no banner at all finishes during setup, before any web view is created.
        WebBannerActivity none = Start.track(Robolectric.buildActivity(WebBannerActivityPortrait.class,
                new Intent(app, WebBannerActivityPortrait.class)).setup()).get();
        assertTrue(none.isFinishing());
        assertNull(none.webView);
    }

    @Test
    public void theGuideOpensTheNeuroPortraitChooserThroughItsActionOrWhenItHasNothingToShow() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Saves a template with id 28 and lists a neuro portrait style with the same id, so the
        // chooser can be given style 28.
        new DbHelper(app).saveTemplate(ResultActivityTest.template(28, "invert", 0));
        Settings.NeuroPortrait.Style style = new Settings.NeuroPortrait.Style();
        style.id = 28;
        Settings.get(app).neuroPortrait = new Settings.NeuroPortrait();
        Settings.get(app).neuroPortrait.styles = new Settings.NeuroPortrait.Style[]{style};

        // A guide placement with nothing to show closes and still opens the photo chooser with
        // style 28.
        WebBannerActivity empty = open(WebBannerActivity.createIntent(app, new Banner("ai-drawing__guide", app)));
        Start.waitFor("the empty guide to close", empty::isFinishing);
        assertEquals(28, ((NeuroPortraitStyleModel) nextStarted(empty, NewPhotoChooserActivityPortrait.class)
                .getParcelableExtra(TemplateModel.EXTRA)).id);

        WebBannerActivity guide = openPage(app, "ai-drawing__guide").get();
        // On a loaded guide page, the neuro-portrait action closes the page, sets neuroProcessed
        // and opens the same chooser.
        assertTrue(tap(guide, "action://neuro-portrait"));
        assertTrue(guide.isFinishing());
        assertTrue(guide.neuroProcessed);
        assertEquals(28, ((NeuroPortraitStyleModel) nextStarted(guide, NewPhotoChooserActivityPortrait.class)
                .getParcelableExtra(TemplateModel.EXTRA)).id);
    }

    /** Opens the placement's page as the banner server serves it, preloaded. */
    public static ActivityController<WebBannerActivityPortrait> openPage(Application app, String placement) throws Exception {
        // The banner id is "b-" followed by the placement, and the body holds the placement name.
        Start.server.banner.setBanner(placement, "b-" + placement, "<html>" + placement + "</html>");
        WebBannerPreloaderService.preloadBanner(app, placement);
        ActivityController<WebBannerActivityPortrait> page = Start.track(Robolectric.buildActivity(
                WebBannerActivityPortrait.class, WebBannerActivity.createIntent(app, new Banner(placement, app))).setup());
        // Returns only after the placement result is set, so callers can tap links straight away.
        Start.waitFor("the page", () -> page.get().placementResult != null);
        return page;
    }

    /** A tap on one of the page's action links. */
    public static boolean tap(WebBannerActivity page, String action) {
        // Returns true when the client handles the link itself, and false when the WebView would
        // load it.
        return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, action);
    }

    /**
     * The page's screen comes back with what the screen it started returns: the page loads again
     * and is given its script, which is returned.
     */
    public static String comeBack(ActivityController<? extends WebBannerActivity> page,
                                  ShadowActivity.IntentForResult started, Activity returned) throws Exception {
        // Pausing and stopping stand in for the screen being covered by the one it started; the
        // result is then delivered from that screen's result code and intent before restart and
        // resume.
        WebBannerActivity activity = page.pause().stop().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(returned).getResultCode(), shadowOf(returned).getResultIntent());
        page.restart().resume();
        // The page is only given its script after it has loaded the placement URL again, so the
        // test waits for that before calling onPageFinished.
        Start.waitFor("the page again", () -> activity.placementResult.url.equals(shadowOf(activity.webView).getLastLoadedUrl()));
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.placementResult.url);
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static Intent nextStarted(Activity activity, Class<?> cls) {
        Intent intent;
        do {
            // Consumes started intents until one names the class; the assert fails the test if
            // none remain.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(cls.getSimpleName() + " not started", intent);
        return intent;
    }

    private WebBannerActivity open(Intent intent) {
        return Start.track(Robolectric.buildActivity(WebBannerActivityPortrait.class, intent).setup()).get();
    }

    private org.robolectric.android.controller.ActivityController<? extends Activity> launch() throws Exception {
        return Start.track(Start.launch());
    }
}
