/*
 * Covers posting a processing result as a composition. The share screen's post action opens either
 * the post screen or a login screen, depending on whether a user token is stored.
 * CompositionCreatorService, started the way the post screen starts it, sends the post to the stub
 * server and answers through sticky EventBus events. Helpers build a template, write a JPEG result
 * into the cache directory, sign in to store a token, open the share screen, and run the queued
 * creator service synchronously. Sticky events and the share screen's controller outlive a test,
 * so tearDown clears both.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.portrait.ShareActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.stubserver.CompositionBackend;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Posting a result as a combo: the share screen's post action, then the creator service that the
 * post screen starts, through to the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionCreatorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openShare. tearDown closes it when a test opened a screen.
     */
    private ActivityController<ShareActivityPortrait> controller;

    @After
    public void tearDown() {
        // Walks the screen through pause, stop and destroy so it does not outlive the test.
        if (controller != null) controller.pause().stop().destroy();
        // Sticky events stay on the default bus between tests. Without this, a later test could
        // read an earlier test's CompositionEvent or CompositionErrorEvent.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static TemplateModel template() {
        // Id 7 is the value the first test expects to find in the stored doc's templateIds.
        return new TemplateModel(7L, "Night", false, 1, null, false, false, null, "Night 2 x", 0,
                TemplateModel.RESULT_TYPE_IMAGE, false, null, 1, null, null, 1f, null, 1f, null, null, 1f, null);
    }

    private ProcessingResultEvent result(double sessionId) throws Exception {
        // The file name carries the session id cut to a long, so each session writes its own file:
        // for example, 9001d gives post_9001.jpg.
        File file = new File(app.getCacheDir(), "post_" + (long) sessionId + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<CompositionStep> steps = new ArrayList<>();
        steps.add(new CompositionStep(template(), new ArrayList<>()));
        // Pairs the local JPEG with a remote URL on the stub server; the first test expects that
        // URL as the stored doc's resultUrl. The single step holds the template with an empty
        // input list.
        return new ProcessingResultEvent(sessionId, ProcessingResultEvent.Kind.IMAGE, Uri.fromFile(file),
                Uri.parse(Start.server.url("/files/posted.jpg")), "result-7", steps, 1);
    }

    private CompositionAPI.AuthResult signIn(String providerToken) throws Exception {
        Start.pointAtServer(app);
        // Authenticates against the stub server and stores the returned token. The share screen
        // and later REST calls then see a signed-in user.
        CompositionAPI.AuthResult auth = RestClient.getClient(app).auth("google", providerToken, 0).execute().body();
        UserToken.setToken(app, SocialProvider.Google, auth, null);
        return auth;
    }

    private ShareActivity openShare(double sessionId) throws Exception {
        // The launch intent carries the session, the template and a freshly written result for
        // that session.
        Intent intent = ShareActivity.buildLaunchIntent(app, sessionId, template(), result(sessionId),
                null, null, null, false, null, "share", null, null, null);
        controller = Robolectric.buildActivity(ShareActivityPortrait.class, intent).setup();
        // Idles the main looper so the work the screen posted during setup has run before the test
        // calls into it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the service for the intent the app started, as Android would. */
    private void runStartedService() {
        Intent started;
        // Pops started services until it reaches the creator's intent or runs out, skipping
        // services other parts of the app started. If none was queued, started is null and the
        // next line fails the test.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !CompositionCreatorService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(CompositionCreatorService.class.getName(), started.getComponent().getClassName());
        CompositionCreatorService service = Robolectric.buildIntentService(CompositionCreatorService.class, started)
                .create().get();
        // Calls onHandleIntent directly on the test thread, so the post and its events are
        // complete when it returns.
        service.onHandleIntent(started);
    }

    @Test
    public void aResultPostedFromTheShareScreenIsStoredAndAnswered() throws Exception {
        CompositionAPI.AuthResult me = signIn("poster");
        ShareActivity share = openShare(9001d);

        share.postComposition();
        // With a token stored, postComposition starts the post screen for a result, under the
        // request code the test expects.
        ShadowActivity.IntentForResult post = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(936, post.requestCode);
        assertTrue(post.intent.getComponent().getClassName().endsWith("CompositionPostActivityPortrait"));
        // The result and template handed to the post screen are read back from its intent and
        // reused for the service start, as the post screen would reuse them.
        ProcessingResultEvent posted = post.intent.getParcelableExtra(ProcessingResultEvent.EXTRA);
        TemplateModel template = post.intent.getParcelableExtra(TemplateModel.EXTRA);

        // the post screen starts the creator with the result it was given and the description typed
        double session = BaseEvent.newSessionId();
        // A fresh session id, so the answer can be matched to this particular start.
        CompositionCreatorService.start(app, session, posted, null, Fixed.create(), template, "first post #night");
        runStartedService();

        CompositionEvent answer = EventBus.getDefault().getStickyEvent(CompositionEvent.class);
        assertNotNull(answer);
        // A delta of 0 requires the session ids to match exactly.
        assertEquals(session, answer.sessionId, 0);
        // Looks up the doc the service posted in the stub server's composition backend, by the id
        // in the answer.
        CompositionBackend.Doc doc = Start.server.composition.getDoc(answer.composition.id);
        assertEquals(me.user.uid, doc.ownerId);
        assertEquals("first post #night", doc.description);
        assertEquals(Start.server.url("/files/posted.jpg"), doc.resultUrl);
        assertEquals(java.util.List.of(7), doc.templateIds);

        // the server's own feed for the user now holds it
        CompositionAPI.Feed mine = RestClient.getClient(app).feed("my", new java.util.HashMap<>()).execute().body();
        // The first entry of the user's own feed must be the composition just created.
        assertEquals(answer.composition.id, mine.docs.get(0).doc.id);
    }

    @Test
    public void withoutATokenTheShareScreenAsksForALoginFirst() throws Exception {
        // There is no signIn here, so no token is stored and postComposition must go to the login
        // screen instead.
        Start.pointAtServer(app);
        ShareActivity share = openShare(9002d);

        share.postComposition();
        ShadowActivity.IntentForResult login = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(51735, login.requestCode);
        assertTrue(login.intent.getComponent().getClassName().endsWith("CompositionLoginActivityPortrait"));
    }

    @Test
    public void aRefusedPostAndAStaleSessionAnswerAsTheyShould() throws Exception {
        Start.pointAtServer(app);
        // no token: the server refuses the post
        double session = BaseEvent.newSessionId();
        CompositionCreatorService.start(app, session, result(session), null, Fixed.create(), template(), "refused");
        runStartedService();
        CompositionErrorEvent error = EventBus.getDefault().getStickyEvent(CompositionErrorEvent.class);
        assertNotNull(error);
        assertEquals(session, error.sessionId, 0);
        // A refused post must not also leave a success event.
        assertNull(EventBus.getDefault().getStickyEvent(CompositionEvent.class));

        // a session cancelled before the service ran posts nothing
        EventBus.getDefault().removeAllStickyEvents();
        signIn("stale-poster");
        // Counts the docs first: signIn makes a valid post possible, so only the count shows that
        // nothing was sent.
        int before = Start.server.composition.getDocs().size();
        double stale = BaseEvent.newSessionId();
        CompositionCreatorService.start(app, stale, result(stale), null, Fixed.create(), template(), "stale");
        // The cancel carries a newly made session id, not stale. The assertions below require that
        // the queued start for stale then posts nothing.
        CompositionCreatorService.cancel(app, BaseEvent.newSessionId());
        runStartedService();
        assertEquals(before, Start.server.composition.getDocs().size());
        assertNull(EventBus.getDefault().getStickyEvent(CompositionEvent.class));
    }
}
