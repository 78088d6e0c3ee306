/*
 * Drives the profile tab of the main screen under Robolectric against the stub server that Start
 * points the app at. openProfileTab launches MainActivity, switches it to the profile tab with a
 * tab intent and takes the ProfileFragment from the tab fragment's child manager. Whatever sits in
 * the fragment's feed container then shows the sign-in state: the login form without a token,
 * ProfileTabsFragment with one. signedIn gets a token from the server's auth call and stores it
 * through UserToken before any screen opens, so the tab starts signed in. docCount and waitFor
 * poll the feed adapters until the server's posts arrive, and closeScreens runs after every test.
 */
package com.norvenia.photolab.fragments;

import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.postDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile tab: the login form without a token (Google sign-in through the server's auth
 * exchange), the user's own feeds with one, and the user screens the drawer header opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    // screens a test opens leave the bus and the looper when it ends
    @org.junit.After
    public void closeScreens() {
        Start.closeScreens();
    }

    /**
     * Set by openProfileTab and by the drawer test each time they launch; the field keeps only the
     * latest launch.
     */
    private ActivityController<? extends Activity> controller;

    /**
     * Finds the ProfileFragment by its tag, which is the tab fragment's tag followed by the
     * profile tab's view id. The looper idle lets the tab switch from onNewIntent commit its
     * fragments before they are looked up. The result is null if no fragment has that tag, and the
     * cast fails if the tag names another type.
     */
    private ProfileFragment openProfileTab() throws Exception {
        // the manifest's WorkManager initializer runs at each launch; the JVM keeps the last one
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        controller = Start.track(Start.launch());
        MainActivity activity = (MainActivity) controller.get();
        activity.onNewIntent(MainActivity.createTabIntent(activity, MainTabsFragment.TAB_PROFILE));
        shadowOf(Looper.getMainLooper()).idle();
        MainTabsFragment tabs = (MainTabsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG);
        return (ProfileFragment) tabs.getChildFragmentManager().findFragmentByTag(MainTabsFragment.TAG + R.id.tab_profile);
    }

    /** Signs in on the server with a provider token and keeps the answer as the app does. */
    public static CompositionAPI.AuthResult signedIn(Context context, String providerToken) throws Exception {
        Start.pointAtServer(context);
        // Retrofit's body() is null for an unsuccessful reply, so a failed sign-in shows up as a
        // null result rather than an exception.
        CompositionAPI.AuthResult result = RestClient.getClient(context).auth("google", providerToken, 0).execute().body();
        // Stores the answer under the Google provider, so a screen opened afterwards starts signed
        // in; withATokenTheTabShowsTheUsersOwnPosts relies on this.
        UserToken.setToken(context, SocialProvider.Google, result, null);
        return result;
    }

    /**
     * Counts only the DocModel entries in the page's adapter and skips any other item types in the
     * list. A null page, or an adapter not yet created, counts as zero, so waitFor can poll before
     * the feed is set up. Example: an adapter holding one other item and two DocModel posts gives
     * 2.
     */
    private static int docCount(FeedFragment page) {
        int count = 0;
        if (page == null || page.contentAdapter == null) return 0;
        for (int i = 0; i < page.contentAdapter.getItemCount(); i++) {
            if (page.contentAdapter.getItem(i) instanceof DocModel) count++;
        }
        return count;
    }

    @Test
    public void googleSignInFromTheProfileTabReachesATokenAndShowsTheProfile() throws Exception {
        ProfileFragment profile = openProfileTab();
        Fragment child = profile.getChildFragmentManager().findFragmentById(R.id.feed_container);
        assertTrue(child instanceof CompositionLoginFragment);
        CompositionLoginFragment login = (CompositionLoginFragment) child;

        // The Google button should start the sign-in activity for a result.
        // getNextStartedActivityForResult takes the oldest recorded request, so nothing else may
        // have been started for a result before it.
        login.requireView().findViewById(R.id.btnLoginWithGoogle).performClick();
        ShadowActivity shadow = shadowOf(profile.requireActivity());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());

        // the sign-in UI answers with an account
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-id-token-1")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann Lee"));
        // The result only starts the exchange with the server, so the test polls for the stored
        // token instead of asserting at once.
        Context context = profile.requireContext();
        waitFor("the token", () -> UserToken.hasToken(context));

        assertEquals(SocialProvider.Google, UserToken.getSocialProvider(context));
        // The stored user id must name a user that the stub server actually created during the
        // exchange.
        int uid = Profile.getUserId(context);
        assertNotNull(Start.server.composition.getUser(uid));
        // The profile tabs replace the login form in the same container once the token is there;
        // this swap also happens later, hence a second wait.
        waitFor("the profile tabs", () -> profile.getChildFragmentManager().findFragmentById(R.id.feed_container)
                instanceof ProfileTabsFragment);
    }

    @Test
    public void aCancelledSignInLeavesTheFormUsable() throws Exception {
        ProfileFragment profile = openProfileTab();
        CompositionLoginFragment login = (CompositionLoginFragment) profile.getChildFragmentManager()
                .findFragmentById(R.id.feed_container);
        login.requireView().findViewById(R.id.btnLoginWithGoogle).performClick();
        ShadowActivity shadow = shadowOf(profile.requireActivity());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();

        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        // Idling after the cancelled result lets any handler posted to the main looper run before
        // the form is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(UserToken.hasToken(profile.requireContext()));
        assertEquals(View.VISIBLE, login.googleContainer.getVisibility());
        assertEquals(View.VISIBLE, login.facebookContainer.getVisibility());
    }

    @Test
    public void withATokenTheTabShowsTheUsersOwnPosts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The token is stored before the screen opens, so the tab should build ProfileTabsFragment
        // directly and never show the login form.
        CompositionAPI.AuthResult me = signedIn(context, "profile-owner");
        postDoc(me.token, "mine 1");
        postDoc(me.token, "mine 2");

        ProfileFragment profile = openProfileTab();
        Fragment child = profile.getChildFragmentManager().findFragmentById(R.id.feed_container);
        assertTrue(child instanceof ProfileTabsFragment);
        ProfileTabsFragment tabs = (ProfileTabsFragment) child;
        // Page 0 of the profile pager must be the user's own feed, of type ME.
        FeedFragment mine = (FeedFragment) Utils.getPagerFragment(tabs.getChildFragmentManager(), tabs.viewPager, 0);
        assertEquals(FeedFragment.FeedType.ME, mine.feedType);
        // Two posts were made above, so the count settles at exactly 2 once the feed's load
        // finishes.
        waitFor("my posts", () -> docCount(mine) == 2);

        // the bar's action and its tabs' labels read against the bar
        int bar = ContextCompat.getColor(context, R.color.colorPrimary);
        // Collects the menu_tags action from the activity, plus every TextView directly inside
        // each tab of the strip, which is the tab layout's first child. A total of three means the
        // action plus two tab labels.
        List<TextView> labels = new ArrayList<>();
        labels.add(profile.getActivity().findViewById(R.id.menu_tags));
        ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getView().findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) strip.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView) labels.add((TextView) tab.getChildAt(j));
            }
        }
        assertEquals(3, labels.size());
        for (TextView label : labels) {
            // 4.5 is the WCAG minimum contrast ratio for normal text. The label's text is used as
            // the assertion message, so a failure names the label.
            assertTrue(label.getText().toString(), ColorUtils.calculateContrast(label.getCurrentTextColor(), bar) >= 4.5);
        }
    }

    @Test
    public void anEmptyOwnFeedOffersTheCreateButtonAndAnEmptyCollectionNoButton() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signedIn(context, "empty-owner");
        // Turns on show_constructor_new_ui_profile on the server. A zero configExpiredAt makes the
        // app's stored config count as expired, so the new setting is picked up.
        Start.server.config.setSettings(java.util.Collections.singletonMap("show_constructor_new_ui_profile", true));
        com.norvenia.photolab.sync.SyncConfigService.configExpiredAt = 0;
        try {
            ProfileTabsFragment tabs = (ProfileTabsFragment) openProfileTab().getChildFragmentManager()
                    .findFragmentById(R.id.feed_container);
            FeedFragment mine = (FeedFragment) Utils.getPagerFragment(tabs.getChildFragmentManager(), tabs.viewPager, 0);
            FeedFragment collection = (FeedFragment) Utils.getPagerFragment(tabs.getChildFragmentManager(), tabs.viewPager, 1);
            // Both pages are empty because this user posted nothing. The own feed's empty view
            // offers a button, while the collection page's empty view hides its button.
            waitFor("both empty views", () -> mine.emptyView.isShown() && collection.emptyView.isShown());
            assertEquals(View.GONE, collection.emptyView.findViewById(android.R.id.button1).getVisibility());

            View create = mine.emptyView.findViewById(android.R.id.button1);
            assertTrue(create.isShown());
            assertEquals(context.getString(R.string.combo_builder_title), ((android.widget.TextView) create).getText().toString());
            // a tap a moment after the last one (one right after another action is ignored)
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(6));
            create.performClick();
            Intent started = shadowOf(mine.requireActivity()).getNextStartedActivity();
            assertEquals(com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait.class.getName(), started.getComponent().getClassName());
        } finally {
            // Resets the server setting and the cached Settings even when an assertion fails, so
            // later tests see the default config.
            Start.server.config.setSettings(null);
            com.norvenia.photolab.models.config.Settings.sSettings = null;
        }
    }

    @Test
    public void theDrawerHeaderOpensTheOwnProfileAndAUserIntentTheirFeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CompositionAPI.AuthResult me = signedIn(context, "drawer-owner");
        // the manifest's WorkManager initializer runs at each launch; the JVM keeps the last one
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        controller = Start.track(Start.launch());
        MainActivity activity = (MainActivity) controller.get();
        // Calls the header's click listener directly instead of opening the drawer and clicking;
        // the navigation view is passed as the clicked view.
        activity.navigationViewHeader.profileClickListener.onClick(activity.navigationView);
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), own.getComponent().getClassName());
        // Builds the screen from the captured intent and runs it up to resumed with setup(),
        // because Robolectric records started activities but does not launch them.
        UserProfileActivity ownScreen = Start.track(Robolectric.buildActivity(UserProfileActivity.class, own).setup()).get();
        assertTrue(ownScreen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);

        // A second provider token signs in another user on the server only. That token is never
        // stored, so the app stays signed in as the first user, as the last assertion checks.
        CompositionAPI.AuthResult other = RestClient.getClient(context).auth("google", "drawer-other", 0).execute().body();
        postDoc(other.token, "theirs");
        // The intent for the other user should open UserFeedFragment with a USER feed, not the own
        // profile.
        UserProfileActivity theirs = Start.track(Robolectric.buildActivity(UserProfileActivity.class,
                UserProfileActivity.createIntent(context, other.user, false)).setup()).get();
        shadowOf(Looper.getMainLooper()).idle();
        UserFeedFragment userFeed = (UserFeedFragment) theirs.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        FeedFragment feed = (FeedFragment) userFeed.getChildFragmentManager().findFragmentById(R.id.feed_container);
        assertEquals(FeedFragment.FeedType.USER, feed.feedType);
        // The other user made one post, so the feed settles at 1.
        waitFor("their post", () -> docCount(feed) == 1);
        assertEquals(me.user.uid, Profile.getUserId(context));
    }
}
