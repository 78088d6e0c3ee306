/*
 * Robolectric tests for the BEST tab of the main feed running against the stub server's
 * composition backend. Posts and users come from CompositionFragmentTest's signIn and postDoc
 * helpers. startBestPage launches the main activity, reaches the feed through MainTabsFragment and
 * CompositionFragment, and waits until the expected doc is listed. position, docCount and layout
 * inspect or force the recycler view's contents, and the tests drive paging, pull to refresh,
 * reopening, tapping a post and like sync through them. reset() restores the feed type before each
 * test, and finish() closes the screens afterwards.
 */
package com.norvenia.photolab.fragments;

import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.postDoc;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stubserver.CompositionBackend;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * One feed page (the main feed's BEST tab) over the replacement server: paging, pull to refresh,
 * opening a post, like-state sync.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {
    /**
     * Kept so the return-to-feed test can pause, stop and restart the same activity.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void reset() throws Exception {
        CompositionFragmentTest.resetFeedType();
    }

    @After
    public void finish() {
        Start.closeScreens();
    }

    /**
     * Waits until the tab's current page is a FeedFragment and expectedDoc is among its items, so
     * the caller gets a page that has already loaded.
     */
    private FeedFragment startBestPage(long expectedDoc) throws Exception {
        // the manifest's WorkManager initializer runs at each launch; the JVM keeps the last one
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        controller = Start.track(Start.launch());
        MainActivity activity = (MainActivity) controller.get();
        MainTabsFragment tabs = (MainTabsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG);
        CompositionFragment feed = (CompositionFragment) tabs.getChildFragmentManager().findFragmentById(R.id.main_tabs_page);
        waitFor("the best page", () -> feed.getCurrentFragment() instanceof FeedFragment
                && position((FeedFragment) feed.getCurrentFragment(), expectedDoc) >= 0);
        return (FeedFragment) feed.getCurrentFragment();
    }

    /**
     * Returns the doc's index within contentAdapter, not within the outer groupAdapter; -1 when
     * the page or adapter does not exist yet or the doc is absent. Only DocModel items can match.
     */
    static int position(FeedFragment page, long docId) {
        if (page == null || page.contentAdapter == null) return -1;
        for (int i = 0; i < page.contentAdapter.getItemCount(); i++) {
            Object item = page.contentAdapter.getItem(i);
            if (item instanceof DocModel && ((DocModel) item).doc.id == docId) return i;
        }
        return -1;
    }

    /**
     * Counts DocModel items only, so any other item kinds in the adapter are left out.
     */
    static int docCount(FeedFragment page) {
        int count = 0;
        for (int i = 0; i < page.contentAdapter.getItemCount(); i++) {
            if (page.contentAdapter.getItem(i) instanceof DocModel) count++;
        }
        return count;
    }

    /**
     * Measures with EXACTLY specs and lays out at the origin, so the recycler view binds every
     * cell that fits; a height of 100000 puts the last loaded cell in view.
     */
    static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPage() throws Exception {
        String token = signIn("pager");
        long newest = 0;
        // PAGE_SIZE + 5 posts guarantees more than one page; the last id returned is the one
        // waited for.
        for (int i = 0; i < CompositionBackend.PAGE_SIZE + 5; i++) {
            newest = postDoc(token, "page post " + i);
        }
        FeedFragment page = startBestPage(newest);
        int total = 0;
        // Counts every non-deleted doc on the server, not just this test's, since the second page
        // can only bring in what exists.
        for (CompositionBackend.Doc doc : Start.server.composition.getDocs()) {
            if (!doc.deleted) total++;
        }
        assertEquals(CompositionBackend.PAGE_SIZE, docCount(page));

        // a window tall enough for the whole first page: the last cell is in view
        layout(page.recyclerView, 1080, 100000);
        // With a page size of 20, 25 docs make the count reach 25, while 60 docs stop at 40 after
        // two pages.
        final int expected = Math.min(total, 2 * CompositionBackend.PAGE_SIZE);
        waitFor("the second page", () -> docCount(page) == expected);
        assertFalse(page.refreshLayout.isRefreshing());
    }

    @Test
    public void aFeedOpenedOrReturnedToOnTheSameConnectionIsNotReloaded() throws Exception {
        // the system keeps the last connectivity broadcast sticky
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        FeedFragment page = startBestPage(postDoc(signIn("stayer"), "stay"));
        waitFor("the feed to settle", () -> !page.isLoading());
        // The request count taken after the first load must stay the same across the stop and
        // restart below.
        int requests = Start.server.composition.feedRequests.get();

        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the feed to settle", () -> !page.isLoading());
        assertEquals(requests, Start.server.composition.feedRequests.get());
    }

    @Test
    public void pullToRefreshShowsANewPost() throws Exception {
        String token = signIn("refresher");
        long old = postDoc(token, "before");
        FeedFragment page = startBestPage(old);
        long fresh = postDoc(token, "after");
        // the BEST order puts liked posts first: like it so it lands on the first page
        CompositionFragmentTest.call(new okhttp3.Request.Builder()
                .url(Start.server.url(CompositionBackend.PREFIX + "docs/" + fresh + "/like"))
                .post(okhttp3.RequestBody.create(null, new byte[0])), token);
        // The new post was created after the first load, so it is not on the page yet.
        assertEquals(-1, position(page, fresh));

        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh as a pull
        // gesture would; the spinner being on right afterwards shows the page turns it on itself.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.refreshLayout)).onRefresh();
        assertTrue(page.refreshLayout.isRefreshing());
        waitFor("the new post", () -> position(page, fresh) >= 0);
        waitFor("the spinner to stop", () -> !page.refreshLayout.isRefreshing());
    }

    @Test
    public void tappingAPostOpensItInTheChooser() throws Exception {
        long doc = postDoc(signIn("tapped"), "tap me");
        FeedFragment page = startBestPage(doc);
        // a window tall enough for the whole feed: every page loads, then the cells stay put
        for (int i = 0; i < 10 && !((com.norvenia.photolab.loaders.FeedLoader) (Object) androidx.loader.app.LoaderManager
                .getInstance(page).getLoader(0)).allLoaded; i++) {
            layout(page.recyclerView, 1080, 100000);
            waitFor("the next page", () -> !page.isLoading());
        }
        // Advancing the clock by 6 s runs delayed main-thread work before the final settle and
        // relayout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor("the feed to settle", () -> !page.isLoading());
        layout(page.recyclerView, 1080, 100000);

        // groupAdapter wraps contentAdapter among other adapters, so the outer position is found
        // by mapping each bound holder back to the doc's local position; if none matches, the
        // lookup below gets -1 and fails.
        int adapterPosition = -1;
        for (int i = 0; i < page.groupAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && page.groupAdapter.getPositionInfo(i).adapter == page.contentAdapter
                    && page.groupAdapter.getPositionInfo(i).localPosition == position(page, doc)) {
                adapterPosition = i;
            }
        }
        page.recyclerView.findViewHolderForAdapterPosition(adapterPosition).itemView.performClick();

        // The tap starts the portrait chooser with the post as a CompositionModel extra carrying
        // the doc id.
        Intent intent = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals("com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait", intent.getComponent().getClassName());
        TemplateModel model = intent.getParcelableExtra(TemplateModel.EXTRA);
        assertTrue(model instanceof CompositionModel);
        assertEquals(doc, model.id);
    }

    @Test
    public void aLikeFromTheChooserShowsInTheOpenFeed() throws Exception {
        long doc = postDoc(signIn("liked-elsewhere"), "like me");
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A second user is signed in before launch, so the REST like call is made as that user.
        ProfileFragmentTest.signedIn(context, "feed-liker");
        FeedFragment page = startBestPage(doc);

        // the chooser liked it on the server and tells the feeds
        com.norvenia.photolab.client.RestClient.getClient(context).like(doc).execute();
        // The sticky event is applied during the idle: the cell shows the like, and the page
        // removes the sticky event.
        EventBus.getDefault().postSticky(new MixLikeEvent(doc, 1, true));
        shadowOf(Looper.getMainLooper()).idle();

        DocModel model = (DocModel) page.contentAdapter.getItem(position(page, doc));
        assertTrue(model.doc.meLiked);
        assertEquals(1, model.doc.likes);
        assertEquals("the sticky event is consumed", null, EventBus.getDefault().getStickyEvent(MixLikeEvent.class));
        // the other open pages reload and agree with the server
        waitFor("the reloads", () -> !page.isLoading());
        DocModel after = (DocModel) page.contentAdapter.getItem(position(page, doc));
        assertTrue(after.doc.meLiked);
    }
}
