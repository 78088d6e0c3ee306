package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The web editor's chooser (the embeddable ConstructorPhotoChooserFragment in its own screen):
 * a picked photo comes back to the caller uploaded, directly or through the crop screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPhotoChooserActivityTest {
    private Application app;
    private Uri photo;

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
        photo = NewPhotoChooserActivityTest.Gallery.add(80, 60, Color.MAGENTA);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    /** Opens the chooser as the web camera screen does and taps the gallery's first photo. */
    private WebPhotoChooserActivity openAndPick(boolean showCrop) throws Exception {
        Intent intent = WebPhotoChooserActivity.createIntent(app, NewPhotoChooserActivityTest.template(47, 1),
                true, showCrop, false, false);
        WebPhotoChooserActivity activity = Robolectric.buildActivity(WebPhotoChooserActivityPortrait.class, intent)
                .setup().get();
        ConstructorPhotoChooserFragment chooser = (ConstructorPhotoChooserFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ConstructorPhotoChooserFragment.TAG);
        Start.waitFor("the gallery's photo", () -> {
            PhotoChooserPagerFragment pager = chooser.getPhotoChooserPagerFragment();
            PhotoChooserImageFragment page = pager == null ? null : (PhotoChooserImageFragment) pager.findPage(0);
            return page != null && page.recyclerView.getAdapter() != null && page.imageAdapter.getItemCount() == 1;
        });
        NewPhotoChooserActivityTest.layout(activity);
        PhotoChooserImageFragment page = (PhotoChooserImageFragment) chooser.getPhotoChooserPagerFragment().findPage(0);
        RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(
                page.rootAdapter.getItemCount() - 1);
        assertNotNull(holder);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPickedPhotoComesBackUploaded() throws Exception {
        CacheAndUpload uploader = Robolectric.buildService(CacheAndUpload.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheAndUpload.class),
                uploader.onBind(null));

        WebPhotoChooserActivity activity = openAndPick(false);
        Start.waitFor("the chooser to close", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CropNRotateModel[] models = Utils.getParcelableArray(shadowOf(activity).getResultIntent().getExtras(),
                CropNRotateModel.TAG, CropNRotateModel[].class);
        assertEquals(1, models.length);
        assertEquals(photo, models[0].uriPair.source.uri);
        assertNotNull(Start.server.getFile(models[0].uriPair.remote.uri.toString()));
    }

    @Test
    public void withCropThePhotoGoesToTheCropScreenThatUploads() throws Exception {
        WebPhotoChooserActivity activity = openAndPick(true);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropNRotateActivityPortrait.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(7684, crop.requestCode);
        assertTrue(crop.intent.getBooleanExtra("wait_for_upload", false));
        assertEquals(photo, Utils.getParcelableArray(crop.intent.getExtras(), CropNRotateModel.TAG,
                CropNRotateModel[].class)[0].uriPair.source.uri);
    }
}
