/*
 * Drives LeaveDialogFragment through an AboutActivityPortrait whose back listener counts each call
 * in asked and shows the dialog. The first test leaves from the toolbar button: it checks the
 * title and message for the text variant, and checks that the positive button finishes the screen
 * without calling the listener again. The second test uses the system back and the other message
 * variant: the neutral button closes the dialog and keeps the screen, and a second back press asks
 * again before leaving. dialog() idles the looper before it looks up the fragment, because show()
 * commits asynchronously.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The leave dialog, shown by a screen's back listener while it holds unsaved text, as the post
 * editor and the constructor do.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveDialogFragmentTest {

    private ActivityController<AboutActivityPortrait> controller;
    /**
     * Counts the listener's calls; the tests compare it with the number of back presses to show
     * that leaving does not go through the listener again.
     */
    private int asked;

    /** A screen whose back listener keeps it open behind the leave dialog. */
    private AboutActivity screenWithUnsavedText(boolean isText) throws Exception {
        // The About screen is built only after the app has been pointed at the test server.
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        // setup() carries the activity through create, start and resume, so its views and toolbar
        // are ready to click.
        controller = Robolectric.buildActivity(AboutActivityPortrait.class,
                AboutActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup();
        AboutActivity activity = controller.get();
        activity.setOnBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean fromBack) {
                asked++;
                // isText picks the message: true gives "Your changes will be lost." and false
                // gives the combo message, as the two tests check; fromBack is passed through
                // unchanged.
                LeaveDialogFragment.show(activity, isText, fromBack);
                // Returning true marks the back press as handled, so only the dialog decides
                // whether the screen closes.
                return true;
            }
        });
        return activity;
    }

    @After
    public void finish() {
        // The positive button finishes the activity, so destroy is skipped once the activity is
        // already destroyed.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(AboutActivity activity) {
        // Idles first so a pending show() commit or dismissal has taken effect before the lookup.
        idle();
        LeaveDialogFragment fragment = (LeaveDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("leave_dialog");
        // Returns null once the fragment is gone, which the stay test uses after the neutral
        // button.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void leavingFromTheToolbarGoesBackPastTheListener() throws Exception {
        AboutActivity activity = screenWithUnsavedText(true);
        // The toolbar's navigation button goes through the same back listener as the system back
        // key.
        activity.navigationButton.performClick();
        AlertDialog dialog = dialog(activity);
        assertTrue(dialog.isShowing());
        // AppCompat alert dialogs put the title in androidx.appcompat.R.id.alertTitle, not in
        // android.R.id.title.
        assertEquals("Leave without saving?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Your changes will be lost.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // asked stays at 1: the positive button finishes the screen without calling the listener
        // again.
        assertEquals("the listener is passed over when leaving", 1, asked);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stayKeepsTheScreenAndTheSystemBackFinishesIt() throws Exception {
        AboutActivity activity = screenWithUnsavedText(false);
        activity.onBackPressed();
        AlertDialog dialog = dialog(activity);
        assertEquals("Leave the combo? Your steps will be lost.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button is "stay": the screen stays open and the dialog fragment is removed.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertNull(dialog(activity));

        // A second system back calls the listener again and shows a fresh dialog.
        activity.onBackPressed();
        dialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Two presses, two listener calls; the positive button adds none.
        assertEquals(2, asked);
        assertTrue(activity.isFinishing());
    }
}
