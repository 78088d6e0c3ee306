/*
 * Drives the hashtag screen, a ViewPager whose page 0 is a FeedFragment of type HASHTAG_BEST and
 * whose page 1 is HASHTAG_RECENT, against posts created on the test server. Posts are made and
 * liked through raw calls. The screen is then opened on the tag, and each page's adapter items are
 * read back as doc ids and compared in order. A tag that no post uses checks that a load which
 * succeeds with nothing in it shows the empty view.
 */
package com.norvenia.photolab.activities;

import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.postDoc;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stubserver.CompositionBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The hashtag feed screen, its Best and Recent pages over the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionTagActivityTest {
    // screens a test opens leave the bus and the looper when it ends
    @org.junit.After
    public void closeScreens() {
        Start.closeScreens();
    }


    /**
     * The tag is passed through as given. Here "puffins" comes back as the title "#puffins", and
     * the other test passes one that already has a leading '#'.
     */
    private static CompositionTagActivity open(String tag) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        Intent intent = new Intent(context, CompositionTagActivity.class).putExtra(CompositionTagActivity.HASH_TAG_KEY, tag);
        CompositionTagActivity activity = Start.track(Robolectric.buildActivity(CompositionTagActivity.class, intent).setup()).get();
        // One idle lets the pager attach its first page before a test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static FeedFragment page(CompositionTagActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The fragment comes from Utils.getPagerFragment and can be null before its page exists,
        // which ids() allows for.
        Fragment fragment = Utils.getPagerFragment(activity.getSupportFragmentManager(), pager, position);
        return (FeedFragment) fragment;
    }

    private static List<Long> ids(FeedFragment page) {
        List<Long> ids = new ArrayList<>();
        // Returns an empty list while the page or its adapter is not ready yet, so waitFor keeps
        // polling instead of failing on a null.
        if (page == null || page.contentAdapter == null) return ids;
        for (int i = 0; i < page.contentAdapter.getItemCount(); i++) {
            Object item = page.contentAdapter.getItem(i);
            // Only items of type DocModel are counted, so any other adapter item leaves the id
            // list unchanged.
            if (item instanceof DocModel) ids.add(((DocModel) item).doc.id);
        }
        return ids;
    }

    @Test
    public void bestAndRecentShowTheTagsPostsInTheirOrder() throws Exception {
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        String token = signIn("tagger");
        // "#Puffins" is written in a different case from the tag that is opened, and "#gulls" must
        // not appear, so a matching page holds exactly 2 posts.
        long liked = postDoc(token, "old one #Puffins");
        long newer = postDoc(token, "new one #puffins");
        postDoc(token, "other #gulls");
        // Liking the older post puts it first on Best, while Recent puts the newest first. So Best
        // is [liked, newer] and Recent is [newer, liked].
        com.norvenia.photolab.fragments.CompositionFragmentTest.call(new okhttp3.Request.Builder()
                .url(Start.server.url(CompositionBackend.PREFIX + "docs/" + liked + "/like"))
                .post(okhttp3.RequestBody.create(null, new byte[0])), token);

        CompositionTagActivity activity = open("puffins");
        assertEquals("#puffins", activity.titleView.getText().toString());
        FeedFragment best = page(activity, 0);
        assertEquals(FeedFragment.FeedType.HASHTAG_BEST, best.feedType);
        waitFor("the best page", () -> ids(best).size() == 2);
        assertEquals(List.of(liked, newer), ids(best));

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switches pages without animation. The idle that follows creates page 1's fragment before
        // it is looked up.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        FeedFragment recent = page(activity, 1);
        assertEquals(FeedFragment.FeedType.HASHTAG_RECENT, recent.feedType);
        waitFor("the recent page", () -> ids(recent).size() == 2);
        assertEquals(List.of(newer, liked), ids(recent));
    }

    @Test
    public void aTagWithoutPostsShowsTheEmptyView() throws Exception {
        CompositionTagActivity activity = open("#nobodyusesthis");
        FeedFragment best = page(activity, 0);
        // lastLoadSucceeded stays null until a load has answered, so comparing it to TRUE waits
        // for an actual success instead of accepting "not failed yet".
        waitFor("the answer", () -> Boolean.TRUE.equals(best.lastLoadSucceeded));
        assertEquals(0, ids(best).size());
        assertEquals(View.VISIBLE, best.emptyView.getVisibility());
    }
}
