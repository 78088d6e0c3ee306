/*
 * Exercises the actions on a server post opened lazily in the chooser: the like counter and the
 * preview badges, bookmark, abuse report, share, and the owner's delete. Each action is checked
 * against the doc record kept by the test server's composition backend. Helpers create and like
 * posts through raw HTTP calls made with the author's token, sign the app in as a different user,
 * and then fetch the doc and open the chooser from createLazyIntent. The test instance subscribes
 * to MixLikeEvent on the default EventBus to see what the feeds would receive, so it is
 * unregistered after each test.
 */
package com.norvenia.photolab.activities;

import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.postDoc;
import static com.norvenia.photolab.fragments.ProfileFragmentTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.models.CompositionModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Actions on a post opened in the chooser, as a feed tap opens it: like with the counts fetched
 * again, bookmark, report.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionPostActionsTest {
    // screens a test opens leave the bus and the looper when it ends
    @org.junit.After
    public void closeScreens() {
        Start.closeScreens();
    }

    /**
     * Filled on the thread EventBus delivers on. The tests poll it with waitFor instead of reading
     * it right after a click, because the like has to reach the server first.
     */
    private final List<MixLikeEvent> likes = new ArrayList<>();

    @Subscribe
    public void on(MixLikeEvent event) {
        likes.add(event);
    }

    @After
    public void finish() {
        // Guarded because only some tests register this instance.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A post by another user, liked by its author: the like counter shows. */
    private static long likedPost(String author) throws Exception {
        // Both the author's sign-in and the like are raw server calls, so the app itself is never
        // signed in as the author.
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        String token = com.norvenia.photolab.fragments.CompositionFragmentTest.signIn(author);
        long docId = postDoc(token, "like this");
        // A POST with an empty body to docs/{id}/like, made with the author's own token, leaves
        // the server counting one like before the app opens the post. Tests rely on this for
        // "Likes 1" and for a likes size of 1.
        com.norvenia.photolab.fragments.CompositionFragmentTest.call(new okhttp3.Request.Builder()
                .url(Start.server.url(com.norvenia.stubserver.CompositionBackend.PREFIX + "docs/" + docId + "/like"))
                .post(okhttp3.RequestBody.create(null, new byte[0])), token);
        return docId;
    }

    private static NewPhotoChooserActivity open(Context context, long docId) throws Exception {
        Start.pointAtServer(context);
        // The doc is fetched synchronously through the app's own REST client, so the chooser
        // starts from the server's current counts and flags.
        CompositionAPI.Doc doc = RestClient.getClient(context).fetchDoc(docId).execute().body();
        CompositionModel model = new CompositionModel(context, doc, "best");
        // createLazyIntent picks the activity class itself and may pick a subclass, so the class
        // is read back from the intent's component instead of being named here.
        Intent intent = NewPhotoChooserActivity.createLazyIntent(context, model, null, false);
        @SuppressWarnings("unchecked")
        Class<? extends NewPhotoChooserActivity> cls = (Class<? extends NewPhotoChooserActivity>)
                Class.forName(intent.getComponent().getClassName());
        NewPhotoChooserActivity activity = Start.track(Robolectric.buildActivity(cls, intent).setup()).get();
        // Six seconds of main-looper time let the screen finish its delayed work before its menu
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return activity;
    }

    @Test
    public void theLikeButtonLikesOnTheServerAndTellsTheFeeds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long docId = likedPost("liked-author");
        // The returned AuthResult supplies the uid that must later appear in the doc's likes,
        // which proves the like was sent as this user and not as the author.
        CompositionAPI.AuthResult me = signedIn(context, "liker");
        EventBus.getDefault().register(this);

        NewPhotoChooserActivity activity = open(context, docId);
        MenuItem like = activity.getMenu().findItem(R.id.like);
        // the counter shows its word beside the author's like
        assertEquals("Likes 1", ((TextView) like.getActionView()).getText().toString());
        // The counter is a custom action view, so the click is delivered to that view instead of
        // being selected as a menu item.
        like.getActionView().performClick();
        waitFor("the like event", () -> !likes.isEmpty());

        assertTrue(Start.server.composition.getDoc(docId).likes.contains(me.user.uid));
        assertEquals(docId, likes.get(0).docId);
        // Traced: the author's like brought the count to 1, this user's like brings it to 2, and
        // the event carries that total with liked set to true.
        assertEquals(2, likes.get(0).likes);
        assertTrue(likes.get(0).liked);
        // The screen's own model is updated as well as the server, so its template reports the
        // like.
        assertTrue(((CompositionModel) activity.mTemplate).meLiked);
        assertEquals("Likes 2", ((TextView) like.getActionView()).getText().toString());
    }

    @Test
    public void aPostNobodyLikedCanBeLiked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        // No like call is made here, so the post starts with zero likes and one click must show
        // "Likes 1".
        long docId = postDoc(com.norvenia.photolab.fragments.CompositionFragmentTest.signIn("unliked-author"), "first");
        CompositionAPI.AuthResult me = signedIn(context, "first-liker");
        EventBus.getDefault().register(this);

        MenuItem like = open(context, docId).getMenu().findItem(R.id.like);
        like.getActionView().performClick();
        waitFor("the like event", () -> !likes.isEmpty());
        assertTrue(Start.server.composition.getDoc(docId).likes.contains(me.user.uid));
        assertEquals("Likes 1", ((TextView) like.getActionView()).getText().toString());
    }

    @Test
    public void withoutATokenTheLikeButtonAsksForALogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the author signs in, and only through a raw server call. The app is left without a
        // token for the click that follows.
        long docId = likedPost("login-author");

        NewPhotoChooserActivity activity = open(context, docId);
        activity.getMenu().findItem(R.id.like).getActionView().performClick();

        org.robolectric.shadows.ShadowActivity.IntentForResult login;
        // Other screens may be started for result ahead of the login screen, so entries are
        // drained until one targets CompositionLoginActivityPortrait or the queue runs empty.
        do {
            login = shadowOf(activity).getNextStartedActivityForResult();
        } while (login != null && (login.intent.getComponent() == null
                || !login.intent.getComponent().getClassName().endsWith("CompositionLoginActivityPortrait")));
        // This is the request code the chooser starts the login screen with.
        assertEquals(51735, login.requestCode);
        assertTrue(login.intent.getComponent().getClassName().endsWith("CompositionLoginActivityPortrait"));
        // The count is still the author's single like, because no like was sent without a token.
        assertEquals(1, Start.server.composition.getDoc(docId).likes.size());
    }

    @Test
    public void theMenuBookmarksReportsAndSharesAnotherUsersPost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long docId = likedPost("menu-author");
        CompositionAPI.AuthResult me = signedIn(context, "menu-reader");
        NewPhotoChooserActivity activity = open(context, docId);

        // Bookmark and report each reach the server asynchronously, so each one is awaited through
        // waitFor before the next action runs.
        activity.getMenu().performIdentifierAction(R.id.star, 0);
        waitFor("the bookmark", () -> ((CompositionModel) activity.mTemplate).meBookmarked);
        assertTrue(Start.server.composition.getDoc(docId).bookmarks.contains(me.user.uid));

        activity.getMenu().performIdentifierAction(R.id.abuse, 0);
        // Any recorded abuse reason passes this check; which reason was chosen is not examined.
        waitFor("the report", () -> !Start.server.composition.getDoc(docId).abuseReasons.isEmpty());

        activity.getMenu().performIdentifierAction(R.id.more_share, 0);
        // Share goes through a chooser intent, so the actual send intent is the one nested under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the doc's url on the server, under the composition backend prefix.
        assertEquals(Start.server.url(com.norvenia.stubserver.CompositionBackend.PREFIX + "docs/" + docId),
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOwnerDeletesThePostAndTheScreenCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CompositionAPI.AuthResult me = signedIn(context, "deleting-owner");
        // The post is created with the signed-in user's own token, so the screen treats that user
        // as its owner and offers delete.
        long docId = postDoc(me.token, "regrettable");
        NewPhotoChooserActivity activity = open(context, docId);

        activity.getMenu().performIdentifierAction(R.id.delete, 0);
        // Idling commits the dialog fragment's transaction, so the fragment can then be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        com.norvenia.photolab.fragments.DeleteDialogFragment dialog = (com.norvenia.photolab.fragments.DeleteDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(com.norvenia.photolab.fragments.DeleteDialogFragment.TAG);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // The screen closes only after the delete has gone through, so the test waits for
        // finishing before checking the server's deleted flag.
        waitFor("the close", activity::isFinishing);
        assertTrue(Start.server.composition.getDoc(docId).deleted);
    }

    @Test
    public void theBadgeButtonsOnThePreviewOpenCommentsAndLikeOnTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long docId = likedPost("badges-author");
        CompositionAPI.AuthResult me = signedIn(context, "badges-reader");
        EventBus.getDefault().register(this);
        NewPhotoChooserActivity activity = open(context, docId);

        // The comments badge starts its screen right away, while the like badge waits for the
        // server round trip and its event like the menu counter does.
        activity.findViewById(R.id.btn_comment).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertTrue(comments.getComponent().getClassName().contains("CompositionCommentsActivity"));

        activity.findViewById(R.id.btn_like).performClick();
        waitFor("the like event", () -> !likes.isEmpty());
        assertTrue(Start.server.composition.getDoc(docId).likes.contains(me.user.uid));
    }
}
