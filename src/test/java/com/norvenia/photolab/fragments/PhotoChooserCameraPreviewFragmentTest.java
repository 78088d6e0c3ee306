/*
 * Tests the camera mode of NewPhotoChooserActivity with an in-app camera fed by a fixed bitmap
 * instead of a device. setUp grants the camera and storage permissions, declares a camera on the
 * device and hands CameraEngine a flat 64×48 scene; tearDown closes the tracked screens and clears
 * that input, since it is static. The shot test waits for the shutter to be enabled, shoots, and
 * checks that the result screen and the OpeProcessor service were started with the same session id
 * and a file under the app's folder. The gallery test checks that the gallery control swaps the
 * preview for the pager fragment.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.Start.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.norvenia.camera.CameraEngine;
import com.norvenia.camera.CameraFragment;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ResultActivityTest;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;


/**
 * The camera mode of the photo chooser: its preview runs the in-app camera, a shot goes straight
 * to processing and the result screen, and the gallery button goes back to the gallery pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoChooserCameraPreviewFragmentTest {
    private Application app;
    private ActivityController<NewPhotoChooserActivity> chooser;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports a camera on the device, so the chooser can offer camera mode.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // A single-colour 64×48 frame stands in for what the camera sees; each shot is taken from
        // it.
        Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(230, 150, 120));
        CameraEngine.setInput(scene);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        // The camera input is static, so clearing it keeps this scene out of other tests.
        CameraEngine.setInput(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NewPhotoChooserActivity startInCameraMode() {
        TemplateModel template = ResultActivityTest.template(61, "invert", 0);
        // The true flag opens the chooser in camera mode; Start.track registers the controller so
        // Start.closeScreens in tearDown can end it.
        chooser = Start.track(Robolectric.buildActivity(NewPhotoChooserActivity.class,
                NewPhotoChooserActivity.createIntent(app, template, true)).setup());
        idle();
        return chooser.get();
    }

    private static CameraFragment camera(NewPhotoChooserActivity activity) {
        PhotoChooserCameraPreviewFragment preview = (PhotoChooserCameraPreviewFragment) activity
                .getSupportFragmentManager().findFragmentByTag(PhotoChooserCameraPreviewFragment.TAG);
        // Fails with a named message rather than a NullPointerException when the preview fragment
        // is missing.
        assertNotNull("the camera preview", preview);
        return preview.getCameraFragment();
    }

    @Test
    public void aShotInCameraModeIsProcessedOnTheResultScreen() throws Exception {
        NewPhotoChooserActivity activity = startInCameraMode();
        CameraFragment camera = camera(activity);
        // waitFor polls until the shutter button is enabled, which marks the camera as open.
        waitFor("the camera to open", () -> camera.makePhotoButton.isEnabled());
        // the screen takes one action in five seconds
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));

        camera.makePhotoButton.performClick();
        // peekNextStartedActivity leaves the intent in place so getNextStartedActivity can take it
        // below.
        waitFor("the result screen", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertTrue(ResultActivity.class.isAssignableFrom(Class.forName(result.getComponent().getClassName())));
        Intent processing = null;
        // Drains every started service and keeps the last OpeProcessor intent, so other services
        // started along the way are skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (OpeProcessor.class.getName().equals(started.getComponent().getClassName())) {
                processing = started;
            }
        }
        assertNotNull("the processing started", processing);
        // The defaults differ (0 and 1), so the check fails if either intent lacks a session id
        // instead of passing on two missing values.
        assertEquals(result.getDoubleExtra("session_id", 0), processing.getDoubleExtra("session_id", 1), 0);
        // The result screen receives the shots as a parcelable array; one shot gives one element.
        CropNRotateModel shot = (CropNRotateModel) result.getParcelableArrayExtra(CropNRotateModel.TAG)[0];
        // The shot is saved as a file whose path contains the "/CreepyArtist/" folder.
        assertTrue(shot.uriPair.source.uri.getPath().contains("/CreepyArtist/"));
    }

    @Test
    public void theGalleryButtonLeavesCameraModeForTheGalleryPages() throws Exception {
        NewPhotoChooserActivity activity = startInCameraMode();
        CameraFragment camera = camera(activity);

        // The gallery control inside the camera fragment leaves camera mode.
        camera.galleryControl.performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG));
    }
}
