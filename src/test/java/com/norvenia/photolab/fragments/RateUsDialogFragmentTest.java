/*
 * Drives RateUsDialogFragment from an about screen used as the result screen, counting results by
 * calling showIfNeeded directly. resultScreen points the app at the stub server and builds a fresh
 * portrait about screen, keeping its controller so finish can tear every screen down after the
 * test. Screens of the same class share preferences, so the result count and the rating record
 * carry over from one screen to the next within a test. The tests use this to measure the gap
 * until the next prompt. dialog flushes the main looper before reading the dialog fragment.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The rate prompt, asked for by a result screen each time it closes on a result
 * (showIfNeeded), and the store link that records the rating (openMarketAndRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class RateUsDialogFragmentTest {

    /**
     * Every screen a test opens, in order, so finish can destroy all of them.
     */
    private final List<ActivityController<AboutActivityPortrait>> controllers = new ArrayList<>();

    /** A result screen; every screen of this class shares its preferences. */
    private AboutActivity resultScreen() throws Exception {
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        ActivityController<AboutActivityPortrait> controller = Robolectric.buildActivity(AboutActivityPortrait.class,
                AboutActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup();
        controllers.add(controller);
        return controller.get();
    }

    @After
    public void finish() {
        for (ActivityController<AboutActivityPortrait> controller : controllers) {
            // Each controller goes through pause, stop and destroy, including a screen that a
            // dialog answer already finished.
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(AboutActivity activity) {
        idle();
        RateUsDialogFragment fragment = (RateUsDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RateUsDialogFragment.TAG);
        // Null when the fragment was never shown. The cast assumes the fragment's dialog is an
        // AppCompat AlertDialog.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** How many results go by before the prompt shows, from now. */
    private static int resultsUntilShown(AboutActivity activity, int max) {
        // Calls showIfNeeded once per result, up to max times, and returns the call number at
        // which the prompt first shows, or -1 if it never does. Example: with four results already
        // counted, the first call shows the prompt and this returns 1.
        for (int i = 1; i <= max; i++) {
            if (RateUsDialogFragment.showIfNeeded(activity, false)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void asksOnTheFifthResultThenEverySixth() throws Exception {
        AboutActivity activity = resultScreen();
        for (int i = 0; i < 4; i++) {
            assertFalse(RateUsDialogFragment.showIfNeeded(activity, false));
        }
        // A due prompt that the screen holds back is neither shown nor counted.
        assertFalse(RateUsDialogFragment.showIfNeeded(activity, true));
        // The held-back call left the count unchanged, so this fifth counted result shows the
        // prompt.
        assertTrue(RateUsDialogFragment.showIfNeeded(activity, false));

        AlertDialog dialog = dialog(activity);
        assertEquals("Do you like Creepy Artist? Rate us!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining closes the screen without opening the store.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("any answer closes the screen", activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new screen shares the count, so after a decline the prompt returns on the sixth
        // result.
        assertEquals(6, resultsUntilShown(resultScreen(), 20));
    }

    @Test
    public void ratingOpensTheStoreAndAsksNoMoreOnThisVersion() throws Exception {
        AboutActivity activity = resultScreen();
        assertEquals(5, resultsUntilShown(activity, 20));
        dialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Rating opens a store page for the app's package, with the dialog's campaign in the
        // encoded referrer.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=com.norvenia.creepyartist"));
        assertTrue(store.getDataString().contains("utm_campaign%3Drate_us_dialog"));
        assertTrue(activity.isFinishing());

        AboutActivity next = resultScreen();
        SharedPreferences prefs = next.getPreferences(Context.MODE_PRIVATE);
        // The rating is recorded under the fragment's TAG as the version code. While it matches,
        // no prompt shows even across 30 results.
        assertEquals("the version code", 11, prefs.getInt(RateUsDialogFragment.TAG, 0));
        assertEquals(-1, resultsUntilShown(next, 30));

        // Rated on an older version: a week's pause, then every sixth result again.
        prefs.edit().putInt(RateUsDialogFragment.TAG, 0).commit();
        // With the record set to 0, the rating counts as made on an older version, yet no prompt
        // comes in 30 results while the last rate time is recent.
        assertEquals(-1, resultsUntilShown(next, 30));
        // Moving the last rate time back past seven days, by a further minute, ends the pause; the
        // count then starts over and the prompt comes on the sixth result.
        prefs.edit().putLong("last_rate_time", System.currentTimeMillis() - RateUsDialogFragment.SEVEN_DAYS_MILLIS - 60000).commit();
        assertEquals(6, resultsUntilShown(next, 30));
    }

    @Test
    public void withoutAStoreTheErrorIsShownAndNothingIsRecorded() throws Exception {
        AboutActivity activity = resultScreen();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // happens when no store is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RateUsDialogFragment.openMarketAndRecord(activity);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // A failed launch shows an error toast and writes no rating record.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains(RateUsDialogFragment.TAG));
    }
}
