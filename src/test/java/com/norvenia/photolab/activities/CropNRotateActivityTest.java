/*
 * Robolectric tests for the crop-and-rotate screen, entered three ways: started for a result by
 * the photo chooser, started directly with no caller, and started with upload. Each test adds
 * images to the fake gallery that setUp installs and builds a portrait subclass of the activity.
 * It then presses the fragment's floating button and checks the result intent, the next started
 * activity or the server's stored files. setUp points the app at the test server and creates the
 * providers before any activity is built.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.fragments.CropNRotateFragment;
import com.norvenia.photolab.fragments.CropNRotateMultiFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Crop and rotate, as the chooser starts it, handing the photos back or on to processing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropNRotateActivityTest {
    /**
     * Set fresh in setUp for each test and used to build intents, components and application-level
     * shadow lookups.
     */
    private Application app;

    /** Glide's decoding threads end with the test, so none reaches into the next one. */
    @After
    public void stopGlide() {
        com.bumptech.glide.Glide.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        NewPhotoChooserActivityTest.createProviders(app);
        NewPhotoChooserActivityTest.Gallery.install();
        // Moves the shadow system clock ten seconds forward, so every activity in the test is
        // built with the clock already past its starting point.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    /**
     * Builds one model per uri, in the same order, with only the source part of each ImageUriPair
     * filled and the other three parts null; no uris give an empty array.
     */
    private static CropNRotateModel[] picked(Uri... uris) {
        CropNRotateModel[] models = new CropNRotateModel[uris.length];
        for (int i = 0; i < uris.length; i++) {
            models[i] = new CropNRotateModel(new ImageUriPair(uris[i], null, null, null));
        }
        return models;
    }

    /**
     * Finds the crop fragment by its tag in the support fragment manager; this gives null if the
     * fragment is not yet attached, which is why callers run idle() first.
     */
    private static CropNRotateFragment cropFragment(Activity activity) {
        return (CropNRotateFragment) ((CropNRotateActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(CropNRotateFragment.TAG);
    }

    /**
     * Runs every task already queued on the main looper, so work posted during setup or by a click
     * has finished before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoPhotosAreTurnedAndHandedBackToTheChooserAndItsCaller() throws Exception {
        Uri first = NewPhotoChooserActivityTest.Gallery.add(64, 48, Color.RED);
        Uri second = NewPhotoChooserActivityTest.Gallery.add(48, 64, Color.BLUE);
        TemplateModel template = NewPhotoChooserActivityTest.template(43, 2);
        // A caller (e.g. the result screen) that asks the chooser for photos passes its current ones.
        Intent chooserIntent = NewPhotoChooserActivity.createIntent(app, template)
                .putExtra(CropNRotateModel.TAG, picked(first, second));
        NewPhotoChooserActivity chooser = Robolectric.buildActivity(NewPhotoChooserActivityPortrait.class, chooserIntent)
                .setup().get();
        idle();
        // The chooser must start the crop for a result; the request code 7684 checked below is
        // what ties the crop's answer back to the chooser.
        chooser.startCrop(java.util.Arrays.asList(picked(first, second)));

        ShadowActivity.IntentForResult forResult = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(CropNRotateActivityPortrait.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(7684, forResult.requestCode);

        ActivityController<CropNRotateActivityPortrait> controller =
                Robolectric.buildActivity(CropNRotateActivityPortrait.class, forResult.intent);
        CropNRotateActivityPortrait crop = controller.get();
        // started for a result, as the chooser starts it
        shadowOf(crop).setCallingActivity(new ComponentName(app, NewPhotoChooserActivityPortrait.class));
        // The calling activity is set between get() and setup(), so the screen already has a
        // caller when its lifecycle callbacks run; with no caller it takes the processing path
        // tested further down.
        controller.setup();
        idle();
        CropNRotateFragment fragment = cropFragment(crop);
        // Two models select the multi-photo fragment; the single-photo test below expects the
        // plain fragment class instead.
        assertTrue(fragment instanceof CropNRotateMultiFragment);
        assertEquals(2, fragment.models.size());

        fragment.rotateButton.performClick();
        // Lets 500 ms of delayed main-looper work run before the floating button is pressed. The
        // one rotate click acts on the first photo only, so back[0] reads 90 degrees and back[1]
        // stays at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        fragment.fabButton.performClick();
        idle();

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent data = shadowOf(crop).getResultIntent();
        CropNRotateModel[] back = Utils.getParcelableArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
        assertEquals(2, back.length);
        assertEquals(first, back[0].uriPair.source.uri);
        assertEquals(90, back[0].cropNRotate.rotateDegrees);
        assertEquals(0, back[1].cropNRotate.rotateDegrees);

        // Delivers the crop's result to the chooser against the same intent it started, and the
        // chooser then passes both models on to its own caller and finishes.
        shadowOf(chooser).receiveResult(forResult.intent, Activity.RESULT_OK, data);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(2, Utils.getParcelableArray(shadowOf(chooser).getResultIntent().getExtras(),
                CropNRotateModel.TAG, CropNRotateModel[].class).length);
    }

    @Test
    public void withoutACallerTheCropStartsProcessingAndOpensTheResult() throws Exception {
        Uri photo = NewPhotoChooserActivityTest.Gallery.add(64, 48, Color.RED);
        // No calling activity is set here, and a single photo is passed, so the plain
        // CropNRotateFragment is expected rather than the multi-photo one.
        Intent intent = CropNRotateActivity.createCropIntent(app, 5.0, NewPhotoChooserActivityTest.template(44, 1), 1, picked(photo));
        CropNRotateActivityPortrait crop = Robolectric.buildActivity(CropNRotateActivityPortrait.class, intent).setup().get();
        idle();
        CropNRotateFragment fragment = cropFragment(crop);
        assertEquals(CropNRotateFragment.class, fragment.getClass());

        fragment.fabButton.performClick();
        idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        // The started component is compared through its superclass because the screen that opens
        // is a subclass of ResultActivity.
        assertEquals(ResultActivity.class, Class.forName(next.getComponent().getClassName()).getSuperclass());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void withUploadTheCropWaitsForTheServersCopies() throws Exception {
        Uri first = NewPhotoChooserActivityTest.Gallery.add(64, 48, Color.RED);
        Uri second = NewPhotoChooserActivityTest.Gallery.add(48, 64, Color.BLUE);
        CacheAndUpload uploader = Robolectric.buildService(CacheAndUpload.class).create().get();
        // Registers the real service's binder, so a bindService call for CacheAndUpload during the
        // test connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheAndUpload.class),
                uploader.onBind(null));
        Intent intent = CropNRotateActivity.createCropIntentWithUpload(app, 6.0,
                NewPhotoChooserActivityTest.template(45, 2), 2, picked(first, second), true);
        CropNRotateActivityPortrait crop = Robolectric.buildActivity(CropNRotateActivityPortrait.class, intent).setup().get();
        idle();

        cropFragment(crop).fabButton.performClick();
        // Polls until the crop screen finishes, because finishing waits on the upload rather than
        // happening inside the click.
        Start.waitFor("the crop screen to close", crop::isFinishing);

        CropNRotateModel[] back = Utils.getParcelableArray(shadowOf(crop).getResultIntent().getExtras(),
                CropNRotateModel.TAG, CropNRotateModel[].class);
        // Each returned model must carry a remote uri whose file the test server holds, and the
        // recent-image store must map the photo's source uri to that same remote uri.
        for (CropNRotateModel model : back) {
            String remote = model.uriPair.remote.uri.toString();
            assertNotNull("the server keeps " + remote, Start.server.getFile(remote));
            assertEquals(remote, RecentImageSource.getInstance(app).getRemote(model.uriPair.source.uri).uri.toString());
        }
        // On this path the result goes back through the result intent, and no activity, result
        // screen included, is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
