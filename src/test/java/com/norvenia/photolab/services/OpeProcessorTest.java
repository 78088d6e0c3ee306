/*
 * Drives OpeProcessor under Robolectric against the test server that Start.pointAtServer sets up.
 * Each test starts work through one of the service's static starters, then takes the queued
 * service intent, binds the uploader and runs the service. It then waits on the events the bus
 * delivers. The test registers itself on the default EventBus in setUp, so the four subscriber
 * methods gather progress, result, error and variant events into one shared list, which await and
 * progress read by session id. The service controllers are kept so tearDown can destroy them
 * before the screens are closed.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.activities.ResultActivityTest.photo;
import static com.norvenia.photolab.activities.ResultActivityTest.template;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.kbd.activities.KbdResultActivity;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingVariantEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The processing service, started as the screens and the keyboard start it, against the
 * replacement processing server: upload, signed request, polling, download, and the events it
 * posts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpeProcessorTest {
    private Application app;
    /**
     * Every bus event received, in arrival order. It is guarded by its own monitor because
     * EventBus calls subscribers on the posting thread, which may be the service's worker rather
     * than the test thread.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Controllers created by runStartedService; tearDown destroys them through closeAll.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before registering and before any start call, so the processing service works
        // against the test server.
        Start.pointAtServer(app);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering first keeps events posted while the services are destroyed from landing in
        // a finished test.
        EventBus.getDefault().unregister(this);
        closeAll(services);
    }

    /**
     * For a test's @After: destroys the services it ran, then closes the screens it tracked
     * (Start.closeScreens, which also drops the bus's sticky events).
     */
    public static void closeAll(List<ServiceController<?>> services) {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        Start.closeScreens();
    }

    @Subscribe
    public void on(ProcessingProgressEvent event) {
        // Same lock as await and progress, which iterate this list.
        synchronized (events) {
            events.add(event);
        }
    }

    @Subscribe
    public void on(ProcessingResultEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Subscribe
    public void on(ProcessingErrorEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Subscribe
    public void on(ProcessingVariantEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Lets the uploader be bound as Android binds it: the processing service binds CacheAndUpload.
     */
    public static ServiceController<CacheAndUpload> bindableUploader(Application app) {
        // create() runs onCreate before onBind is called. Registering the binder makes a
        // bindService call for CacheAndUpload receive this instance.
        ServiceController<CacheAndUpload> uploader = Robolectric.buildService(CacheAndUpload.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheAndUpload.class),
                uploader.get().onBind(new Intent(app, CacheAndUpload.class)));
        return uploader;
    }

    /**
     * The next started service of the given class, passing over the others started meanwhile.
     */
    public static Intent nextStarted(Application app, Class<?> service) {
        // Each getNextStartedService call removes the intent from Robolectric's queue, so intents
        // skipped here are gone for later callers. An exhausted queue fails the test.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /**
     * Runs the service intent that the code under test started.
     */
    private OpeProcessor runStartedService() {
        // Registered before the processing service runs, since that service binds CacheAndUpload.
        services.add(bindableUploader(app));
        Intent intent = nextStarted(app, OpeProcessor.class);
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        ServiceController<OpeProcessor> controller = Robolectric.buildService(OpeProcessor.class, intent)
                .create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /**
     * Waits up to 20 seconds for the first event of the given type in the session. Each pass idles
     * the main looper so posted work runs, scans the list, then sleeps 20 ms. An error event for
     * the same session ends the wait early, with its error as the cause, unless an error event is
     * what is awaited. Events of other sessions are ignored.
     */
    private <T> T await(Class<T> type, double sessionId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event) && ((BaseEvent) event).sessionId == sessionId) {
                        return type.cast(event);
                    }
                    if (event instanceof ProcessingErrorEvent && ((BaseEvent) event).sessionId == sessionId
                            && type != ProcessingErrorEvent.class) {
                        throw new AssertionError("processing failed", ((ProcessingErrorEvent) event).error);
                    }
                }
            }
            Thread.sleep(20);
        }
        // The timeout message lists every event collected, from all sessions.
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }

    /**
     * Progress states of one session in arrival order; for a full run PREPARING comes first, then
     * UPLOADING, PROCESSING and DOWNLOADING appear.
     */
    private List<ProcessingProgressState> progress(double sessionId) {
        List<ProcessingProgressState> states = new ArrayList<>();
        synchronized (events) {
            for (Object event : events) {
                if (event instanceof ProcessingProgressEvent && ((ProcessingProgressEvent) event).sessionId == sessionId) {
                    states.add(((ProcessingProgressEvent) event).state);
                }
            }
        }
        return states;
    }

    @Test
    public void aPhotoIsUploadedProcessedWithTheTemplateAndDownloaded() throws Exception {
        Uri photo = photo(app, "invert_me", Color.rgb(230, 150, 120), Color.BLUE);
        double sessionId = BaseEvent.newSessionId();
        OpeProcessor.startProcessing(app, sessionId, template(11, "invert", 0),
                new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(photo, null, null, null))});
        OpeProcessor service = runStartedService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("runs in the foreground with its notification", notification);

        ProcessingResultEvent result = await(ProcessingResultEvent.class, sessionId);
        assertEquals(ProcessingResultEvent.Kind.IMAGE, result.kind);
        // The remote copy sits under the test server's /files/ path.
        assertTrue(result.remoteUri.toString().startsWith(Start.server.url("/files/")));
        Bitmap processed = BitmapFactory.decodeFile(result.resultUri.getPath());
        assertEquals(40, processed.getWidth());
        // Inverting orange (230, 150, 120) takes 255 minus each channel: (25, 105, 135).
        assertEquals(Color.rgb(25, 105, 135), processed.getPixel(5, 5));
        // The blue second colour inverts to yellow: (0, 0, 255) becomes (255, 255, 0).
        assertEquals(Color.rgb(255, 255, 0), processed.getPixel(35, 25));
        List<ProcessingProgressState> states = progress(sessionId);
        // Only the first state's position is checked; the others are checked just for presence.
        assertEquals(ProcessingProgressState.PREPARING, states.get(0));
        assertTrue(states.toString(), states.contains(ProcessingProgressState.UPLOADING));
        assertTrue(states.toString(), states.contains(ProcessingProgressState.PROCESSING));
        assertTrue(states.toString(), states.contains(ProcessingProgressState.DOWNLOADING));
    }

    @Test
    public void serverErrorsArePostedAsTheirExceptions() throws Exception {
        Uri photo = photo(app, "blue", Color.BLUE, Color.BLUE);
        // Each failing case gets its own session so their error events cannot be mixed up.
        double unknown = BaseEvent.newSessionId();
        OpeProcessor.startProcessing(app, unknown, template(12, "no_such_effect", 0),
                new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(photo, null, null, null))});
        runStartedService();
        Throwable error = await(ProcessingErrorEvent.class, unknown).error;
        assertTrue(String.valueOf(error), error instanceof NoSuchTemplate);
        assertTrue(((NoSuchTemplate) error).effectName.endsWith("no_such_effect"));

        double noFace = BaseEvent.newSessionId();
        // The same invert effect, with 1 as the template's third argument, fails here with NoFace
        // on the same photo.
        OpeProcessor.startProcessing(app, noFace, template(13, "invert", 1),
                new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(photo, null, null, null))});
        runStartedService();
        error = await(ProcessingErrorEvent.class, noFace).error;
        assertTrue("a caricature needs a face: " + error, error instanceof NoFace);
    }

    @Test
    public void aPostprocessingEffectAppliesOnTopOfTheResult() throws Exception {
        Uri photo = photo(app, "to_postprocess", Color.rgb(230, 150, 120), Color.BLUE);
        double sessionId = BaseEvent.newSessionId();
        TemplateModel main = template(14, "invert", 0);
        OpeProcessor.startProcessing(app, sessionId, main,
                new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(photo, null, null, null))});
        runStartedService();
        ProcessingResultEvent result = await(ProcessingResultEvent.class, sessionId);

        // The effect runs as a second session, built from the first result rather than from the
        // photo.
        double effectSession = BaseEvent.newSessionId();
        OpeProcessor.startFromResult(app, effectSession, template(15, "grayscale", 0), main, result, false, null);
        runStartedService();
        ProcessingResultEvent effect = await(ProcessingResultEvent.class, effectSession);

        Bitmap applied = BitmapFactory.decodeFile(effect.resultUri.getPath());
        // grayscale of the inverted orange (25, 105, 135)
        int gray = (int) Math.round(0.299 * 25 + 0.587 * 105 + 0.114 * 135);
        assertEquals(Color.rgb(gray, gray, gray), applied.getPixel(5, 5));
    }

    @Test
    public void stickerProcessingRunsThroughItsOwnBranch() throws Exception {
        Uri photo = photo(app, "sticker", Color.rgb(230, 150, 120), Color.BLUE);
        double sessionId = BaseEvent.newSessionId();
        OpeProcessor.startWaStickers(app, sessionId, template(16, "sepia", 0),
                new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(photo, null, null, null))}, null);
        OpeProcessor service = runStartedService();
        // The notification's content intent is a PendingIntent; its saved intent names the
        // activity it would open.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("the notification leads to the sticker screen's host",
                MainActivity.class.getName(), back.getComponent().getClassName());

        ProcessingResultEvent result = await(ProcessingResultEvent.class, sessionId);
        // The wastkr_ file-name prefix shows the result came through the sticker branch.
        assertTrue(result.resultUri.getLastPathSegment(), result.resultUri.getLastPathSegment().startsWith("wastkr_"));
        Bitmap sepia = BitmapFactory.decodeFile(result.resultUri.getPath());
        // Sepia of (230, 150, 120): red 90.39 + 115.35 + 22.68 truncates to 228, green 80.27 +
        // 102.9 + 20.16 to 203, blue 62.56 + 80.1 + 15.72 to 158. Blue needs no cap because its
        // weights sum to 0.937, so it cannot pass 255.
        int r = 230, g = 150, b = 120;
        assertEquals(Color.rgb(Math.min(255, (int) (0.393 * r + 0.769 * g + 0.189 * b)),
                Math.min(255, (int) (0.349 * r + 0.686 * g + 0.168 * b)),
                (int) (0.272 * r + 0.534 * g + 0.131 * b)), sepia.getPixel(5, 5));
    }

    /**
     * Starts a keyboard action as the keyboard would (launchProcessing with the keyboard's
     * analytics name) and runs the service.
     */
    private OpeProcessor startKeyboard(int action, double sessionId, ImageUriPair pair) {
        // The template id is 40 plus the action, so actions 4 and 5 get different templates.
        OpeProcessor.launchProcessing(app, action, sessionId, template(40 + action, "invert", 0), null,
                new Parcelable[]{new CropNRotateModel(pair)},
                AnalyticsEvent.ProcessingType.getProcessingType(app, KbdResultActivity.ANALYTICS_NAME), 0, 1, null);
        return runStartedService();
    }

    /**
     * Polls up to 20 seconds for the service calling stopSelf, idling the main looper between
     * checks; on timeout the failure message holds every collected event.
     */
    private void awaitStopped(OpeProcessor service) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue("the service did not stop itself; events: " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The images of the next upload started (binding the uploader starts none); null for none. */
    private ArrayList<ImageUriPair> uploadStarted() {
        // Consumes the started-service queue up to the first intent carrying the images extra;
        // intents after it stay queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.hasExtra(CacheAndUpload.EXTRA_IMAGES)) {
                return intent.getParcelableArrayListExtra(CacheAndUpload.EXTRA_IMAGES);
            }
        }
        return null;
    }

    @Test
    public void aKeyboardActionOnlyUploadsAndItsNotificationOpensTheKeyboardScreen() throws Exception {
        Uri photo = photo(app, "kbd", Color.rgb(230, 150, 120), Color.BLUE);
        double sessionId = BaseEvent.newSessionId();
        OpeProcessor service = startKeyboard(4, sessionId, new ImageUriPair(photo, null, null, null));

        // the system fires the notification's PendingIntent
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        // The activity the PendingIntent opened, taken from Robolectric's started-activity queue.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(KbdResultActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_foreground_notification", false));
        // setup() runs the screen through its lifecycle; opened from the notification, it starts
        // MainActivity and finishes itself.
        ActivityController<KbdResultActivity> screen = Robolectric.buildActivity(KbdResultActivity.class, opened).setup();
        assertEquals("it brings the app forward", MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());

        // Waiting for the stop makes the progress list complete before it is checked.
        awaitStopped(service);
        List<ProcessingProgressState> states = progress(sessionId);
        assertTrue(states.toString(), states.contains(ProcessingProgressState.UPLOADING));
        // A keyboard action ends after uploading and never reaches PROCESSING.
        assertFalse(states.toString(), states.contains(ProcessingProgressState.PROCESSING));
        // The remote copy is looked up through the recent-image records for the local photo and
        // must exist on the test server.
        SizedImageUri remote = RecentImageSource.getInstance(app).getRemote(photo);
        assertNotNull("uploaded for the keyboard", Start.server.getFile(remote.uri.toString()));
    }

    @Test
    public void aStaleRemoteIsUploadedAgainExceptForTheCustomTabAction() throws Exception {
        // A remote URL under /files/ that no upload in this test created.
        Uri gone = Uri.parse(Start.server.url("/files/gone.png"));
        Uri photo = photo(app, "tab", Color.rgb(230, 150, 120), Color.BLUE);
        // Each run waits for its service to stop, so any upload intent it started is queued before
        // uploadStarted reads it.
        awaitStopped(startKeyboard(5, BaseEvent.newSessionId(), new ImageUriPair(photo, null, gone, null)));
        assertNull("action 5 uses the models as they are", uploadStarted());

        awaitStopped(startKeyboard(4, BaseEvent.newSessionId(), new ImageUriPair(photo, null, gone, null)));
        ArrayList<ImageUriPair> upload = uploadStarted();
        assertNotNull("action 4 uploads the photo again", upload);
        // The new upload is of the local source photo, not of the remote URL.
        assertEquals(photo, upload.get(0).source.uri);
    }
}
