/*
 * Tests SyncConfigService, which fetches the stub server's config and stores its version and
 * templates, together with the screens that start it and the WorkManager config check that expires
 * it. setUp sets the static configExpiredAt to 0 so each test starts expired, as a new process
 * does. tearDown closes the screen, drops sticky EventBus events, restores the server's version
 * when one was set up, and resets WorkManager for the next test's application. Tests drive the
 * service either through launched screens or by building it directly with Robolectric.
 */
package com.norvenia.photolab.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ShareActivityTest;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.stubserver.StubServer;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The config sync service, started by the screens while the config is expired (as the periodic
 * config check, SyncConfigWorker, finds it): it stores the replacement server's config (version,
 * effects, settings), and when a run ends the screens waiting on it take their loading off.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncConfigServiceTest {

    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // a fresh process: the config is expired until synced
        SyncConfigService.configExpiredAt = 0;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        // A test that never called pointAtServer can leave Start.server null, so the reset is
        // guarded.
        if (Start.server != null) {
            Start.server.config.setVersion("default");
        }
        // the next test's application starts its own WorkManager
        ShareActivityTest.resetWorkManager();
    }

    /** The user leaves the app and comes back to the screen. */
    private void toForeground() {
        // Stopping and then restarting and resuming goes through onRestart and onResume, as a
        // return to the app does.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewIdFoundByTheConfigCheckIsSyncedAndStoredOnTheNextResume() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        StubServer server = Start.pointAtServer(app);
        server.config.setVersion("v1");
        controller = Start.launch();
        // Launching the app syncs, so the stored version matches the server's "v1".
        assertEquals("the launch syncs", "v1", SyncConfigService.getConfigVersion(app));
        // Category 1 of the stub config yields six templates.
        assertEquals("an effect per operation, one for two photos, one with variants",
                6, new DbHelper(app).getCategoryTemplates(1).size());

        server.config.setVersion("v2");
        // the app's start enqueued the periodic config check; WorkManager runs it in the foreground
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // The app's start enqueued the unique work, and its first WorkInfo supplies the id that
        // startWork needs.
        WorkInfo work = workManager.getWorkInfosForUniqueWork(SyncConfigWorker.WORK_NAME).get().get(0);
        // startWork runs the check now instead of waiting for its period.
        workManager.startWork(work.getId().toString());
        // The differing id makes the check set configExpiredAt to 0; the sync itself has not run
        // yet.
        Start.waitFor("the config check", () -> SyncConfigService.configExpiredAt == 0);
        assertEquals("still the old one until synced", "v1", SyncConfigService.getConfigVersion(app));
        // Clears earlier starts so that only the services started by this resume remain to be
        // seen.
        shadowOf(app).clearStartedServices();
        toForeground();
        // After Start.runConfigSync, the stored version becomes "v2".
        Start.runConfigSync();
        assertEquals("v2", SyncConfigService.getConfigVersion(app));

        // current now: a resume starts no sync
        shadowOf(app).clearStartedServices();
        toForeground();
        // Matches SyncConfigService by component class name and skips intents that have no
        // component.
        assertTrue(shadowOf(app).getAllStartedServices().stream().noneMatch(
                i -> i.getComponent() != null && SyncConfigService.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void aFailedSyncKeepsTheStoredConfigAndIsTriedAgain() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        SyncConfigService.setConfigVersion(app, "v1");
        // Points the config URL at a path the server serves no config from, so the sync fails.
        app.getSharedPreferences("server_urls", Context.MODE_PRIVATE).edit()
                .putString("config", Start.server.url("/no_config/")).commit();
        // The call returns true when it starts the service; the started intent is then taken from
        // the shadow.
        assertTrue(SyncConfigService.startIfNotRunning(app, true, "test"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncConfigService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the intent handler on the test thread, so the results can be checked
        // right after.
        SyncConfigService service = Robolectric.buildIntentService(SyncConfigService.class, started)
                .create().handleIntent().destroy().get();
        // A failed run leaves loaded false and records its error.
        assertFalse(service.loaded);
        assertNotNull(service.error);
        assertEquals("v1", SyncConfigService.getConfigVersion(app));
        // The failure keeps the old version and leaves the config expired, which is why the next
        // call starts the service again.
        assertEquals(0, SyncConfigService.configExpiredAt);
        assertTrue("still expired: started again", SyncConfigService.startIfNotRunning(app, true, "test"));
    }

    @Test
    public void aTemplateWithNullFlagsHasNone() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The stored JSON gives the only template a null "flags" value.
        String url = Start.pointAtServer(app).storeFile(("{\"categories\":[{\"id\":1,\"templates\":"
                + "[{\"id\":7,\"legacy_id\":\"t\",\"flags\":null}]}]}").getBytes(), "application/json");
        app.getSharedPreferences("server_urls", Context.MODE_PRIVATE).edit().putString("config", url).commit();
        com.norvenia.photolab.models.TemplateModel template =
                com.norvenia.photolab.models.config.Config.fromServer(app).categories[0].templates[0];
        // Null flags are read as no flags, so there is no nations warning.
        assertFalse(template.hasNationsWarning());
    }

    @Test
    public void theEndOfASyncRunTakesTheLoadingOffTheScreen() throws Exception {
        controller = Start.launch();
        MainActivity activity = (MainActivity) controller.get();
        activity.showLoading(true);
        assertTrue(activity.loadingVisible);
        // Past the two seconds a loading view stays at least.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncConfigService.class);
        // The service is built straight from an intent, not through a screen's start.
        ServiceController<SyncConfigService> service = Robolectric.buildService(SyncConfigService.class, intent)
                .create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service stopping itself does not yet take the loading view off.
        assertTrue("still loading while the sync runs", activity.loadingVisible);
        service.destroy();
        // Runs the main-thread work posted while the service was destroyed; only after that is the
        // loading view gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.loadingVisible);
    }
}
