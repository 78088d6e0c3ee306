/*
 * Robolectric tests for CameraFragment as hosted by PortraitCameraActivity, with CameraEngine fed
 * the two-colour scene from PortraitCameraActivityTest. Every screen a test opens goes through
 * startCamera, which tracks it so tearDown can close it and clear the engine's input. Background
 * camera work is awaited with Start.waitFor, which idles the main looper between polls. A shot is
 * checked by reading the file the screen hands on, confirming its JPEG header and sampling pixels
 * with a tolerance.
 */
package com.norvenia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.Start.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.PortraitCameraActivity;
import com.norvenia.photolab.activities.PortraitCameraActivityTest;
import com.norvenia.photolab.activities.ResultActivityTest;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app camera, as the portrait camera screen hosts it: shutter, flash, switch, permissions,
 * failures. The camera stand-in sees a frame whose left half is orange and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFragmentTest {
    /**
     * Colours of the scene's two halves, shared with the portrait camera tests.
     */
    static final int ORANGE = PortraitCameraActivityTest.ORANGE;
    static final int BLUE = PortraitCameraActivityTest.BLUE;

    private Application app;
    /**
     * Every controller this test opened, so a later step can close an earlier screen.
     */
    private final List<ActivityController<PortraitCameraActivity>> activities = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // Every test sees the same scene; tearDown sets the input back to null.
        CameraEngine.setInput(PortraitCameraActivityTest.scene());
    }

    @After
    public void tearDown() {
        // Closes the tracked screens as far as each got and drops sticky bus events.
        Start.closeScreens();
        CameraEngine.setInput(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PortraitCameraActivity startCamera(boolean permitted) {
        if (permitted) {
            // Camera and storage permissions are granted or denied together.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        TemplateModel template = ResultActivityTest.template(41, "invert", 0);
        // Tracked so tearDown closes the screen even when an assertion fails midway.
        ActivityController<PortraitCameraActivity> controller = Start.track(Robolectric.buildActivity(PortraitCameraActivity.class,
                PortraitCameraActivity.createIntent(app, template)).setup());
        activities.add(controller);
        // Idling lets the screen's fragment transactions and posted work run before the fragment
        // is looked up.
        idle();
        return controller.get();
    }

    private static CameraFragment camera(PortraitCameraActivity activity) {
        // The fragment is found by the tag it is added under, its logTag.
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.logTag);
    }

    private static void tap(CameraFragment camera, View control) throws InterruptedException {
        control.performClick();
        // An enabled shutter is taken as the sign that the camera reopened after a switch or flash
        // change.
        waitFor("the camera to open again", () -> camera.makePhotoButton.isEnabled());
    }

    /**
     * Takes a picture and returns the file that the screen handed on to processing.
     */
    private static File shoot(PortraitCameraActivity activity) throws InterruptedException {
        // the screen takes one shot in five seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        CameraFragment camera = camera(activity);
        waitFor("the camera to open", () -> camera.makePhotoButton.isEnabled());
        camera.makePhotoButton.performClick();
        // The screen hands the shot on by starting the next activity; its intent carries a
        // CropNRotateModel array whose first entry holds the source uri.
        waitFor("the picture handed on", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        CropNRotateModel model = (CropNRotateModel) next.getParcelableArrayExtra(CropNRotateModel.TAG)[0];
        Uri uri = model.uriPair.source.uri;
        // Only a file uri maps straight to a path on disk.
        assertEquals("file", uri.getScheme());
        return new File(uri.getPath());
    }

    private static Bitmap decodeJpeg(File file) throws Exception {
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, in.read(head));
        }
        // Java bytes are signed, so & 0xff undoes sign extension before combining; bytes 0xFF and
        // 0xD8 give (0xFF << 8) | 0xD8 = 0xFFD8, the JPEG start-of-image marker.
        assertEquals("a JPEG", 0xFFD8, ((head[0] & 0xff) << 8) | (head[1] & 0xff));
        return BitmapFactory.decodeFile(file.getPath());
    }

    static boolean near(int expected, int actual) {
        // Each colour channel may differ by up to 12 to absorb JPEG loss; expected red 255 passes
        // with 245 (off by 10) and fails with 240 (off by 15). Alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 12
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12;
    }

    @Test
    public void eachCameraSavesItsShotAsAJpegUnderPicturesAndHandsItOn() throws Exception {
        PortraitCameraActivity activity = startCamera(true);
        CameraFragment camera = camera(activity);
        // Shots are expected in a CreepyArtist folder under the public Pictures directory.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreepyArtist");

        // The front camera comes first, and its shot is mirrored as its preview shows it.
        File front = shoot(activity);
        assertEquals(pictures, front.getParentFile());
        Bitmap frontShot = decodeJpeg(front);
        assertEquals(64, frontShot.getWidth());
        // The sample points sit at x 8 and 56 of a 64-wide shot, one in each half; mirroring puts
        // blue on the left.
        assertTrue(near(BLUE, frontShot.getPixel(8, 24)));
        assertTrue(near(ORANGE, frontShot.getPixel(56, 24)));
        // The activity records which camera took the last shot.
        assertTrue(activity.mIsLastFacingFront);

        tap(camera, camera.switchButton);
        File back = shoot(activity);
        // A second shot gets its own file rather than overwriting the first.
        assertFalse(back.equals(front));
        Bitmap backShot = decodeJpeg(back);
        // The back camera's shot is not mirrored, so orange is on the left as in the scene.
        assertTrue(near(ORANGE, backShot.getPixel(8, 24)));
        assertTrue(near(BLUE, backShot.getPixel(56, 24)));
        assertFalse(activity.mIsLastFacingFront);
    }

    @Test
    public void flashCyclesOnTheCameraWithFlashAndTheChoiceIsKept() throws Exception {
        PortraitCameraActivity activity = startCamera(true);
        CameraFragment camera = camera(activity);
        waitFor("the camera to open", () -> camera.makePhotoButton.isEnabled());
        // The front camera opens first.
        assertTrue(camera.controller.session.descriptor.isFrontFacing());
        assertFalse("the front camera has no flash", camera.flashButton.isEnabled());

        tap(camera, camera.switchButton);
        assertFalse(camera.controller.session.descriptor.isFrontFacing());
        // On the back camera the cycle runs AUTO, ALWAYS, OFF and then back to AUTO, as the second
        // screen below shows.
        assertEquals(FlashMode.AUTO, camera.controller.session.flashMode);
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.camera_ic_flash_auto, shadowOf(camera.flashButton.getDrawable()).getCreatedFromResId());
        tap(camera, camera.flashButton);
        assertEquals(FlashMode.ALWAYS, camera.controller.session.flashMode);
        assertEquals(R.drawable.camera_ic_flash_on, shadowOf(camera.flashButton.getDrawable()).getCreatedFromResId());
        tap(camera, camera.flashButton);
        assertEquals(FlashMode.OFF, camera.controller.session.flashMode);
        assertEquals(R.drawable.camera_ic_flash_off, shadowOf(camera.flashButton.getDrawable()).getCreatedFromResId());

        // A new camera screen starts with the mode chosen last.
        activities.get(0).pause().stop().destroy();
        // The flash choice survives this screen's destruction, so the new screen starts at OFF.
        PortraitCameraActivity again = startCamera(true);
        CameraFragment camera2 = camera(again);
        waitFor("the camera to open", () -> camera2.makePhotoButton.isEnabled());
        // Switching to the back camera first, since the front camera's flash button is disabled.
        tap(camera2, camera2.switchButton);
        assertEquals(FlashMode.OFF, camera2.controller.session.flashMode);
        tap(camera2, camera2.flashButton);
        assertEquals(FlashMode.AUTO, camera2.controller.session.flashMode);
    }

    @Test
    public void withoutPermissionTheCameraAsksAndStartsOnceGranted() throws Exception {
        PortraitCameraActivity activity = startCamera(false);
        CameraFragment camera = camera(activity);
        assertEquals(View.VISIBLE, camera.permissionView.getVisibility());
        assertEquals(View.GONE, camera.makePhotoButton.getVisibility());
        // Without permission the camera controller is never created.
        assertEquals(null, camera.controller);

        activity.findViewById(R.id.permission_camera_button).performClick();
        // The first permission requested is the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test delivers the permission result to the activity itself after granting.
        activity.onRequestPermissionsResult(PortraitCameraActivity.REQUEST_PERMISSIONS,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Looked up again, since the camera restarts once permission is granted.
        CameraFragment restarted = camera(activity);
        waitFor("the camera to open", () -> restarted.makePhotoButton.isEnabled());
        assertEquals(View.GONE, restarted.permissionView.getVisibility());
        assertEquals(View.VISIBLE, restarted.makePhotoButton.getVisibility());
        assertNotNull(restarted.controller.session);
    }

    @Test
    public void aCameraFailureShowsTheBusyMessage() throws Exception {
        PortraitCameraActivity activity = startCamera(true);
        CameraFragment camera = camera(activity);
        waitFor("the camera to open", () -> camera.makePhotoButton.isEnabled());

        // Posting this event on the fragment's bus acts as a failure reported by the camera
        // engine.
        CameraFragment.bus.post(new CameraEngine.DeepImpactEvent(new RuntimeException("taken by another app")));
        idle();
        assertTrue(toastTexts().contains(activity.getString(R.string.error_camera_busy)));
    }

    private static List<String> toastTexts() {
        List<String> texts = new ArrayList<>();
        // A toast with a custom view contributes every TextView text inside it.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null) {
                collect(toast.getView(), texts);
            }
            // Toasts made from plain text report it through the latest-toast text; duplicates do
            // not matter because callers only test contains.
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Walks the tree depth-first and collects hidden views too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
