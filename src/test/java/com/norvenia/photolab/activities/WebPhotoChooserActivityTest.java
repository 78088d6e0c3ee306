/*
 * Robolectric tests follow a banner page's photo-chooser action from end to end. setUp adds one
 * magenta 80x60 photo to a fake gallery, grants the storage and camera permissions, saves template
 * 47 and binds an uploader service. ask opens the page, taps the action link and builds the
 * chooser from the intent the page started for a result. pick waits for the gallery grid to show
 * that photo and clicks it. uploaded hands the chooser's result back to the page and decodes the
 * file that the page's script call names, and tearDown clears the state that outlives a test.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.camera.CameraEngine;
import com.norvenia.camera.CameraFragment;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait;
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.OpeProcessorTest;
import com.norvenia.photolab.utils.Utils;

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
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A banner page asks for a photo (action://photo-chooser): the web chooser returns the photo
 * picked, or shot through its camera, uploaded, and the page gets its URL through script.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPhotoChooserActivityTest {
    private Application app;
    private Uri photo;
    /**
     * Kept so that uploaded can return to the same page that made the request.
     */
    private ActivityController<WebBannerActivityPortrait> page;
    /**
     * Set by ask and passed back by uploaded together with the chooser's result, so every test
     * must call ask first.
     */
    private ShadowActivity.IntentForResult request;
    private ServiceController<CacheAndUpload> uploader;

    /** Glide's decoding threads end with the test, so none reaches into the next one. */
    @After
    public void tearDown() {
        // Undoes what setUp and the tests leave behind: the bound uploader, every screen Start
        // tracked, and the camera scene that only the camera test sets.
        uploader.destroy();
        Start.closeScreens();
        CameraEngine.setInput(null);
        com.bumptech.glide.Glide.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        NewPhotoChooserActivityTest.createProviders(app);
        NewPhotoChooserActivityTest.Gallery.install();
        photo = NewPhotoChooserActivityTest.Gallery.add(80, 60, Color.MAGENTA);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Template 47 matches the template_id that ask puts in the action link.
        new DbHelper(app).saveTemplate(NewPhotoChooserActivityTest.template(47, 1));
        // Held in a field so that tearDown can destroy the same service.
        uploader = OpeProcessorTest.bindableUploader(app);
    }

    /** The page's photo request: its action opens the chooser for a result. */
    private WebPhotoChooserActivity ask(String query) throws Exception {
        page = WebBannerActivityTest.openPage(app, "ai-drawing__guide");
        // tap reports whether the page handled the link, and the query adds the flags a test
        // needs, such as "&show_crop=1".
        assertTrue(WebBannerActivityTest.tap(page.get(), "action://photo-chooser?template_id=47" + query));
        // The action is expected to start the chooser for a result, and that intent is what builds
        // the chooser below.
        request = shadowOf(page.get()).getNextStartedActivityForResult();
        // Start.track registers the chooser, so closeScreens in tearDown ends it.
        return Start.track(Robolectric.buildActivity(WebPhotoChooserActivityPortrait.class, request.intent).setup()).get();
    }

    /** Taps the gallery's first photo. */
    private void pick(WebPhotoChooserActivity activity) throws Exception {
        ConstructorPhotoChooserFragment chooser = (ConstructorPhotoChooserFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ConstructorPhotoChooserFragment.TAG);
        // Polls until the pager's first page has an adapter and exactly one image, the photo added
        // in setUp; before that the page or its adapter can still be null.
        Start.waitFor("the gallery's photo", () -> {
            PhotoChooserPagerFragment pager = chooser.getPhotoChooserPagerFragment();
            PhotoChooserImageFragment page = pager == null ? null : (PhotoChooserImageFragment) pager.findPage(0);
            return page != null && page.recyclerView.getAdapter() != null && page.imageAdapter.getItemCount() == 1;
        });
        // The recycler needs a size before it binds view holders, and without one
        // findViewHolderForAdapterPosition would return null.
        NewPhotoChooserActivityTest.layout(activity);
        PhotoChooserImageFragment page = (PhotoChooserImageFragment) chooser.getPhotoChooserPagerFragment().findPage(0);
        // The holder at the root adapter's last position is taken to be the photo's cell, since
        // the gallery holds just one photo.
        RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(
                page.rootAdapter.getItemCount() - 1);
        assertNotNull(holder);
        holder.itemView.performClick();
        // Runs the main-looper work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page loaded again calls photo_chosen with the URL of the upload, which holds the photo. */
    private Bitmap uploaded(Activity chooser) throws Exception {
        // The chooser only finishes after it has set its result, so comeBack below has something
        // to deliver.
        Start.waitFor("the chooser to close", chooser::isFinishing);
        // The whole script must be exactly before_shown for the page followed by photo_chosen with
        // a quoted URL, and group 1 captures that URL.
        Matcher call = Pattern.compile("before_shown\\(\"ai-drawing__guide\"\\);photo_chosen\\(\"(.+)\"\\);")
                .matcher(WebBannerActivityTest.comeBack(page, request, chooser));
        assertTrue(call.matches());
        // The URL arrives JSON-escaped, so "\/" is turned back into "/" before the stub server is
        // asked for the file's bytes.
        byte[] file = Start.server.getFile(call.group(1).replace("\\/", "/"));
        return BitmapFactory.decodeByteArray(file, 0, file.length);
    }

    @Test
    public void aPickedPhotoComesBackUploaded() throws Exception {
        WebPhotoChooserActivity activity = ask("");
        pick(activity);
        // (40, 30) is the centre of the 80x60 magenta photo.
        PortraitCameraActivityTest.assertColor(Color.MAGENTA, uploaded(activity).getPixel(40, 30));
    }

    @Test
    public void aShotThroughTheWebCameraComesBackUploaded() throws Exception {
        // The scene is set before the chooser opens, so the camera it starts shoots that scene.
        CameraEngine.setInput(PortraitCameraActivityTest.scene());
        WebPhotoChooserActivity chooser = ask("&use_neuro_camera=1");
        // With use_neuro_camera=1 the back press is expected to start the camera for a result,
        // with request code 7628.
        chooser.onBackPressed();
        ShadowActivity.IntentForResult shot = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(7628, shot.requestCode);
        WebPortraitCameraActivity camera = Start.track(Robolectric.buildActivity(WebPortraitCameraActivity.class, shot.intent).setup()).get();
        CameraFragment view = (CameraFragment) camera.getSupportFragmentManager().findFragmentByTag(CameraFragment.logTag);
        Start.waitFor("the camera to open", () -> view.makePhotoButton.isEnabled());
        // Lets six seconds of timed main-looper work run before the shutter is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        view.makePhotoButton.performClick();
        Start.waitFor("the shot uploaded", camera::isFinishing);

        // Delivers the camera's result code and intent to the chooser, as onActivityResult would.
        shadowOf(chooser).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Bitmap bitmap = uploaded(chooser);
        // The pixel one eighth across and halfway down is expected to be the scene's blue.
        PortraitCameraActivityTest.assertColor(PortraitCameraActivityTest.BLUE, bitmap.getPixel(bitmap.getWidth() / 8, bitmap.getHeight() / 2));
    }

    @Test
    public void withCropThePhotoGoesToTheCropScreenThatUploads() throws Exception {
        WebPhotoChooserActivity activity = ask("&show_crop=1");
        pick(activity);

        // With show_crop=1 the picked photo goes to the crop screen (request code 7684) and is not
        // uploaded by the chooser; wait_for_upload leaves the upload to that screen, and its first
        // model's source must be the gallery photo.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropNRotateActivityPortrait.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(7684, crop.requestCode);
        assertTrue(crop.intent.getBooleanExtra("wait_for_upload", false));
        assertEquals(photo, Utils.getParcelableArray(crop.intent.getExtras(), CropNRotateModel.TAG,
                CropNRotateModel[].class)[0].uriPair.source.uri);
    }
}
