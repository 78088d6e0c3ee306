/*
 * Runs WebComboBuilderShareService with the test server's combo builder backend as the page the
 * deeplink named. It checks that the result URL reaches that page and that the outcome comes back
 * as a sticky bus event. share builds the Data, starts the service and runs the queued intent by
 * hand. Each test then waits for one sticky event and checks that the other kind is absent.
 * tearDown removes sticky events so one test's event cannot satisfy the next test's wait.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.events.WebComboBuilderShareErrorEvent;
import com.norvenia.photolab.events.WebComboBuilderShareEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.WebComboBuilderUtils;
import com.norvenia.stubserver.ComboBuilderBackend;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The combo builder's "done": the result's url is posted to the page that the deeplink named.
 */
@RunWith(RobolectricTestRunner.class)
public class WebComboBuilderShareServiceTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Starts the service as ConstructorActivity's done button does and runs it. */
    void share(double sessionId, String callbackUrl, String resultUrl) {
        // The callback URL comes first; the fixed done URL is what a successful share event
        // carries back.
        WebComboBuilderUtils.Data data = new WebComboBuilderUtils.Data(callbackUrl,
                Start.server.url("/files/photo.jpg"), "https://combo.example/done", false);
        WebComboBuilderShareService.start(app, sessionId, data, resultUrl);
        // The started intent is checked to be for this service, then handed to onStartCommand
        // directly.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WebComboBuilderShareService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(WebComboBuilderShareService.class, intent).create().get()
                .onStartCommand(intent, 0, 1);
    }

    @Test
    public void theResultUrlIsPostedToTheDeeplinksPage() throws Exception {
        String result = Start.server.url("/files/result-9.jpg");
        // page-1 under the backend prefix accepts the post, and the posted body is read back by
        // that name.
        share(11d, Start.server.url(ComboBuilderBackend.PREFIX + "page-1"), result);

        Start.waitFor("the share event", () -> EventBus.getDefault().getStickyEvent(WebComboBuilderShareEvent.class) != null);
        WebComboBuilderShareEvent event = EventBus.getDefault().getStickyEvent(WebComboBuilderShareEvent.class);
        // The session id ties the event to this share; the delta of 0 asks for an exact match.
        assertEquals(11d, event.sessionId, 0);
        assertEquals("https://combo.example/done", event.url);
        assertEquals(result, Start.server.comboBuilder.getPosted("page-1"));
        assertNull(EventBus.getDefault().getStickyEvent(WebComboBuilderShareErrorEvent.class));
    }

    @Test
    public void aRefusedPostGivesTheErrorEvent() throws Exception {
        // A path outside the backend prefix is refused; the service reports that as an
        // HttpException.
        share(12d, Start.server.url("/no_such_page"), Start.server.url("/files/result-9.jpg"));

        Start.waitFor("the error event", () -> EventBus.getDefault().getStickyEvent(WebComboBuilderShareErrorEvent.class) != null);
        WebComboBuilderShareErrorEvent event = EventBus.getDefault().getStickyEvent(WebComboBuilderShareErrorEvent.class);
        assertEquals(12d, event.sessionId, 0);
        assertTrue(String.valueOf(event.error), event.error instanceof HttpException);
        assertNull(EventBus.getDefault().getStickyEvent(WebComboBuilderShareEvent.class));
    }
}
