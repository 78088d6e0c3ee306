/*
 * Launches the app the way the launcher does, through Start.launch, and checks the main screen. It
 * covers the first tab and the service started at launch, the tab chosen by an intent, and the
 * drawer opened from the button and closed by back. It also checks that each drawer item reaches
 * its handler. The snackbar tests post a sticky ShowSnackbarEvent on the default EventBus. The
 * activity takes the event, and on stop it posts it again only if it was shown for under a second.
 * Every test starts through start(), which fills controller, and the After method tears that
 * controller down.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.PhotoLab;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ProfileFragment;
import com.norvenia.photolab.services.OnTerminateAppService;
import com.norvenia.stickers.events.ShowSnackbarEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The start and the toolbar/drawer shell, run from the manifest's launcher as the program joins
 * itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void finish() {
        // The bus outlives the test's application: the activity leaves it, and so do sticky events.
        if (((MainActivity) controller.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // The snackbar tests already pause and stop the activity themselves. Pausing and
            // stopping again from a stopped state would be an illegal lifecycle move, so this
            // happens only while the activity is at least STARTED.
            controller.pause().stop();
        }
        controller.destroy();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Set by start() in each test and read by finish() and by the tests that drive the lifecycle
     * directly.
     */
    private ActivityController<? extends Activity> controller;

    private MainActivity start() throws Exception {
        controller = Start.launch();
        return (MainActivity) controller.get();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock forward, e.g.
        // the fragment transaction behind a tab switch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets animations that advance as the window draws (the drawer's slide) run for a second.
     */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out.
        // Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Twenty rounds of 50 ms each advance the clock by 1000 ms in total, and each round draws
        // a frame so the slide animation can advance.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(bitmap));
        }
    }

    @Test
    public void launcherShowsTheMainTabsThroughPhotoLab() throws Exception {
        MainActivity activity = start();

        assertTrue(activity.getApplication() instanceof PhotoLab);
        // PhotoLab starts this service as the app comes up, so it is the first service recorded.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(OnTerminateAppService.class.getName(), service.getComponent().getClassName());

        MainTabsFragment tabs = (MainTabsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainTabsFragment.TAG);
        // The bottom navigation holds three tabs, and the feed tab is selected on a fresh launch.
        assertEquals(3, tabs.navigationView.getMenu().size());
        assertEquals(R.id.tab_feed, tabs.navItemId);
        assertTrue(tabs.getChildFragmentManager().findFragmentById(R.id.main_tabs_page) instanceof CompositionFragment);
        // On the feed tab the web banner is expected to be stopped.
        assertTrue(activity.mWebBannerStopped);
    }

    @Test
    public void aTabIntentOpensItsPage() throws Exception {
        MainActivity activity = start();
        // onNewIntent is called directly, as for an activity that is already running. idle() then
        // lets the posted tab switch and its fragment transaction run.
        activity.onNewIntent(MainActivity.createTabIntent(activity, MainTabsFragment.TAB_PROFILE));
        idle();

        MainTabsFragment tabs = (MainTabsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainTabsFragment.TAG);
        assertEquals(R.id.tab_profile, tabs.navItemId);
        // Each tab page is found by a tag made of MainTabsFragment.TAG followed by the tab's menu
        // item id.
        assertTrue(tabs.getChildFragmentManager().findFragmentByTag(MainTabsFragment.TAG + R.id.tab_profile)
                instanceof ProfileFragment);
    }

    @Test
    public void theDrawerOpensFromTheButtonAndBackClosesItFirst() throws Exception {
        MainActivity activity = start();
        activity.navigationButton.performClick();
        frames(activity);
        assertTrue(activity.drawerWrapper.isOpen());

        // Back with the drawer open closes only the drawer: the activity must not start finishing.
        activity.onBackPressed();
        frames(activity);
        assertFalse(activity.drawerWrapper.isOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerItemsReachTheirHandlers() throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.about));
        // The started activity's class is compared through its superclass, so the screen started
        // is a subclass of AboutActivity, not AboutActivity itself.
        assertEquals(AboutActivity.class, Class.forName(shadow.getNextStartedActivity().getComponent().getClassName()).getSuperclass());

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.share));
        // Share does not send text directly. It starts a system chooser that wraps a text/plain
        // intent, found under EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.restore));
        // Restore leaves its progress dialog in the activity's progressDialog field, which shows
        // the handler ran.
        assertNotNull(activity.progressDialog);

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.home));
        assertFalse("home does nothing on the main screen", activity.isFinishing());
    }

    @Test
    public void aSnackbarSeenForUnderASecondIsPassedOnAtStop() throws Exception {
        MainActivity activity = start();
        ShowSnackbarEvent event = new ShowSnackbarEvent("saved", true);

        // A sticky post reaches the activity as soon as the looper runs. The activity keeps the
        // event in stickySnackbarEvent and removes it from the bus, so the bus no longer holds a
        // sticky copy.
        EventBus.getDefault().postSticky(event);
        idle();
        assertSame(event, activity.stickySnackbarEvent);
        assertNull(EventBus.getDefault().getStickyEvent(ShowSnackbarEvent.class));

        // Stopping within the first second puts the same event object back on the bus as sticky,
        // so the next screen can still show it.
        controller.pause().stop();
        assertSame(event, EventBus.getDefault().getStickyEvent(ShowSnackbarEvent.class));
    }

    @Test
    public void aSnackbarSeenLongerIsNotPassedOn() throws Exception {
        MainActivity activity = start();
        EventBus.getDefault().postSticky(new ShowSnackbarEvent("saved", true));
        idle();
        // With 1.5 s passed the snackbar counts as seen, so stopping must leave no sticky event
        // behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        controller.pause().stop();
        assertNull(EventBus.getDefault().getStickyEvent(ShowSnackbarEvent.class));
    }
}
