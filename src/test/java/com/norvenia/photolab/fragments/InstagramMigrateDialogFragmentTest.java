/*
 * Checks that a user signed in through Instagram gets the migrate dialog on the profile tab of
 * MainActivity, and that a Facebook sign-in does not. Its "log in" button must start the login
 * screen with the migrate extras, and its "not now" button must keep the dialog away for more than
 * an hour. Each test first stores a token with signIn and then calls openProfile, which launches
 * the main screen and switches it to the profile tab. The dialog's static lastDialogTime is shared
 * between tests, so setUp sets it back to zero. The main looper must be idled after each click
 * before anything is checked.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Users signed in through Instagram are asked, from the profile tab, to sign in another way.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramMigrateDialogFragmentTest {

    /**
     * Kept so tearDown can pause, stop and destroy whatever a test launched; it stays null in a
     * test that never opens a screen.
     */
    ActivityController<? extends Activity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Calls the share test's resetWorkManager helper before each test, so these tests start
        // the same way that one does.
        com.norvenia.photolab.activities.ShareActivityTest.resetWorkManager();
        // lastDialogTime is static, so a "not now" in an earlier test would otherwise hide the
        // dialog in the next one; zero reads as never shown.
        InstagramMigrateDialogFragment.lastDialogTime = 0;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // EventBus.getDefault() returns one shared bus, so sticky events posted during a test
        // would still be there for the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    static void idle() {
        // Under Robolectric's paused looper, posted work such as fragment commits and click
        // handlers runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in at the replacement server as the login screen does. */
    void signIn(SocialProvider provider) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        // The auth call is run synchronously with execute(), and its body is handed straight to
        // UserToken; the account name is built from the provider's string form plus "-account".
        CompositionAPI.AuthResult auth = ApiHelper.auth(context, provider, provider + "-account", false).execute().body();
        // Stores the token under the given provider, so the next launch of the main screen reads
        // as signed in with it.
        UserToken.setToken(context, provider, auth, null);
    }

    InstagramMigrateDialogFragment openProfile() throws Exception {
        controller = Start.launch();
        activity = (MainActivity) controller.get();
        // Delivers a tab intent as a fresh launch would, switching to the profile tab where the
        // dialog is raised; idle() lets the dialog fragment commit so findDialog can see it.
        activity.onNewIntent(MainActivity.createTabIntent(activity, MainTabsFragment.TAB_PROFILE));
        idle();
        // Returns null when no dialog was added, which otherSignInsAreNotAsked relies on.
        return InstagramMigrateDialogFragment.findDialog(activity);
    }

    @Test
    public void anInstagramUserIsAskedOnTheProfileTabAndLoginOpensForMigration() throws Exception {
        signIn(SocialProvider.Instagram);
        InstagramMigrateDialogFragment dialog = openProfile();
        assertNotNull(dialog);
        assertEquals(InstagramMigrateDialogFragment.Type.LOGGED_IN_IG, dialog.type);
        Dialog shown = dialog.getDialog();
        assertEquals(activity.getString(R.string.migrate_ig_to_fb_dialog1_title),
                ((TextView) shown.findViewById(android.R.id.title)).getText().toString());

        ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click handler run before the started activity is read.
        idle();
        // getNextStartedActivity removes the intent it returns, so it can be read only once.
        Intent login = shadowOf(activity).getNextStartedActivity();
        // isAssignableFrom accepts CompositionLoginActivity itself or any subclass of it named in
        // the intent.
        assertTrue(CompositionLoginActivity.class.isAssignableFrom(Class.forName(login.getComponent().getClassName())));
        assertTrue(login.getBooleanExtra("migrate_ig", false));
        assertEquals(CompositionLoginActivity.From.Migrate, login.getParcelableExtra(CompositionLoginActivity.From.EXTRA));
    }

    @Test
    public void notNowKeepsItAwayForAnHour() throws Exception {
        signIn(SocialProvider.Instagram);
        InstagramMigrateDialogFragment dialog = openProfile();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After "not now" the dialog must be gone, and the time of that choice must be recorded in
        // lastDialogTime.
        assertNull(InstagramMigrateDialogFragment.findDialog(activity));
        assertTrue(InstagramMigrateDialogFragment.lastDialogTime > 0);

        // Within the hour, showIfNeeded must add no dialog.
        InstagramMigrateDialogFragment.showIfNeeded(activity);
        idle();
        assertNull(InstagramMigrateDialogFragment.findDialog(activity));

        // Moves the recorded time back by one hour plus one millisecond (3,600,001 ms) instead of
        // advancing the clock, so the dialog is due again on the next check.
        InstagramMigrateDialogFragment.lastDialogTime -= 3600001L;
        InstagramMigrateDialogFragment.showIfNeeded(activity);
        idle();
        assertNotNull(InstagramMigrateDialogFragment.findDialog(activity));
    }

    @Test
    public void otherSignInsAreNotAsked() throws Exception {
        signIn(SocialProvider.Facebook);
        // A Facebook sign-in must not get the dialog, so openProfile returns null.
        assertNull(openProfile());
    }
}
