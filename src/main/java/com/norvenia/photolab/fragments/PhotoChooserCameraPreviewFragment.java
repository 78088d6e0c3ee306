/*
 * Hosts a CameraFragment as a child and acts as its callback, turning each picture taken into a
 * one-item photo choice for the chooser client. The client is taken from the host activity in
 * onAttach, but only when it is not set already. The child gets this fragment as its callback in
 * onAttachFragment, which covers both a new child and one restored after recreation. setCollapsed
 * hides and shows the child as the app bar moves. The permission methods ask for permissions under
 * their own request code, and once every one is granted they notify the client and rebuild the
 * camera preview.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.camera.CameraCallback;
import com.norvenia.camera.CameraFragment;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

/**
 * The camera mode of the photo chooser: the camera preview (CameraFragment) under the collapsed
 * app bar. A picture taken goes to the client as a chosen photo from the "camera" source.
 */
public class PhotoChooserCameraPreviewFragment extends ToolbarFragment implements CameraCallback {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserCameraPreviewFragment.class);
    /**
     * Request code for this fragment's permission requests; onRequestPermissionsResult ignores
     * every other code.
     */
    public static final int REQUEST_PERMISSIONS = 3411;

    /**
     * Either set by the host or taken from the activity in onAttach; it can stay null, and every
     * use checks it.
     */
    public PhotoChooserPagerFragment.PhotoChooserClient client;
    /**
     * Read from the arguments in onViewCreated, so it is null until then; getOverlayUri depends on
     * it.
     */
    public TemplateModel template;
    public int previewSideSize;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A client set by the host before attach is kept.
        if (client == null && context instanceof PhotoChooserPagerFragment.PhotoChooserClient) {
            client = (PhotoChooserPagerFragment.PhotoChooserClient) context;
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Runs both for a newly added camera and for one the fragment manager restores, so the
        // callback is set again after recreation.
        if (childFragment instanceof CameraFragment) {
            ((CameraFragment) childFragment).callback = this;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_camera_preview_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        template = args.getParcelable(TemplateModel.EXTRA);
        previewSideSize = args.getInt("previewSideSize");

        FragmentManager fm = getChildFragmentManager();
        // After recreation the restored camera is already in the container, so a new one is only
        // added when none is there; commitNow makes it visible to getCameraFragment at once.
        if (fm.findFragmentById(R.id.camera_fragment_container) == null) {
            fm.beginTransaction().add(R.id.camera_fragment_container, new CameraFragment(), CameraFragment.logTag).commitNow();
        }
    }

    public final CameraFragment getCameraFragment() {
        // Returns null while this fragment is not added, or before the camera child is in its
        // container.
        Fragment fragment = isAdded() ? getChildFragmentManager().findFragmentById(R.id.camera_fragment_container) : null;
        return fragment instanceof CameraFragment ? (CameraFragment) fragment : null;
    }

    /**
     * The camera runs while the preview is not hidden by the fully expanded app bar.
     */
    public void setCollapsed(boolean collapsed, boolean expanded) {
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment == null || UtilsCommon.isDead(this)) return;
        // Hides only for expanded=true and collapsed=false; expanded=true with collapsed=true, or
        // expanded=false, shows the camera.
        boolean hide = expanded && !collapsed;
        // A transaction is only committed when the visibility actually changes.
        if (cameraFragment.isHidden() != hide) {
            if (hide) {
                // commitAllowingStateLoss lets a call made after the state was saved go through
                // without throwing; the hidden state may then not be restored.
                getChildFragmentManager().beginTransaction().hide(cameraFragment).commitAllowingStateLoss();
            } else {
                getChildFragmentManager().beginTransaction().show(cameraFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Asks for the missing ones of the permissions; true when all are granted.
     */
    public boolean checkPermissions(String... permissions) {
        // Requests the missing permissions by default.
        return checkPermissions(true, permissions);
    }

    @Override
    public boolean checkPermissions(boolean request, String[] permissions) {
        Context context = getContext();
        // When the fragment is not attached it returns false and does not ask for anything.
        if (context == null) return false;
        if (PermissionHelper.hasPermissions(context, permissions)) {
            return true;
        }
        if (request) {
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes, an empty result from a cancelled request, and a fragment
        // that is already dead.
        if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0 || UtilsCommon.isDead(this)) return;
        for (int result : grantResults) {
            // A single denied permission ends the handling: no client call and no rebuild.
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        if (client != null) {
            client.onPermissionsGranted();
        }
        // The preview is made again now that the camera may be opened.
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            // Both steps use commitNow, so the detach is finished before the attach starts.
            getChildFragmentManager().beginTransaction().detach(cameraFragment).commitNow();
            getChildFragmentManager().beginTransaction().attach(cameraFragment).commitNow();
        }
    }

    @Override
    public boolean hasPermissions(String... permissions) {
        // Returns false when the fragment is not attached.
        return getContext() != null && PermissionHelper.hasPermissions(getContext(), permissions);
    }

    @Override
    public Uri getOverlayUri() {
        // The overlay is only used for neuro portrait templates; before onViewCreated the template
        // is null and no overlay is given.
        return getContext() != null && NeuroPortraitHelper.isNeuroPortrait(template)
                ? Settings.getNeuroPortraitCameraOverlay(getContext()) : null;
    }

    @Override
    public void openGallery() {
        FragmentActivity activity = getActivity();
        // Only a NewPhotoChooserActivity host that is not destroyed can open the gallery; any
        // other host ignores the request.
        if (activity instanceof NewPhotoChooserActivity && !UtilsCommon.isDestroyed(activity)) {
            ((NewPhotoChooserActivity) activity).openPhotoGallery();
        }
    }

    /**
     * A camera control was used: the preview comes up in full.
     */
    @Override
    public void onControlClick() {
        FragmentActivity activity = getActivity();
        if (activity instanceof NewPhotoChooserActivity && !UtilsCommon.isDestroyed(activity)) {
            ((NewPhotoChooserActivity) activity).collapseAppBar();
        }
    }

    @Override
    public void onPhotoTaken(Uri uri, boolean frontCamera) {
        // The picture is dropped without notice when the fragment is dead, when there is no
        // client, or when the uri is null.
        if (UtilsCommon.isDead(this) || client == null || uri == null) return;
        ArrayList<CropNRotateModel> models = new ArrayList<>(1);
        // Only the source uri is set; cache, remote and celebrity are left empty.
        models.add(new CropNRotateModel(new ImageUriPair(uri, null, null, null)));
        // Position is 0 and no image view is passed; extra1 tells which camera took the picture.
        client.onPhotoChosen(models, "camera", null, 0, frontCamera ? "front" : "back", null, null);
    }
}
