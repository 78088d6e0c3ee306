/*
 * Hosts a CameraFragment in full screen and acts as its CameraCallback, while the subclass
 * supplies the photo chooser, the tracking and what to do with the chosen images. A picture taken
 * becomes a single CropNRotateModel passed to onImagesSelected; the gallery button leads to
 * openPhotoChooser. The session id in mRequestId survives recreation through the saved state, and
 * a full permission grant rebuilds the fragment's view.
 */
package com.norvenia.camera.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.camera.CameraCallback;
import com.norvenia.camera.CameraFragment;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen camera (CameraFragment) that hands the picture taken to onImagesSelected, and
 * whose gallery button opens the screen's photo chooser. mRequestId is the session id of the
 * next selection.
 */
public abstract class CameraPhotoChooserActivity extends BaseActivity implements CameraCallback {
    public static final String TAG = UtilsCommon.getTag(CameraPhotoChooserActivity.class);
    public static final int REQUEST_PERMISSIONS = 3412;
    public static final String EXTRA_REQUEST_ID = "camera_request_id";

    public double mRequestId;
    /**
     * Which camera took the last picture, set before onImagesSelected is called.
     */
    public boolean mIsLastFacingFront;

    public abstract void onSelectPhotoTapped(boolean isClick);

    public abstract void openPhotoChooser();

    public abstract void onImagesSelected(List<CropNRotateModel> photoPathList);

    public abstract void trackPhotoSourced(Uri uri, String source);

    public abstract void trackFaceCheckStart(Context context, Uri uri);

    /**
     * The image shown over the camera preview, or null.
     */
    public Uri getCameraOverlayUri() {
        return null;
    }

    public int getStatusBarColor(Context context) {
        return getPrimaryDarkColor(context);
    }

    /**
     * Marks a screen opened with the chosen photos as started from the camera.
     */
    public void prepareActivityIntent(Intent intent) {
        intent.putExtra("from_camera", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_photo_chooser);
        setStatusBarColor2(getStatusBarColor(this));
        // A fresh session id is made when there is no saved state or the saved state holds no id;
        // the same call serves as the fallback in both cases.
        mRequestId = savedInstanceState != null
                ? savedInstanceState.getDouble(EXTRA_REQUEST_ID, BaseEvent.newSessionId())
                : BaseEvent.newSessionId();

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the restored fragment is already in the container, so adding only when
        // it is empty keeps a single camera; commitNow makes the fragment present before onCreate
        // returns.
        if (fm.findFragmentById(R.id.camera_fragment_container) == null) {
            fm.beginTransaction().add(R.id.camera_fragment_container, new CameraFragment(), CameraFragment.logTag).commitNow();
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs for both a new and a restored fragment, so the callback is set again on each
        // attach.
        if (fragment instanceof CameraFragment) {
            ((CameraFragment) fragment).callback = this;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble(EXTRA_REQUEST_ID, mRequestId);
    }

    // region CameraCallback

    @Override
    public boolean hasPermissions(String... permissions) {
        return PermissionHelper.hasPermissions(this, permissions);
    }

    @Override
    public boolean checkPermissions(boolean request, String[] permissions) {
        return PermissionHelper.checkAndRequest(this, REQUEST_PERMISSIONS, request, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's own request counts; an empty result, as for a cancelled request, or a
        // destroyed activity ends here.
        if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0 || UtilsCommon.isDestroyed(this)) return;
        // If any permission was refused, the fragment is left as it is.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        // the preview is made again now that the camera may be opened
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.camera_fragment_container);
        if (fragment instanceof CameraFragment) {
            // Two separate commits: the detach must finish, tearing down the view, before the
            // attach creates it again.
            getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        }
    }

    @Override
    public Uri getOverlayUri() {
        return getCameraOverlayUri();
    }

    @Override
    public void openGallery() {
        // Ignored once the activity is destroyed; otherwise the tap is reported before the chooser
        // opens.
        if (UtilsCommon.isDestroyed(this)) return;
        onSelectPhotoTapped(true);
        openPhotoChooser();
    }

    @Override
    public void onControlClick() {
        // the camera is already shown in full here
    }

    @Override
    public void onPhotoTaken(Uri uri, boolean frontCamera) {
        // A null uri means there is no picture to pass on, so nothing is tracked.
        if (UtilsCommon.isDestroyed(this) || uri == null) return;
        mIsLastFacingFront = frontCamera;
        trackPhotoSourced(uri, "camera");
        trackFaceCheckStart(getApplicationContext(), uri);
        List<CropNRotateModel> models = new ArrayList<>(1);
        // Only the uri is known for a camera picture; the other parts of the pair are left null.
        models.add(new CropNRotateModel(new ImageUriPair(uri, null, null, null)));
        onImagesSelected(models);
    }

    // endregion
}
