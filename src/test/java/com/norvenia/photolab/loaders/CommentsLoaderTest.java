/*
 * Opens CompositionCommentFragment on a post that has two comments on the stub server and checks
 * what the page shows and announces. The test signs in, posts a doc and adds comments through the
 * server API. It then builds a CompositionModel from a copy of the doc whose comment count is
 * forced to 0. The test object subscribes to the default EventBus, so the count event the page
 * posts after loading lands in counts; tearDown unregisters it.
 */
package com.norvenia.photolab.loaders;

import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.call;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.postDoc;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.signIn;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.fragments.CompositionCommentFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stubserver.CompositionBackend;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A post's comments as the comments page loads them from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsLoaderTest {
    // screens a test opens leave the bus and the looper when it ends
    @org.junit.After
    public void closeScreens() {
        Start.closeScreens();
    }

    /**
     * Every CommentsCountChangedEvent received while registered, in arrival order.
     */
    private final List<CommentsCountChangedEvent> counts = new ArrayList<>();

    @Subscribe
    public void on(CommentsCountChangedEvent event) {
        counts.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static void comment(String token, long docId, String text) throws Exception {
        // Posts one comment as a form field to the doc's comments path on the stub server, sent
        // with the given token.
        call(new Request.Builder().url(Start.server.url(CompositionBackend.PREFIX + "docs/" + docId + "/comments"))
                .post(new FormBody.Builder().add("text", text).build()), token);
    }

    @Test
    public void storedCommentsShowOldestFirstAndAStaleCountIsCorrected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        // Registers before the fragment opens so the count event is not missed.
        EventBus.getDefault().register(this);
        String token = signIn("commenter");
        long docId = postDoc(token, "talk about it");
        comment(token, docId, "first");
        // Text with three line breaks in a row; the page is expected to show it with a single
        // break.
        comment(token, docId, "two\n\n\nlines");
        // the feed's copy of the post knows no comments yet
        CompositionAPI.Doc doc = RestClient.getClient(context).fetchDoc(docId).execute().body();
        // Zeroing the count makes the two loaded comments differ from what the model knows, which
        // should produce exactly one correction event.
        doc.amountComments = 0;
        CompositionModel model = new CompositionModel(context, doc, "best");

        AppCompatActivity host = Start.track(Robolectric.buildActivity(AppCompatActivity.class).setup()).get();
        CompositionCommentFragment fragment = new CompositionCommentFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, model);
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so its loading starts before the wait.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // Comments arrive asynchronously; the wait ends when both are in the list.
        waitFor("the comments", () -> fragment.comments.size() == 2);
        assertEquals("first", fragment.comments.get(0).text);
        assertEquals("two\nlines", fragment.comments.get(1).text);
        // Exactly one event, carrying this doc's id and the real count of 2.
        assertEquals(1, counts.size());
        assertEquals(docId, counts.get(0).id);
        assertEquals(2, counts.get(0).count);
    }
}
