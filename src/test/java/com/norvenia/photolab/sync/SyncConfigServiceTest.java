package com.norvenia.photolab.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The config sync service: when a run ends, the screens waiting on it take their loading off.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncConfigServiceTest {

    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void theEndOfASyncRunTakesTheLoadingOffTheScreen() throws Exception {
        controller = Start.launch();
        MainActivity activity = (MainActivity) controller.get();
        activity.showLoading(true);
        assertTrue(activity.loadingVisible);
        // Past the two seconds a loading view stays at least.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncConfigService.class)
                .putExtra("caller", MainActivity.class.getSimpleName())
                .putExtra("start_uptime_millis", SystemClock.uptimeMillis());
        ServiceController<SyncConfigService> service = Robolectric.buildService(SyncConfigService.class, intent)
                .create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue("still loading while the sync runs", activity.loadingVisible);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.loadingVisible);
    }
}
