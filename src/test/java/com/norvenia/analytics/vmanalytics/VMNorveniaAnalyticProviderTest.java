/*
 * Robolectric tests that launch the app or log events and then read what reached the test server's
 * event log. They check event order and numbering, batch size and length limits, holding events
 * while offline, and keeping a refused batch queued. The server lives for the whole JVM, so every
 * read is filtered to this install's plid. The analytics singletons are cleared before each test
 * so they bind to the new application. awaitEvents polls the log while idling the main looper, so
 * main-thread work the app posts can run between checks.
 */
package com.norvenia.analytics.vmanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Events logged by the app's screens reach the replacement server's event log, in batches.
 */
@RunWith(RobolectricTestRunner.class)
public class VMNorveniaAnalyticProviderTest {

    private Context context;
    private StubServer server;
    /**
     * Set only by tests that launch a screen; finish tears it down unless the test already
     * destroyed it.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void freshProcess() throws Exception {
        // Each test is a new process: the analytics singletons start over with its application.
        AnalyticsWrapper.instance = null;
        AnalyticsDeviceInfo.instance = null;
        context = RuntimeEnvironment.getApplication();
        // Starts the server on first use and rewrites this application's server_urls preferences
        // to point at it.
        server = Start.pointAtServer(context);
    }

    @After
    public void finish() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        // Sticky events on the default bus would otherwise carry over into the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** This run's batches: the server is shared, and each install has its own plid. */
    private List<List<Map<String, String>>> batches() {
        String plid = Utils.getPlid(context);
        List<List<Map<String, String>>> mine = new ArrayList<>();
        for (List<Map<String, String>> batch : server.eventLog.getBatches()) {
            // A batch is attributed to this install by the plid of its first event.
            if (plid.equals(batch.get(0).get("plid"))) {
                mine.add(batch);
            }
        }
        return mine;
    }

    private List<Map<String, String>> events() {
        List<Map<String, String>> events = new ArrayList<>();
        for (List<Map<String, String>> batch : batches()) {
            events.addAll(batch);
        }
        return events;
    }

    /**
     * True when there are at least count matches, so extra copies of the event still pass.
     */
    private boolean received(String name, int count) {
        int n = 0;
        for (Map<String, String> event : events()) {
            if (name.equals(event.get("event"))) {
                n++;
            }
        }
        return n >= count;
    }

    private void awaitEvents(String name, int count) throws Exception {
        // Polls every 50 ms for up to 20 s; the final assert reports the whole event list when the
        // time runs out.
        long deadline = System.currentTimeMillis() + 20000;
        while (!received(name, count) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + name + " at the event log: " + events(), received(name, count));
    }

    @Test
    public void theScreensEventsArriveInBatchesWhenTheAppGoesToTheBackground() throws Exception {
        controller = Start.launch();
        // Pausing and stopping sends the app to the background, which ends in an app_close event
        // and a flush.
        controller.pause().stop();
        awaitEvents("app_close", 1);

        List<Map<String, String>> events = events();
        assertEquals("app_open", events.get(0).get("event"));
        assertEquals("Main", events.get(0).get("screen"));
        boolean screenTime = false;
        // Numbering starts from whatever the first event carries; each later event must be exactly
        // one higher, e.g. 7, 8, 9, so a gap or repeat fails.
        long num = Long.parseLong(events.get(0).get("event_num"));
        for (Map<String, String> event : events) {
            assertEquals("each event once, in order", num++, Long.parseLong(event.get("event_num")));
            assertEquals("92", event.get("app_id"));
            assertTrue(event.containsKey("timestamp"));
            // At least one screen_time event with action close must appear anywhere in the run.
            screenTime |= "screen_time".equals(event.get("event")) && "close".equals(event.get("action"));
        }
        assertTrue(screenTime);
        assertEquals("app_close", events.get(events.size() - 1).get("event"));
        boolean severalInOne = false;
        for (List<Map<String, String>> batch : batches()) {
            // Passes once any single batch carries more than one event.
            severalInOne |= batch.size() > 1;
        }
        assertTrue("events go together: " + batches(), severalInOne);
    }

    @Test
    public void batchesHoldAtMostTwentyEventsAndStayUnderTheUrlCap() throws Exception {
        controller = Start.launch();
        // new char[250] is filled with '\0', so replacing that character yields 250 'x'
        // characters.
        String longValue = new String(new char[250]).replace('\0', 'x');
        // 45 short events and then 30 long ones, so the queue must be split into several batches.
        for (int i = 0; i < 45; i++) {
            AnalyticsEvent.logEvent(context, "short_" + i, "test");
        }
        for (int i = 0; i < 30; i++) {
            AnalyticsEvent.logEvent(context, "long_" + i, longValue);
        }
        controller.pause().stop();
        awaitEvents("app_close", 1);

        int shortSeen = 0;
        int longSeen = 0;
        for (List<Map<String, String>> batch : batches()) {
            assertTrue(batch.size() <= 20);
            int longs = 0;
            for (Map<String, String> event : batch) {
                // Counters carried across batches require each series to arrive in logging order
                // with no gap or repeat, even when it spans batches.
                if (event.get("event").startsWith("short_")) {
                    assertEquals("short_" + shortSeen++, event.get("event"));
                } else if (event.get("event").startsWith("long_")) {
                    assertEquals("long_" + longSeen++, event.get("event"));
                    // The third argument of logEvent comes back unchanged in the event's from
                    // field.
                    assertEquals(longValue, event.get("from"));
                    longs++;
                }
            }
            // Twenty such events would pass the 6000-character request cap.
            assertTrue(longs < 20);
        }
        // Together with the in-order checks, these totals mean every event of both series arrived
        // exactly once.
        assertEquals(45, shortSeen);
        assertEquals(30, longSeen);
    }

    @Test
    public void offlineEventsWaitForTheNetworkAndAreDroppedOnStop() throws Exception {
        controller = Start.launch();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        VMNorveniaAnalyticProvider provider = AnalyticsWrapper.getInstance(context).vmProvider;
        AnalyticsEvent.logEvent(context, "offline_event", "test");
        // An offline send attempt reports false and leaves the event queued.
        assertFalse(provider.trySendEvents(false, false));
        assertFalse("kept while the app runs", provider.pendingEvents.isEmpty());

        // The same attempt with the second flag set reports false and empties the queue instead of
        // keeping it.
        assertFalse(provider.trySendEvents(false, true));
        assertTrue("dropped when the app stops", provider.pendingEvents.isEmpty());
        // Nothing from the offline attempt reached the server.
        assertFalse(received("offline_event", 1));
    }

    @Test
    public void aRefusedBatchStaysQueuedForALaterFlush() throws Exception {
        controller = Start.launch();
        // Points the event log at a path the server does not serve, stored without the scheme as
        // pointAtServer stores it.
        context.getSharedPreferences("server_urls", Context.MODE_PRIVATE).edit()
                .putString("event_log", server.url("/files/none").substring("http://".length())).commit();
        VMNorveniaAnalyticProvider provider = AnalyticsWrapper.getInstance(context).vmProvider;
        AnalyticsEvent.logEvent(context, "refused_event", "test");
        provider.trySendEvents(true, false);
        // The sender thread is read right after the send request, before it can finish.
        Thread sender = provider.sendRequestsThread;
        sender.join(20000);
        // Recorded before any assert so the server address can be restored even if the queue check
        // fails.
        boolean stopped = !sender.isAlive();
        assertFalse("kept for a later flush", provider.pendingEvents.isEmpty());
        Start.pointAtServer(context); // the server answers again: no sender outlives the test
        assertTrue("the sender stops instead of resending", stopped);
    }
}
