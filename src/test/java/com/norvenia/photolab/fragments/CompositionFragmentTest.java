/*
 * Robolectric tests launch the app into its main tabs and check the composition feed against the
 * stub server. Static helpers sign a user in through the server's facebook auth endpoint, post
 * docs with hashtags and make raw HTTP calls; the editor test reuses them. Because the static
 * serverFeedType and the server's default feed type both outlive a test, both are reset before
 * each test and the default is reset again after it. The tests check the feed opening on the
 * server's default tab with its posts and tag chips, the chip and button that launch other
 * screens, and the fall back to BEST for an unknown type.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.adapters.TagChipAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.stubserver.CompositionBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The main feed page of the main tabs, from the launcher, over the posts stored on the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionFragmentTest {
    /**
     * Tracked through Start, so closeScreens in finish ends the launched activity.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void reset() throws Exception {
        resetFeedType();
    }

    /** The replacement server and the feed type as a fresh install finds them. */
    static void resetFeedType() throws Exception {
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        // A static field keeps whatever an earlier test left in it, so it is put back to SERVER
        // here.
        CompositionFragment.serverFeedType = FeedFragment.FeedType.SERVER;
        Start.server.composition.setDefaultFeedType("best");
    }

    @After
    public void finish() {
        Start.closeScreens();
        Start.server.composition.setDefaultFeedType("best");
    }

    /** Signs a user in on the server, as a social provider's token would, and returns the app token. */
    public static String signIn(String providerToken) throws Exception {
        // The provider token goes in as a form field with migrate_ig=0, and the "token" field of
        // the JSON reply is the app token.
        String body = call(new Request.Builder().url(Start.server.url(CompositionBackend.PREFIX + "auth/facebook"))
                .post(new FormBody.Builder().add("token", providerToken).add("migrate_ig", "0").build()), null);
        return com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("token").getAsString();
    }

    public static long postDoc(String token, String description) throws Exception {
        // Posts a doc for template 3 whose result points at a file on the stub server, with aspect
        // 1.0, the given description and an empty "fixed"; the "id" field of the JSON reply is
        // returned.
        String body = call(new Request.Builder().url(Start.server.url(CompositionBackend.PREFIX + "docs"))
                .post(new FormBody.Builder().add("template_ids", "3").add("result_url", Start.server.url("/files/none.jpg"))
                        .add("result_aspect", "1.0").add("description", description).add("fixed", "").build()), token);
        return com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("id").getAsLong();
    }

    public static String call(Request.Builder request, String token) throws Exception {
        // The Bearer header is added only when there is a token, so signIn, which passes null,
        // calls without one.
        if (token != null) request.header("Authorization", "Bearer " + token);
        // The body is read inside try-with-resources, which closes the response afterwards; each
        // call builds its own OkHttpClient.
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    private CompositionFragment start() throws Exception {
        // the manifest's WorkManager initializer runs at each launch; the JVM keeps the last one
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        controller = Start.track(Start.launch());
        MainActivity activity = (MainActivity) controller.get();
        MainTabsFragment tabs = (MainTabsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG);
        // The feed page sits in the main tabs' child fragment manager, under the container
        // R.id.main_tabs_page.
        return (CompositionFragment) tabs.getChildFragmentManager().findFragmentById(R.id.main_tabs_page);
    }

    private static boolean shows(FeedFragment page, long docId) {
        // Returns false while the page or its adapter is not ready yet, so a waitFor that uses it
        // keeps polling.
        if (page == null || page.contentAdapter == null) return false;
        for (int i = 0; i < page.contentAdapter.getItemCount(); i++) {
            Object item = page.contentAdapter.getItem(i);
            if (item instanceof DocModel && ((DocModel) item).doc.id == docId) return true;
        }
        return false;
    }

    @Test
    public void theFeedOpensOnTheServersDefaultTabWithTheStoredPostsAndTags() throws Exception {
        String token = signIn("feed-author");
        long first = postDoc(token, "morning #sea");
        long second = postDoc(token, "evening #sea #sky");
        // Set after posting and before launching, so the fragment finds "trending" when it starts.
        Start.server.composition.setDefaultFeedType("trending");

        CompositionFragment fragment = start();
        // Waits for the later post, the second one; the earlier one is then checked directly.
        Start.waitFor("the trending page", () -> fragment.getCurrentFragment() instanceof FeedFragment
                && shows((FeedFragment) fragment.getCurrentFragment(), second));

        FeedFragment page = (FeedFragment) fragment.getCurrentFragment();
        assertEquals(FeedFragment.FeedType.TRENDING, page.feedType);
        assertTrue(shows(page, first));
        // The type the server sent is also written back to the static field.
        assertEquals(FeedFragment.FeedType.TRENDING, CompositionFragment.serverFeedType);
        // The pager has three pages, with best at 0 and recent at 2.
        assertEquals(3, fragment.feedAdapter.getCount());
        assertEquals(fragment.getString(R.string.mixes_tab_best), fragment.feedAdapter.getPageTitle(0));
        assertEquals(fragment.getString(R.string.mixes_tab_recent), fragment.feedAdapter.getPageTitle(2));
        assertTrue(fragment.feedVisible);

        Start.waitFor("the tag chips", () -> fragment.tagChipAdapter.getItemCount() > 0);
        java.util.List<String> terms = new java.util.ArrayList<>();
        for (int i = 0; i < fragment.tagChipAdapter.getItemCount(); i++) terms.add(fragment.tagChipAdapter.getItem(i).term);
        assertTrue(terms.toString(), terms.contains("sea") && terms.contains("sky"));
        // The chip list ends with the MORE_TAG item, after the server's terms.
        assertSame(TagChipAdapter.MORE_TAG, fragment.tagChipAdapter.getItem(fragment.tagChipAdapter.getItemCount() - 1));
    }

    @Test
    public void aTagChipOpensItsTagScreenAndTheButtonOpensTheConstructor() throws Exception {
        postDoc(signIn("chip-author"), "#chips");
        CompositionFragment fragment = start();
        // More than one item is awaited, since the list ends with MORE_TAG and at least one real
        // tag must come before it.
        Start.waitFor("the tag chips", () -> fragment.tagChipAdapter.getItemCount() > 1);
        Activity activity = fragment.requireActivity();
        // Measuring and laying the list out at 1080x200 makes the holder at position 0 exist
        // before it is clicked.
        fragment.tagsList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        fragment.tagsList.layout(0, 0, 1080, 200);
        // the clock of a fresh device is within the activity's double-tap guard
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));

        fragment.tagsList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // whatever the tag screen's factory answers is started
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // Another six seconds pass, so the button's click does not fall within the guard window
        // after the chip's click.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, fragment.createComboFab.getVisibility());
        fragment.createComboFab.performClick();
        Intent constructor = shadowOf(activity).getNextStartedActivity();
        // isAssignableFrom accepts ConstructorActivity or any subclass of it as the started
        // screen.
        assertTrue(ConstructorActivity.class.isAssignableFrom(Class.forName(constructor.getComponent().getClassName())));
    }

    @Test
    public void aTypeTheServerDoesNotKnowFallsBackToBest() throws Exception {
        Start.server.composition.setDefaultFeedType("nonsense");
        CompositionFragment fragment = start();
        Start.waitFor("the pager", () -> fragment.viewPager.getAdapter() != null);
        // The unknown type "nonsense" leaves the page on BEST, at pager item 0.
        assertEquals(FeedFragment.FeedType.BEST, fragment.mPage);
        assertEquals(0, fragment.viewPager.getCurrentItem());
    }
}
