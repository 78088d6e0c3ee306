/*
 * Tests the config check, which compares the stored config id with the stub server's and expires
 * the stored config by setting the static SyncConfigService.configExpiredAt to 0. setUp points the
 * app at a StubServer and records how many config requests the server has already logged, so
 * newRequests returns only the requests a test made. runService drives CheckNewConfigService until
 * it stops itself, and runWorker enqueues SyncConfigWorker through WorkManager and polls it until
 * it finishes. tearDown closes any launched screen, drops sticky EventBus events, puts the server
 * back on its "default" version and removes the static WorkManager delegate.
 */
package com.norvenia.photolab.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stubserver.StubServer;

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
import java.util.List;
import java.util.Map;

/**
 * The config check against the replacement config server: run by CheckNewConfigService and by
 * SyncConfigWorker while the app is in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckNewConfigServiceTest {

    private Context context;
    private StubServer server;
    private int requestsBefore;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Start.pointAtServer(context);
        // Index of the first request this test will make; newRequests slices the server's list
        // from here.
        requestsBefore = server.config.getRequests().size();
    }

    @After
    public void tearDown() {
        // Only the worker test launches a screen, so controller is usually null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        // The server's version is changed by every test, so it is restored for the next one.
        server.config.setVersion("default");
        // Removes the instance installed by freshWorkManager so that it does not carry over into
        // later tests.
        WorkManagerImpl.setDelegate(null);
    }

    /** A fresh process: WorkManager starts over with this test's application. */
    private static void freshWorkManager(Context context) {
        Context app = context.getApplicationContext();
        // The application must implement Configuration.Provider, or this cast throws a
        // ClassCastException; its configuration also supplies the task executor.
        androidx.work.Configuration configuration = ((androidx.work.Configuration.Provider) app).getWorkManagerConfiguration();
        // With a delegate set, WorkManager.getInstance returns this instance, which is bound to
        // the current test's application.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    private List<Map<String, String>> newRequests() {
        List<Map<String, String>> all = server.config.getRequests();
        // Example: with 2 requests logged at setUp and 3 now, this returns only the request at
        // index 2.
        return all.subList(requestsBefore, all.size());
    }

    /** Runs the service as the system does: its worker thread handles the intent, then it stops. */
    private void runService() throws Exception {
        ServiceController<CheckNewConfigService> service = Robolectric.buildService(CheckNewConfigService.class,
                new Intent(context, CheckNewConfigService.class)).create().startCommand(0, 1);
        // The intent is handled off the main thread, so the loop polls for up to 10 seconds and
        // idles the main looper so that work posted to it can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the service did not stop itself before the deadline.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aNewIdOnTheServerExpiresTheStoredConfig() throws Exception {
        // The stored "v1" differs from the server's "v2", so the check is expected to expire the
        // config.
        SyncConfigService.setConfigVersion(context, "v1");
        server.config.setVersion("v2");
        // A nonzero marker shows whether the check touched the value: 1234 means kept and 0 means
        // expired.
        SyncConfigService.configExpiredAt = 1234;

        runService();

        assertEquals(0, SyncConfigService.configExpiredAt);
        List<Map<String, String>> requests = newRequests();
        // One run of the service makes exactly one request.
        assertEquals(1, requests.size());
        // The device info goes with the check.
        assertEquals("v1", requests.get(0).get("config_id"));
        assertEquals(Utils.getPlid(context), requests.get(0).get("plid"));
    }

    @Test
    public void theSameIdKeepsItAndADefaultConfigIsNotChecked() throws Exception {
        SyncConfigService.setConfigVersion(context, "v1");
        server.config.setVersion("v1");
        SyncConfigService.configExpiredAt = 1234;
        // Matching ids leave 1234 in place, but the check still asks the server once.
        runService();
        assertEquals(1234, SyncConfigService.configExpiredAt);
        assertEquals(1, newRequests().size());

        // A null version stands for the built-in config; even with the server at "v2" no request
        // is made and nothing expires.
        SyncConfigService.setConfigVersion(context, null);
        server.config.setVersion("v2");
        runService();
        assertEquals(1234, SyncConfigService.configExpiredAt);
        assertEquals("no request for the built-in config", 1, newRequests().size());
    }

    @Test
    public void aTestConfigIsAskedForByTypeAndAnUnreachableServerExpiresIt() throws Exception {
        SyncConfigService.setConfigVersion(context, "v1");
        // A TEST config type is sent as config_type "test".
        SyncConfigService.setConfigType(context, SyncConfigService.ConfigType.TEST);
        server.config.setVersion("v1");
        SyncConfigService.configExpiredAt = 1234;
        runService();
        assertEquals("test", newRequests().get(0).get("config_type"));
        assertEquals(1234, SyncConfigService.configExpiredAt);

        // Points the "config" URL at a loopback port the test treats as unreachable; the failed
        // check then expires the config (0).
        context.getSharedPreferences("server_urls", Context.MODE_PRIVATE).edit()
                .putString("config", "http://127.0.0.1:1/config/").commit();
        runService();
        assertEquals(0, SyncConfigService.configExpiredAt);
    }

    /** Runs the sync worker as WorkManager does, and waits for its end. */
    private WorkInfo runWorker() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncConfigWorker.class).build();
        WorkManager.getInstance(context).enqueue(request);
        WorkInfo info = null;
        // Gives up after 20 seconds and may return null or an unfinished info, which makes the
        // caller's state assertion fail.
        long deadline = System.currentTimeMillis() + 20000;
        while ((info == null || !info.getState().isFinished()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // getWorkInfoById returns a future; get blocks until it resolves.
            info = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
        }
        return info;
    }

    @Test
    public void theSyncWorkerChecksInTheForegroundAndExpiresInTheBackground() throws Exception {
        // Installs the fresh WorkManager before anything enqueues work on it.
        freshWorkManager(context);
        // The launched screen is what puts the app in the foreground for the first worker run.
        controller = Start.launch();
        SyncConfigService.setConfigVersion(context, "v1");
        server.config.setVersion("v2");
        SyncConfigService.configExpiredAt = 1234;

        WorkInfo info = runWorker();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals(0, SyncConfigService.configExpiredAt);
        // In the foreground, the worker asked the server, and the new id expired the config.
        assertNotEquals(0, newRequests().size());

        // In the background the config counts as expired without asking the server.
        controller.pause().stop();
        controller = null;
        // Advances the main looper three seconds after the screen stops, before the background
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SyncConfigService.configExpiredAt = 1234;
        // The request count before the background run; an unchanged count afterwards proves the
        // server was not asked.
        int asked = newRequests().size();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        assertEquals(0, SyncConfigService.configExpiredAt);
        assertEquals(asked, newRequests().size());
    }
}
