/*
 * Robolectric tests that drive the portrait camera screen from setup to the screens it opens.
 * setUp feeds CameraEngine a synthetic two-colour scene, grants the camera and storage permissions
 * and binds the uploader. Each test starts the screen through start(), waits for the camera, then
 * moves the main looper's clock past the shot interval before it taps the shutter. Started
 * activities and services are only recorded, so the tests pull their intents and launch them by
 * hand. Every service controller goes into services, and tearDown closes them and clears the
 * camera input.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.activities.ResultActivityTest.draw;
import static com.norvenia.photolab.activities.ResultActivityTest.invert;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.norvenia.camera.CameraEngine;
import com.norvenia.camera.CameraFragment;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.OpeProcessorTest;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;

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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The portrait camera screen: a shot taken through the camera starts the processing and opens the
 * result screen; its gallery button opens the photo chooser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortraitCameraActivityTest {
    /**
     * The two colours differ by 210, 110 and 80 levels per channel, and each is far from the
     * other's inversion, so assertColor's tolerance of 12 never mistakes one for the other.
     */
    public static final int ORANGE = Color.rgb(230, 150, 120);
    public static final int BLUE = Color.rgb(20, 40, 200);

    private Application app;
    /**
     * Holds every service controller a test builds, so tearDown can close them all through
     * OpeProcessorTest.closeAll.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // Granted up front so the screen can open the camera and write pictures without a
        // permission request, which the test could not answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The processing service binds the uploader; Robolectric hands it this instance.
        services.add(OpeProcessorTest.bindableUploader(app));
        // tearDown sets the input back to null so the scene does not carry into other tests that
        // use CameraEngine.
        CameraEngine.setInput(scene());
    }

    @After
    public void tearDown() {
        OpeProcessorTest.closeAll(services);
        CameraEngine.setInput(null);
    }

    static void idle() {
        // Runs only tasks already due and leaves the clock where it is; the tests call idleFor
        // when time has to pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the camera sees: the left half orange, the right half blue.
     */
    public static Bitmap scene() {
        // 64x48 with the split at x = 32, so a pixel at 1/8 of the width is on the orange side and
        // one at 7/8 is on the blue side.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                bitmap.setPixel(x, y, x < 32 ? ORANGE : BLUE);
            }
        }
        return bitmap;
    }

    static TemplateModel template(long id, String legacyId) {
        // Always uses api type 0, so every template here takes the same processing route.
        return ResultActivityTest.template(id, legacyId, 0);
    }

    /**
     * Equal but for JPEG's and scaling's rounding.
     */
    static void assertColor(int expected, int actual) {
        // Masking off alpha makes the message print the six RGB hex digits only.
        String message = String.format("expected #%06x but was #%06x", expected & 0xffffff, actual & 0xffffff);
        // Each channel may drift by up to 12 levels; for example, an expected red of 230 passes
        // for anything from 218 to 242.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 12
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> start(Intent intent) {
        ActivityController<T> controller;
        try {
            // setup() takes the activity through create, start and resume before the test sees it,
            // and the class comes from the intent's own component, so the same helper can launch
            // any intent the screens record.
            controller = Start.track(Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked, so the helper needs no throws clause and a bad class name fails
            // the test.
            throw new AssertionError(e);
        }
        // Drains the work the activity posted while it started, so its fragments and views exist
        // when the caller reads them.
        idle();
        return controller;
    }

    private static CameraFragment camera(Activity activity) {
        // Returns null until the fragment is attached under CameraFragment.logTag.
        return (CameraFragment) ((PortraitCameraActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.logTag);
    }

    @Test
    public void aShotIsProcessedAndTheResultScreenShowsIt() throws Exception {
        PortraitCameraActivity activity = (PortraitCameraActivity) start(
                PortraitCameraActivity.createIntent(app, template(31, "invert"))).get();
        CameraFragment camera = camera(activity);
        // The shutter button stays disabled until the camera opens, so a click any earlier would
        // do nothing.
        waitFor("the camera to open", () -> camera.makePhotoButton.isEnabled());
        // the screen takes one shot in five seconds
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));

        camera.makePhotoButton.performClick();
        waitFor("the result screen", () -> shadowOf(activity).peekNextStartedActivity() != null);

        // Robolectric only records startService and startActivity, so both intents are read back
        // here, and the test launches the result screen and builds the service itself.
        Intent processing = OpeProcessorTest.nextStarted(app, OpeProcessor.class);
        Intent result = shadowOf(activity).getNextStartedActivity();
        // The result screen is told it was opened from the camera.
        assertTrue(result.getBooleanExtra("from_camera", false));
        ResultActivity resultActivity = (ResultActivity) start(result).get();
        // The service starts after the result screen is up, and its controller goes into services
        // so tearDown closes it.
        services.add(Robolectric.buildService(OpeProcessor.class, processing).create().startCommand(0, 1));

        // Polls until the result fragment fills content_frame and its collage view holds a
        // drawable; before then the fragment, its view or the drawable may still be missing.
        waitFor("the processed shot", () -> {
            Fragment f = resultActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof ResultFragment && ((ResultFragment) f).collageView != null
                    && ((ResultFragment) f).collageView.getImageDrawable() != null;
        });
        ResultFragment fragment = (ResultFragment) resultActivity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // draw renders the drawable at its intrinsic size, so the sample points below scale with
        // whatever size the processed image has.
        Bitmap shown = draw(fragment.collageView.getImageDrawable());
        // the screen opens on the front camera, whose shot is mirrored as its preview shows it
        assertColor(invert(BLUE), shown.getPixel(shown.getWidth() / 8, shown.getHeight() / 2));
        // Orange from the scene's left half comes out on the right after mirroring, and the invert
        // template turns it into invert(ORANGE).
        assertColor(invert(ORANGE), shown.getPixel(shown.getWidth() * 7 / 8, shown.getHeight() / 2));
    }

    @Test
    public void aSecondShotWithinFiveSecondsIsIgnoredAndAReturnedResultAdvancesTheChooserId() throws Exception {
        PortraitCameraActivity activity = (PortraitCameraActivity) start(
                PortraitCameraActivity.createIntent(app, template(32, "invert"))).get();
        CameraFragment camera = camera(activity);
        waitFor("the camera to open", () -> camera.makePhotoButton.isEnabled());
        // the screen takes one shot in five seconds
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));

        camera.makePhotoButton.performClick();
        waitFor("the result screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The for-result record of the first result screen is kept so its result can be returned
        // at the end of the test.
        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        // Both Robolectric's activity queue and its for-result queue record the same start, so
        // this clears the other copy and leaves the later null check to see only new starts.
        shadowOf(activity).getNextStartedActivity();
        // The camera's saved pictures land in this folder under the public pictures directory;
        // counting them shows whether a shot was taken at all.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreepyArtist");
        int saved = pictures.list().length;
        camera.makePhotoButton.performClick();
        // The second shot is still saved as a file, which shows the tap was handled even though no
        // screen opens.
        waitFor("the second picture saved", () -> pictures.list().length == saved + 1);
        // A short real-time wait lets any background work from the shot finish and post to the
        // main looper before idle() runs it.
        Thread.sleep(200);
        idle();
        // Within five seconds of the first shot, no result screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the clock now past the interval since the first shot, a new shot opens a result
        // screen again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        camera.makePhotoButton.performClick();
        waitFor("the next result screen", () -> shadowOf(activity).peekNextStartedActivity() != null);

        // The photo chooser's session id advances when a result screen returns.
        SharedPreferences prefs = app.getSharedPreferences(AnalyticsDeviceBasicInfo.prefsName, Context.MODE_PRIVATE);
        // Read before the result arrives so the increment can be checked against it.
        int chooserId = prefs.getInt("photo_chooser_id", 0);
        // Returns RESULT_OK for the first result screen's request, as if that screen had just
        // closed.
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, null);
        assertEquals(17876, first.requestCode);
        // A single returned result moves the stored id on by exactly one.
        assertEquals(chooserId + 1, prefs.getInt("photo_chooser_id", 0));
    }

    @Test
    public void theGalleryButtonOpensThePhotoChooserForTheTemplate() throws Exception {
        PortraitCameraActivity activity = (PortraitCameraActivity) start(
                PortraitCameraActivity.createIntent(app, template(33, "invert"))).get();

        // The gallery is tapped without waiting for the camera to open.
        camera(activity).galleryControl.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // isAssignableFrom also accepts a subclass of NewPhotoChooserActivity, such as a portrait
        // variant.
        assertTrue(NewPhotoChooserActivity.class.isAssignableFrom(Class.forName(chooser.intent.getComponent().getClassName())));
        assertEquals(17877, chooser.requestCode);
        // The chooser receives the screen's own template, here the one with legacy id "invert".
        assertEquals("invert", ((TemplateModel) chooser.intent.getParcelableExtra(TemplateModel.EXTRA)).legacyId);
        assertTrue(chooser.intent.getBooleanExtra("from_camera", false));
        // The chooser is told not to advance its id itself, since the returned result advances it,
        // as the previous test shows.
        assertTrue(chooser.intent.getBooleanExtra("not_increment_photochooser_id", false));
        // CLEAR_TOP is set, so an existing chooser further down the stack is reused rather than
        // stacked again.
        assertTrue((chooser.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}

