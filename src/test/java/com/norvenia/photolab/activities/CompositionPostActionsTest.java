package com.norvenia.photolab.activities;

import static com.norvenia.photolab.fragments.CompositionFragmentTest.await;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.postDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.SocialProvider;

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
    private final List<MixLikeEvent> likes = new ArrayList<>();

    @Subscribe
    public void on(MixLikeEvent event) {
        likes.add(event);
    }

    @After
    public void finish() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static NewPhotoChooserActivity open(Context context, long docId) throws Exception {
        Start.pointAtServer(context);
        CompositionAPI.Doc doc = RestClient.getClient(context).fetchDoc(docId).execute().body();
        CompositionModel model = new CompositionModel(context, doc, "best");
        Intent intent = NewPhotoChooserActivity.createLazyIntent(context, model, null, false);
        @SuppressWarnings("unchecked")
        Class<? extends NewPhotoChooserActivity> cls = (Class<? extends NewPhotoChooserActivity>)
                Class.forName(intent.getComponent().getClassName());
        NewPhotoChooserActivity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return activity;
    }

    private static CompositionAPI.AuthResult signedIn(Context context, String providerToken) throws Exception {
        Start.pointAtServer(context);
        CompositionAPI.AuthResult result = RestClient.getClient(context).auth("google", providerToken, 0).execute().body();
        UserToken.setToken(context, SocialProvider.Google, result, null);
        return result;
    }

    @Test
    public void theLikeButtonLikesOnTheServerAndTellsTheFeeds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CompositionAPI.AuthResult author = RestClient.getClient(context).auth("google", "liked-author", 0).execute().body();
        long docId = postDoc(author.token, "like this");
        CompositionAPI.AuthResult me = signedIn(context, "liker");
        EventBus.getDefault().register(this);

        NewPhotoChooserActivity activity = open(context, docId);
        MenuItem like = activity.getMenu().findItem(R.id.like);
        like.getActionView().performClick();
        await("the like event", () -> !likes.isEmpty());

        assertTrue(Start.server.composition.getDoc(docId).likes.contains(me.user.uid));
        assertEquals(docId, likes.get(0).docId);
        assertEquals(1, likes.get(0).likes);
        assertTrue(likes.get(0).liked);
        assertTrue(((CompositionModel) activity.mTemplate).meLiked);
    }

    @Test
    public void withoutATokenTheLikeButtonAsksForALogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        CompositionAPI.AuthResult author = RestClient.getClient(context).auth("google", "login-author", 0).execute().body();
        long docId = postDoc(author.token, "log in to like");

        NewPhotoChooserActivity activity = open(context, docId);
        activity.getMenu().findItem(R.id.like).getActionView().performClick();

        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(51735, login.requestCode);
        assertTrue(login.intent.getComponent().getClassName().endsWith("CompositionLoginActivityPortrait"));
        assertTrue(Start.server.composition.getDoc(docId).likes.isEmpty());
    }
}
