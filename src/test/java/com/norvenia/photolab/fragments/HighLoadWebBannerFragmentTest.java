/*
 * Robolectric tests for what the main feed shows while the stub composition backend reports high
 * load. With a preloaded high-load banner, the feed hosts HighLoadWebBannerFragment in its
 * highLoadContainer, and the banner's retry action reloads the feed. Without a banner page, the
 * fragment is attached and then destroyed, and the container ends up hidden. setUp and tearDown
 * reset the server flags, the banner and the static Settings.sSettings so each test starts clean.
 * find searches fragment managers depth first, because the banner is nested inside the feed.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HighLoadWebBannerFragmentTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Start.pointAtServer(app);
        // Settings.sSettings is a static field that outlives a test, so it is nulled both here and
        // in tearDown.
        Settings.sSettings = null;
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.composition.highLoad = false;
        server.banner.setBanner("highload", null, null);
        Settings.sSettings = null;
    }

    @Test
    public void aHighLoadFeedShowsTheHighLoadBannerAndItsRetryReloadsTheFeed() throws Exception {
        server.banner.setBanner("highload", "hl1", "<html><a href=\"action://retry\">retry</a></html>");
        WebBannerPreloaderService.preloadBanner(app, "highload");
        server.composition.highLoad = true;

        MainActivity main = (MainActivity) Start.track(Start.launch()).get();
        // A one-element array lets the lambda hand back the fragment it finds; the wait also
        // requires placementResult, which the checks below read.
        HighLoadWebBannerFragment[] banner = new HighLoadWebBannerFragment[1];
        Start.waitFor("the high-load banner", () -> (banner[0] = find(main.getSupportFragmentManager(), HighLoadWebBannerFragment.class)) != null
                && banner[0].placementResult != null);
        FeedFragment feed = (FeedFragment) banner[0].getParentFragment();
        assertEquals(View.VISIBLE, feed.highLoadContainer.getVisibility());

        ShadowWebView web = shadowOf(banner[0].webView);
        assertEquals("hl1", banner[0].placementResult.id);
        // The web view loads the cached banner file from disk, not a server URL.
        assertEquals(Uri.fromFile(new Banner("highload", app).getBannerInfo(app).cacheFile).toString(), web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        // Calling onPageFinished directly makes the client evaluate before_shown with the
        // placement name.
        client.onPageFinished(banner[0].webView, banner[0].placementResult.url);
        assertEquals("before_shown(\"highload\");", web.getLastEvaluatedJavascript());

        // High load is turned off first so the retried request succeeds; true from
        // shouldOverrideUrlLoading means the client handled the action itself.
        server.composition.highLoad = false;
        int requests = server.composition.feedRequests.get();
        assertTrue(client.shouldOverrideUrlLoading(banner[0].webView, "action://retry"));
        Start.waitFor("the feed reloaded", () -> server.composition.feedRequests.get() > requests);
    }

    @Test
    public void withoutAHighLoadPageTheBannerGivesWayToTheFeedError() throws Exception {
        // tearDown leaves no highload banner stored, so this run has no page to show.
        server.composition.highLoad = true;
        int requests = server.composition.feedRequests.get();
        java.util.List<Fragment> attached = new java.util.ArrayList<>();
        java.util.List<Fragment> destroyed = new java.util.ArrayList<>();
        // Records every fragment attached and destroyed, including child fragments (the true
        // flag), so a banner that appears only briefly is still seen.
        FragmentManager.FragmentLifecycleCallbacks callbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, android.content.Context context) {
                attached.add(f);
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                destroyed.add(f);
            }
        };
        // Registering in onActivityPreCreated puts the callbacks in place before the activity
        // creates any fragments.
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(android.app.Activity activity, android.os.Bundle state) {
                ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                        .registerFragmentLifecycleCallbacks(callbacks, true);
            }

            // Empty methods that the interface requires.
            public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { }
            public void onActivityStarted(android.app.Activity a) { }
            public void onActivityResumed(android.app.Activity a) { }
            public void onActivityPaused(android.app.Activity a) { }
            public void onActivityStopped(android.app.Activity a) { }
            public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) { }
            public void onActivityDestroyed(android.app.Activity a) { }
        });
        MainActivity main = (MainActivity) Start.track(Start.launch()).get();
        // Succeeds once the feed has been requested and a banner fragment has been both attached
        // and destroyed.
        Start.waitFor("the banner to give way", () -> server.composition.feedRequests.get() > requests
                && attached.stream().anyMatch(f -> f instanceof HighLoadWebBannerFragment)
                && destroyed.stream().anyMatch(f -> f instanceof HighLoadWebBannerFragment));

        FeedFragment feed = find(main.getSupportFragmentManager(), FeedFragment.class);
        assertEquals(View.GONE, feed.highLoadContainer.getVisibility());
        assertNull(find(main.getSupportFragmentManager(), HighLoadWebBannerFragment.class));
    }

    /**
     * Depth first; only added fragments have their child managers searched. Returns the first
     * match, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment fragment : fm.getFragments()) {
            if (cls.isInstance(fragment)) {
                return (T) fragment;
            }
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
