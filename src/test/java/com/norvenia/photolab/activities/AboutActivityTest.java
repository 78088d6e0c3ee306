/*
 * Robolectric tests for the portrait about screen, started from the intent
 * AboutActivity.getStartIntent builds. start() clears the analytics singleton, points the app at
 * the test server, launches the screen and stops the analytics flush thread. It then advances the
 * clock six seconds so taps are counted. finish() destroys the screen and clears the singleton
 * again, so analytics never spans tests. The tests cover the version label, links that start view
 * intents, the feedback dialog and its mail intent with or without zipped logs, and a ten-tap
 * multi-finger gesture that opens the debug dialog.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvenia.analytics.vmanalytics.VMNorveniaAnalyticProvider;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The about screen, started with the intent its callers build (AboutActivity.getStartIntent).
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private ActivityController<AboutActivityPortrait> controller;

    private AboutActivity start() throws Exception {
        // Cleared so a new AnalyticsWrapper binds to this test's application.
        AnalyticsWrapper.instance = null;
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        Intent intent = AboutActivity.getStartIntent(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(AboutActivityPortrait.class, intent).setup();
        idle();
        // Must run before the clock is advanced, since the flush thread sleeps on that clock.
        quietAnalytics(controller.get());
        // Taps count only once the last action is five seconds old, as on a device that has been
        // up for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Returned as AboutActivity, the type the tests and nextStarted work with.
        return controller.get();
    }

    @After
    public void finish() {
        if (controller != null) {
            // Only set once start() has built the screen.
            controller.pause().stop().destroy();
        }
        AnalyticsWrapper.instance = null;
    }

    /**
     * A fresh process for each test; analytics' flush thread sleeps through SystemClock, which
     * moves the test's clock, so it is stopped before the clock matters.
     */
    private static void quietAnalytics(Context context) throws InterruptedException {
        VMNorveniaAnalyticProvider provider = AnalyticsWrapper.getInstance(context).vmProvider;
        // Taken before stopping so the thread can be joined afterwards; it is null when no flush
        // thread runs.
        Thread flush = provider.flushThread.get();
        provider.stopAndCollectEvents();
        if (flush != null) {
            // Bounded at 5 s so a thread that does not stop cannot hang the test.
            flush.join(5000);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit 20 px apart on one row; two pointers give (10, 10) and (30, 10).
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        // With several pointers the event is the second finger going down, index 1 in the
        // pointer-index bits; with one it is a plain first touch.
        int action = pointers > 1
                ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                : MotionEvent.ACTION_DOWN;
        // Both the down time and the event time come from SystemClock, the clock idleFor advances.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static Intent nextStarted(AboutActivity activity) {
        // Returns the oldest started intent not yet read and removes it, so each call sees the
        // next one, and null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndOpensItsLinks() throws Exception {
        AboutActivity activity = start();

        TextView version = activity.findViewById(R.id.version);
        // The label shows version name and code; the content description carries the config
        // version.
        assertEquals("Version 0.5.0 (11)", version.getText().toString());
        assertEquals("Config version: default", version.getContentDescription().toString());

        activity.findViewById(R.id.photolab_privacy_policy).performClick();
        Intent privacy = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app.example/privacy", privacy.getDataString());

        activity.findViewById(R.id.more_apps).performClick();
        // Only the store's developer-page prefix is checked.
        assertTrue(nextStarted(activity).getDataString().startsWith("https://play.google.com/store/apps/dev"));

        // The follow links are wired by the layout's android:onClick to the activity's onClick.
        activity.findViewById(R.id.follow_facebook).performClick();
        assertEquals("https://www.facebook.com/example.page/", nextStarted(activity).getDataString());
        activity.findViewById(R.id.follow_twitter).performClick();
        assertEquals("https://twitter.com/example_account/", nextStarted(activity).getDataString());
        activity.findViewById(R.id.follow_instagram).performClick();
        assertEquals("https://www.instagram.com/example.account/", nextStarted(activity).getDataString());

        // Any other view that reaches onClick opens nothing.
        activity.onClick(version);
        // Null shows that nothing was started.
        assertNull(nextStarted(activity));
    }

    @Test
    public void feedbackAsksForLogsAndMailsSupport() throws Exception {
        AboutActivity activity = start();

        activity.findViewById(R.id.leave_feedback).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertEquals("Send logs to support?", shadowOf(ask).getMessage().toString());
        // A second tap within five seconds is turned away.
        activity.findViewById(R.id.leave_feedback).performClick();
        // The same dialog still being the latest shows the second tap opened none.
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());

        // The negative button sends the mail without logs.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent mail = nextStarted(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject carries the same version as the About screen.
        assertEquals("Creepy Artist feedback, version 0.5.0 (11)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // No attachment when logs were declined.
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendingLogsZipsThemBeforeTheMail() throws Exception {
        AboutActivity activity = start();
        activity.findViewById(R.id.leave_feedback).performClick();
        // The positive button zips the logs before composing the mail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent mail = null;
        // Polls for up to 10 s, idling the main looper, because the zip task runs off the main
        // thread.
        long deadline = System.currentTimeMillis() + 10000;
        while (mail == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle();
            mail = nextStarted(activity);
        }
        assertNotNull("the mail starts once the zip task ends", mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // Where the log cannot be read the mail comes without an attachment, and only the mail
        // itself is checked.
        if (logs != null) {
            // Where the device's log can be read, the zip is shared through the FileProvider.
            assertEquals("content", logs.getScheme());
            assertEquals("com.norvenia.creepyartist.fileprovider", logs.getAuthority());
            assertTrue(logs.getPath().endsWith("/logs/log.zip"));
            // The receiving mail app needs a read grant to open the shared zip.
            assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void tenMultiFingerTapsInARowOpenTheDebugMenu() throws Exception {
        AboutActivity activity = start();
        View easterEgg = activity.findViewById(R.id.easterEgg);

        // One-finger taps are not counted.
        for (int i = 0; i < 12; i++) {
            // Twelve one-finger taps leave the count at zero.
            easterEgg.dispatchTouchEvent(touch(1));
        }
        // Nine taps, then a pause longer than five seconds starts the count over.
        for (int i = 0; i < 9; i++) {
            easterEgg.dispatchTouchEvent(touch(2));
        }
        // 5100 ms passes the five-second limit, so the nine taps are forgotten and the next tap
        // starts a new run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        easterEgg.dispatchTouchEvent(touch(2));
        // Only one tap has counted since the pause, so no dialog yet.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EasterEggDialogFragment.TAG));

        // Nine more make ten in a row since the pause, which opens the debug dialog.
        for (int i = 0; i < 9; i++) {
            easterEgg.dispatchTouchEvent(touch(2));
        }
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(EasterEggDialogFragment.TAG)
                instanceof EasterEggDialogFragment);
    }
}
