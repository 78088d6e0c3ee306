/*
 * Hosts a camera screen: it builds a camera controller and engine, lays out one preview view per
 * camera, and turns control taps into engine calls such as taking a picture, changing flash or
 * switching cameras. The controller, the engine and this fragment talk through the static event
 * bus: the engine reports opened cameras, taken pictures and failures, and the fragment reacts on
 * the main thread. The bus registration follows onStart and onStop, while the controller is
 * registered in startCamera and unregistered when it is replaced or destroyed. Taken pictures are
 * written to a file on a background executor and handed to the callback as a file Uri. An inner
 * tutorial controller cycles hint items with downloaded images on its own thread, and waits for
 * Wi-Fi when the images cannot be loaded.
 */
package com.norvenia.camera;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

public class CameraFragment extends ToolbarFragment {

    /**
     * Serves as the log tag and also as the name of the private SharedPreferences file that holds
     * the saved flash mode.
     */
    public static final String logTag = UtilsCommon.getTag(CameraFragment.class);

    /**
     * One bus per process, static, so controllers, engines and any fragment instance exchange
     * camera events through it; fragment subscribers only receive events between onStart and
     * onStop.
     */
    public static final EventBus bus = new EventBus();

    /**
     * Preference key holding the ordinal of the last flash mode, written by updateControls and
     * read back by startCamera.
     */
    private static final String PREFS_FLASH_MODE = "flash_mode";

    public ImageView flashButton;
    public ImageView switchButton;
    public ImageView makePhotoButton;

    /**
     * Passed to every CameraView in setupPreviews; startCamera resets it to false before previews
     * are built.
     */
    public boolean mirror = false;
    /**
     * True when the controller reports more than one camera; gates the switch button in
     * updateControls.
     */
    public boolean multiCamera = false;

    public TextView galleryControl;
    public TextView galleryControlNoPerms;
    public View permissionView;
    public View progressView;
    public ProportionalFrameLayout proportionalLayout;
    public ViewGroup previewStack;
    public ImageSwitcher previewOverlay;
    public CameraController controller;
    public CameraCallback callback;
    public CameraTutorialController tutorialController;
    /**
     * Color resource for control tints, resolved from the theme in onCreateView with a built-in
     * fallback.
     */
    public int controlColorRes;

    /**
     * Engine failures of this kind, a missing camera and a destroyed controller all end in the
     * same busy toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(@SuppressWarnings("unused") CameraEngine.CameraTwoGenericEvent event) {
        showBusyMessage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(@SuppressWarnings("unused") CameraController.NoSuchCameraEvent event) {
        showBusyMessage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(@SuppressWarnings("unused") CameraController.ControllerDestroyedEvent event) {
        showBusyMessage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(@SuppressWarnings("unused") CameraEngine.DeepImpactEvent event) {
        showBusyMessage();
    }

    /**
     * Replaces any running controller with a new one and configures its engine; previews are built
     * later, once the controller reports it is ready or from onCreateView when cameras are already
     * known.
     */
    public void startCamera() {
        // progressView is only set in onCreateView, so a null value means the view does not exist
        // yet and nothing here can be shown.
        if (UtilsCommon.isDead(this) || progressView == null) return;

        setGalleryVisible(false);
        progressView.setVisibility(View.VISIBLE);
        permissionView.setVisibility(View.GONE);
        makePhotoButton.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);

        previewStack.setVisibility(View.VISIBLE);

        if (null != previewOverlay) {
            previewOverlay.setVisibility(View.VISIBLE);
            previewOverlay.setOnTouchListener(touchListener);
        }

        // The result receiver posts to the main looper, so controller results come back on the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        ResultReceiver rr = new ResultReceiver(handler);

        FocusMode focusMode = FocusMode.CONTINUOUS;

        CameraController newController = new CameraController(focusMode, rr, true, false);

        // Keeps the index of the camera in use, so a restart (for example after permission is
        // granted in onResume) stays on the same camera rather than falling back to the default.
        int selectedPosition = -1;
        if (this.controller != null) {
            selectedPosition = controller.currentCamera;
            // The old controller is unregistered before it is stopped, so its stop does not
            // deliver bus events to it any more.
            bus.unregister(controller);
            try {
                controller.stop();
            } catch (Exception e) {
                Log.e(CameraFragment.class.getSimpleName(), "Exception stopping controller", e);
            }
        }

        this.controller = newController;

        if (selectedPosition > -1) {
            this.controller.currentCamera = selectedPosition;
        }

        mirror = false;

        Facing CAMERA_FACE = Facing.FRONT;

        // Asks for the front camera, but with facingExactMatch false so another camera can be
        // accepted when no front one exists.
        CameraSelectionCriteria frontCamera = new CameraSelectionCriteria();
        frontCamera.facing = CAMERA_FACE;
        frontCamera.facingExactMatch = false;

        boolean ENABLE_INTERACTIVE_ZOOM = false;
        CameraEngine.ID engineId = CameraEngine.ID.CLASSIC;
        CameraEngine engine = newController.engine = CameraEngine.buildInstance(getActivity(), engineId);

        // Registered before descriptors load, so events raised while loading reach the new
        // controller.
        bus.register(newController);

        engine.loadCameraDescriptors(frontCamera);
        engine.interactiveZoom = ENABLE_INTERACTIVE_ZOOM;

        Context ctx = getContext();

        // Flash modes in cycle order; the engine steps through this list, so its first entry
        // becomes the starting mode.
        List<FlashMode> flashModes = new ArrayList<>(Arrays.asList(FlashMode.AUTO, FlashMode.ALWAYS, FlashMode.OFF));

        FlashMode mode = FlashMode.AUTO;
        // A missing preference yields 3; any value outside the enum range leaves mode at AUTO.
        int saved = ctx.getSharedPreferences(logTag, Context.MODE_PRIVATE).getInt(PREFS_FLASH_MODE, 3);
        if (saved >= 0 && saved < FlashMode.values().length) {
            mode = FlashMode.values()[saved];
        }

        // rotate the list so that the saved mode comes first
        for (int i = 0; i < flashModes.size(); i++) {
            // The loop runs exactly size times and moves the head to the tail until the saved mode
            // leads: for OFF, [AUTO, ALWAYS, OFF] becomes [ALWAYS, OFF, AUTO] and then [OFF, AUTO,
            // ALWAYS], where it stops; a mode absent from the list gets three moves and ends in
            // the original order.
            if (flashModes.get(0) != mode) {
                flashModes.add(flashModes.remove(0));
            }
        }

        engine.flashModes = flashModes;
    }

    /**
     * Needs a controller whose camera count is known, and a preview stack whose first child is a
     * CameraView from the layout; that view serves camera 0 and one more full-size view is added
     * per extra camera.
     */
    public final void setupPreviews() {
        LinkedList<CameraView> previews = new LinkedList<>();

        CameraView first = (CameraView) previewStack.getChildAt(0);
        first.setMirror(mirror);

        previews.add(first);

        for (int i = 1; i < this.controller.getNumberOfCameras(); i++) {
            CameraView next = new CameraView(getActivity());
            // Extra previews start invisible so only the current camera's preview shows; they are
            // stacked centered over the first one.
            next.setVisibility(View.INVISIBLE);
            next.setMirror(mirror);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            previewStack.addView(next, params);
            previews.add(next);
        }

        multiCamera = this.controller.getNumberOfCameras() > 1;
        this.controller.cameraViews = previews;
        // Cleared so that mappings left from an earlier set of views do not survive the new list.
        this.controller.previewMap.clear();
        for (CameraView preview : previews) {
            // Each preview reports surface state to the controller, which is started only after
            // every view is wired.
            preview.setStateCallback(this.controller);
        }
        this.controller.start();
    }

    /**
     * Re-enables the controls after a picture; posted with a delay from the picture handler and
     * cancelled by any updateControls call, since that removes it first.
     */
    public Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            if (!UtilsCommon.isDead(CameraFragment.this)) {
                setControlsEnabled(CameraFragment.this, true);
            }
        }
    };

    /**
     * Inflates the theme-chosen layout, wires all controls, and then either starts the camera or
     * shows the permission screen depending on what the callback reports.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();
        Context context = getContext();

        TypedValue inflateIdTypedValue = new TypedValue();
        // A zero resourceId means the theme does not set the attribute, so the full-preview layout
        // is used.
        context.getTheme().resolveAttribute(R.attr.cameraPreviewLayoutId, inflateIdTypedValue, true);
        int inflateId = inflateIdTypedValue.resourceId;
        if (inflateId == 0) {
            inflateId = R.layout.camera_fragment_cam_preview_full;
        }

        View view = inflater.inflate(inflateId, container, false);

        TypedValue controlColorTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.cameraControlBtnColorResId, controlColorTypedValue, true);
        controlColorRes = controlColorTypedValue.resourceId;
        if (controlColorRes == 0) {
            controlColorRes = R.color.camera_control_btn;
        }

        proportionalLayout = (ProportionalFrameLayout) view.findViewById(R.id.proportionalFrameLayout);
        previewStack = (ViewGroup) view.findViewById(R.id.cwac_cam2_preview_stack);

        progressView = view.findViewById(R.id.cwac_cam2_progress);

        // The indeterminate drawable is tinted in place with SRC_IN, so only its shape keeps and
        // its color is replaced.
        Drawable progressDrawable = ((ProgressBar) progressView).getIndeterminateDrawable();
        if (progressDrawable != null) {
            progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
        }

        View closeButton = view.findViewById(R.id.close_button);
        if (closeButton != null) {
            // The activity is captured at creation time; the isDead check keeps a late tap from
            // finishing it after the fragment has gone.
            closeButton.setOnClickListener(v -> {
                if (!UtilsCommon.isDead(CameraFragment.this)) activity.finish();
            });
        }

        previewOverlay = (ImageSwitcher) view.findViewById(R.id.preview_overlay);

        // Without a callback, or with an empty Uri, the overlay stays empty.
        Uri snappedUri = callback != null ? callback.getOverlayUri() : null;
        if (null != previewOverlay && !UtilsCommon.isEmpty(snappedUri)) {
            // An ImageSwitcher holds its views as children; the image goes into the first child
            // only.
            Glide.with(this).load(snappedUri).into((ImageView) previewOverlay.getChildAt(0));
        }

        permissionView = view.findViewById(R.id.permission_camera);

        ImageView controlInfoButton = (ImageView) view.findViewById(R.id.control_info);
        ImageView controlHelpButton = (ImageView) view.findViewById(R.id.control_help);

        controlInfoButton.setVisibility(View.GONE);
        controlHelpButton.setVisibility(View.GONE);

        tutorialController = new CameraTutorialController(
                Glide.with(this),
                view,
                Settings.getNeuroCameraTutorial(context)
        );

        makePhotoButton = (ImageView) view.findViewById(R.id.control_make_photo);
        flashButton = (ImageView) view.findViewById(R.id.control_flash);
        switchButton = (ImageView) view.findViewById(R.id.control_switch);

        // Info and help are hidden above but tinted anyway; the shutter button keeps its own
        // colors and gets no tint.
        controlInfoButton.setImageTintList(getResources().getColorStateList(controlColorRes));
        controlHelpButton.setImageTintList(getResources().getColorStateList(controlColorRes));
        flashButton.setImageTintList(getResources().getColorStateList(controlColorRes));
        switchButton.setImageTintList(getResources().getColorStateList(controlColorRes));

        makePhotoButton.setOnClickListener(clickListener);
        flashButton.setOnClickListener(clickListener);
        switchButton.setOnClickListener(clickListener);
        view.findViewById(R.id.permission_camera_button).setOnClickListener(clickListener);

        galleryControl = (TextView) view.findViewById(R.id.gallery_control);
        galleryControlNoPerms = (TextView) view.findViewById(R.id.gallery_control_no_perms);

        // Both the normal and the no-permission gallery controls share this listener.
        View.OnClickListener listener = v -> {
            if (!UtilsCommon.isDead(CameraFragment.this) && callback != null) {
                callback.openGallery();
            }
        };
        galleryControl.setOnClickListener(listener);
        if (galleryControlNoPerms != null) {
            galleryControlNoPerms.setOnClickListener(listener);
        }

        // Runs the same path as being shown, then updateControls(false) disables the controls
        // until the camera reports it is open.
        onHiddenChanged(false);

        updateControls(false);

        // Both camera and storage must be granted to start; a missing callback counts as no
        // permission.
        boolean hasPermissions = callback != null && callback.hasPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermissions) {
            startCamera();
        } else {
            // Without permission, the permission panel replaces the camera controls and the
            // gallery control switches to its no-permission variant.
            setGalleryVisible(true);
            permissionView.setVisibility(View.VISIBLE);
            makePhotoButton.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        // Previews are built here only when the engine already knows its cameras; otherwise the
        // ControllerReadyEvent handler builds them.
        if (controller != null && controller.getNumberOfCameras() > 0) {
            setupPreviews();
        }

        return view;
    }

    /**
     * Layouts without the no-permission gallery control keep the normal one as it is.
     */
    public final void setGalleryVisible(boolean visible) {
        if (galleryControlNoPerms != null) {
            galleryControlNoPerms.setVisibility(visible ? View.VISIBLE : View.GONE);
            galleryControl.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public View.OnTouchListener touchListener;

    /**
     * Each tap first tells the callback, then acts by which view was tapped; every action needs a
     * live fragment and a callback.
     */
    public View.OnClickListener clickListener = v -> {
        if (UtilsCommon.isDead(CameraFragment.this) || callback == null) return;
        callback.onControlClick();

        if (v == makePhotoButton) {
            // Storage permission is checked before capture because the picture is later written to
            // public storage.
            if (callback.checkPermissions(true, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                // Controls stay disabled during capture; the picture handler re-enables them three
                // seconds after the picture arrives.
                updateControls(false);

                PictureTransaction parameters = new PictureTransaction(null);
                if (controller.session == null) {
                    return;
                }
                controller.engine.takePicture(controller.session, parameters);
            }
        } else if (v == flashButton) {
            // Flash and camera switches are done by stopping the controller with a pending flag
            // set; the spinner and disabled controls cover the gap until the next OpenedEvent
            // enables them again.
            progressView.setVisibility(View.VISIBLE);
            updateControls(false);

            try {
                if (controller.session != null) {
                    // The flag is set before stop() so it is already in place while the controller
                    // stops.
                    controller.flashChangePending = true;
                    controller.stop();
                }
            } catch (Exception e) {
                controller.reportError(3495, e);
                Log.e(CameraFragment.class.getSimpleName(), "Exception switching flash", e);
            }

        } else if (v == switchButton) {
            progressView.setVisibility(View.VISIBLE);
            updateControls(false);

            try {
                if (controller.session != null) {
                    // The preview of the camera being left is hidden first, so it is not visible
                    // over the preview of the next camera.
                    controller.getPreview(controller.session.descriptor).setVisibility(View.INVISIBLE);
                    controller.switchPending = true;
                    controller.stop();
                }
            } catch (Exception e) {
                controller.reportError(3495, e);
                Log.e(CameraFragment.class.getSimpleName(), "Exception switching camera", e);
            }
        } else if (v.getId() == R.id.permission_camera_button) {
            // Only camera permission is requested here; storage is requested at the first capture.
            callback.checkPermissions(true, new String[]{Manifest.permission.CAMERA});
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(CameraEngine.PictureTakenEvent event) {
        if (UtilsCommon.isDead(this)) return;

        // Controls re-enable three seconds after the picture arrives, unless updateControls runs
        // first and removes this runnable.
        makePhotoButton.postDelayed(enableRunnable, 3000L);

        ImageContext ctx = event.imageContext;

        if (ctx != null) {

            byte[] data = ctx.data;

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreepyArtist");
            // A unique name is picked on the main thread before the write starts, so the file
            // cannot change while the task runs.
            final File f = Storage.createUniqueFile(dir);

            // Whether the front camera was used is read now, while the session is current, as the
            // controller may have changed when the task ends.
            final boolean frontCamera = this.controller != null
                    && this.controller.session != null
                    && this.controller.session.descriptor != null
                    && this.controller.session.descriptor.isFrontFacing();

            new AsyncTask<Void, Void, Throwable>() {
                @Override
                protected Throwable doInBackground(Void... voids) {
                    // Any failure is returned rather than thrown, so onPostExecute can choose
                    // between the callback and an error toast.
                    FileOutputStream fos = null;
                    Throwable ex = null;
                    try {
                        fos = new FileOutputStream(f);
                        fos.write(data);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ex = e;
                    }
                    // The stream is closed on success and on failure alike; it can be null if
                    // opening failed.
                    UtilsCommon.closeSilently(fos);
                    return ex;
                }

                @Override
                protected void onPostExecute(Throwable ex) {
                    // The write can outlive the fragment, so nothing is reported to a dead one.
                    if (UtilsCommon.isDead(CameraFragment.this)) return;

                    if (ex == null) {
                        Uri uri = Uri.fromFile(f);
                        if (callback != null) {
                            callback.onPhotoTaken(uri, frontCamera);
                        }
                    } else {
                        Utils.showToast(getContext(), R.string.error_local_file_not_created, ToastType.ERROR);
                    }
                }
            }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            // The event is posted before the controller is unregistered, so its own subscribers
            // still receive it.
            bus.post(new CameraController.ControllerDestroyedEvent(controller));
            bus.unregister(controller);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraController.ControllerReadyEvent event) {
        // Ready events from controllers replaced in startCamera are ignored; only the current
        // controller gets previews.
        if (event.controller == controller) {
            setupPreviews();
        }
    }

    /**
     * Static entry point that forwards to updateControls on the given fragment.
     */
    public static void setControlsEnabled(CameraFragment cameraFragment, boolean enabled) {
        cameraFragment.updateControls(enabled);
    }

    /**
     * Sets the enabled state of the three camera buttons and, when enabling, shows and saves the
     * current flash mode.
     */
    public final void updateControls(boolean enabled) {

        FlashMode mFlashMode = controller == null || controller.session == null ? null
                : controller.session.flashMode;

        // Any delayed re-enable is cancelled so it cannot override the state set now.
        makePhotoButton.removeCallbacks(enableRunnable);
        makePhotoButton.setEnabled(enabled);
        // Flash needs a controller whose camera supports it; switching needs more than one camera.
        flashButton.setEnabled(enabled && controller != null && controller.supportsFlash());
        switchButton.setEnabled(enabled && multiCamera);

        if (enabled && controller != null) {
            // OFF and AUTO have their own icons; ALWAYS or a null mode (no session) both show the
            // flash-on icon.
            int resource = mFlashMode == FlashMode.OFF ? R.drawable.camera_ic_flash_off
                    : mFlashMode == FlashMode.AUTO ? R.drawable.camera_ic_flash_auto : R.drawable.camera_ic_flash_on;

            if (controller.supportsFlash() && mFlashMode != null) {
                // The ordinal saved here is what startCamera reads back to pick the first mode in
                // the flash cycle.
                getContext().getSharedPreferences(logTag, Context.MODE_PRIVATE)
                        .edit().putInt(PREFS_FLASH_MODE, mFlashMode.ordinal()).apply();
            }

            flashButton.setImageResource(resource);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraEngine.OpenedEvent event) {
        if (event.exception == null) {
            progressView.setVisibility(View.GONE);
            updateControls(true);
            // Clears any touch listener on the preview stack once the camera is running.
            previewStack.setOnTouchListener(null);
            if (callback != null) {
                callback.onCameraOpened();
            }
        } else {
            controller.reportError(3491, event.exception);
            showBusyMessage();
        }
    }

    public void showBusyMessage() {
        if (UtilsCommon.isDead(this)) return;
        Utils.showToast(getContext(), R.string.error_camera_busy, ToastType.ERROR);
    }

    @Override
    public void onStop() {
        if (controller != null) {
            // The spinner is shown so the screen shows loading until the camera opens again after
            // onStart.
            progressView.setVisibility(View.VISIBLE);
            try {
                controller.stop();
            } catch (Exception e) {
                controller.reportError(3494, e);
                Log.e(CameraFragment.class.getSimpleName(), "Exception stopping controller", e);
            }
        }

        if (controller != null) {
            try {
                controller.stop();
            } catch (Exception e) {
                controller.reportError(3494, e);
                Log.e(CameraFragment.class.getSimpleName(), "Exception stopping controller", e);
            }
        }

        // After this, engine events such as opened cameras or taken pictures are not delivered to
        // this fragment until onStart registers it again.
        bus.unregister(this);
        if (tutorialController != null) {
            // Sets the tutorial's stop flag and drops its network receiver; the tutorial thread
            // ends at its next check.
            tutorialController.stop();
        }
        super.onStop();
    }

    /**
     * Registers for bus events, rebuilds previews when none exist, restarts the controller when
     * the current camera's preview surface is available, and starts the tutorial.
     */
    @Override
    public void onStart() {
        super.onStart();

        bus.register(this);

        if (controller != null) {
            if (controller.getNumberOfCameras() > 0) {
                // Previews are set up only when both the view list and the preview map are empty,
                // so an existing set is not added twice.
                if (!((controller.cameraViews != null && controller.cameraViews.size() > 0)
                        || (controller.previewMap != null && controller.previewMap.size() > 0))
                    ) {
                    setupPreviews();
                }
            }

            List<CameraDescriptor> cameras = controller.cameras;
            // When the surface is not available yet, the controller is not started here.
            if (cameras != null && controller.getPreview(cameras.get(controller.currentCamera)).isAvailable()) {
                controller.start();
            }
        }

        if (tutorialController != null) {
            tutorialController.startTutorial();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permissionView != null && permissionView.getVisibility() == View.VISIBLE) {
            int permitted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            if (permitted == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again re-enables the controls; hiding leaves them as they are.
        if (!hidden) {
            updateControls(true);
        }
    }

    /**
     * Cycles the tutorial items on a background thread: each item's title, two hints and two
     * images are shown for its duration while the next item's images download. Image failures
     * while offline leave a Wi-Fi receiver in place that restarts the cycle once Wi-Fi connects.
     */
    public class CameraTutorialController {

        public final Handler handler = new Handler(Looper.getMainLooper());
        public final RequestManager glide;
        public final TextView title;
        public final View content;
        public final TextView hintNo;
        public final TextView hintYes;
        public final ImageView hintImageNo;
        public final ImageView hintImageYes;
        public final Settings.PhotoChooserItem.NeuroCameraTutorial[] tutorials;
        /**
         * Starts true, so no work is done before startTutorial; volatile because the tutorial
         * thread, the main thread and the receiver all read it.
         */
        public volatile boolean stopped = true;
        public volatile boolean receiverRegistered = false;
        /**
         * Index of the item being loaded or shown; it persists across restarts, so a restarted
         * cycle resumes at the item that failed.
         */
        public int tutorialIndex;
        /**
         * Identifies the current tutorial thread; an older thread that sees another thread here
         * stops looping.
         */
        private volatile Thread tutorialThread;
        public final IntentFilter wifiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a Wi-Fi connection while the tutorial is still running restarts it; the
                // receiver unregisters itself first so a restart registers at most one fresh copy.
                if (UtilsCommon.isWifiConnected(context) && !stopped) {
                    context.unregisterReceiver(networkReceiver);
                    receiverRegistered = false;
                    startTutorial();
                }
            }
        };


        public CameraTutorialController(RequestManager glide,
                                        View root, Settings.PhotoChooserItem.NeuroCameraTutorial[] tutorials) {
            this.title = (TextView) root.findViewById(R.id.tutorial_title);
            this.content = root.findViewById(R.id.tutorial_content);
            this.hintNo = (TextView) root.findViewById(R.id.tutorial_hint_no);
            this.hintYes = (TextView) root.findViewById(R.id.tutorial_hint_yes);
            this.hintImageNo = (ImageView) root.findViewById(R.id.tutorial_hint_image_no);
            this.hintImageYes = (ImageView) root.findViewById(R.id.tutorial_hint_image_yes);
            this.glide = glide;
            this.tutorials = tutorials;
        }

        /**
         * With no items both tutorial views are hidden and no thread starts; otherwise each call
         * starts a new thread that replaces the previous one.
         */
        public void startTutorial() {
            if (UtilsCommon.isEmpty(tutorials)) {
                title.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                return;
            }
            stopped = false;
            tutorialThread = new Thread() {
                @Override
                public void run() {
                    if (stopped) return;
                    Settings.PhotoChooserItem.NeuroCameraTutorial current = tutorials[tutorialIndex];
                    // The first item's images are awaited, so a failure is seen before anything is
                    // shown.
                    Pair<FutureTarget<?>, FutureTarget<?>> futures = loadImagePair(current, true);
                    if (futures == null) {
                        // When offline, the thread ends and the receiver restarts it later; when
                        // online, the failure is treated as final and the tutorial views are
                        // hidden.
                        if (registerNetworkReceiver()) {
                            return;
                        }
                        if (stopped) return;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted runnables run later on the main thread, so they check
                                // again whether the tutorial or the fragment has stopped.
                                if (stopped || UtilsCommon.isDead(CameraFragment.this)) return;
                                title.setVisibility(View.GONE);
                                content.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }

                    while (!stopped && tutorialThread == this) {
                        if (!stopped) {
                            // Copied to a final local because current is reassigned below before
                            // the posted runnable runs.
                            final Settings.PhotoChooserItem.NeuroCameraTutorial showCurrent = current;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (stopped || UtilsCommon.isDead(CameraFragment.this)) return;
                                    Context context = title.getContext();

                                    title.setText(showCurrent.text.getLocalized(context));

                                    hintNo.setText(showCurrent.textLeft.getLocalized(context));
                                    hintYes.setText(showCurrent.textRight.getLocalized(context));

                                    loadTutorialImage(CameraTutorialController.this, hintImageNo, showCurrent.imageLeftUrl);
                                    loadTutorialImage(CameraTutorialController.this, hintImageYes, showCurrent.imageRightUrl);

                                }
                            });
                        }
                        // The display time is measured from when the item is posted: a durationSec
                        // of 2.5 gives an end 2500 ms from now, and the next item's download time
                        // counts toward it.
                        long endTime = System.currentTimeMillis() + (long) (current.durationSec * 1000f);
                        int nextIndex = tutorialIndex + 1;
                        // The index wraps: with three items, index 2 moves to 3 % 3 = 0.
                        current = tutorials[tutorialIndex = nextIndex % tutorials.length];
                        // The next pair is only requested here, without waiting; its readiness is
                        // checked after the wait.
                        futures = loadImagePair(current, false);
                        if (stopped) return;
                        for (; ; ) {
                            final long waitTime = endTime - System.currentTimeMillis();
                            // Waits within 50 ms of the end are skipped; an interrupt is swallowed
                            // and the remaining time is computed again.
                            if (waitTime <= 50) {
                                break;
                            }
                            try {
                                sleep(waitTime);
                            } catch (Throwable th) {
                            }
                        }
                        if (stopped || tutorialThread != this) return;
                        // These checks block until both next images finish; when either failed,
                        // the cycle ends and the receiver is registered only if the device is
                        // offline.
                        if (!isImageReady(futures.first) || !isImageReady(futures.second)) {
                            registerNetworkReceiver();
                            return;
                        }
                    }
                }
            };
            tutorialThread.start();
        }

        // actualy starts loading images
        public Pair<FutureTarget<?>, FutureTarget<?>> loadImagePair(
                Settings.PhotoChooserItem.NeuroCameraTutorial item,
                boolean returnIfFailed
        ) {
            FutureTarget<?> future1 = requestImage(item.imageLeftUrl);
            FutureTarget<?> future2 = requestImage(item.imageRightUrl);
            // With returnIfFailed, both downloads are awaited and null means one failed; the
            // second is not awaited when the first already failed. Without it, the pair is
            // returned at once.
            if (!(returnIfFailed && (!isImageReady(future1) || !isImageReady(future2)))) {
                return new Pair<>(future1, future2);
            }
            return null;
        }

        /**
         * Blocks until the download ends, so it runs only on the tutorial thread; cancellation, a
         * thrown error or a null result all count as not ready.
         */
        public final boolean isImageReady(FutureTarget<?> future) {
            if (future.isCancelled()) {
                return false;
            }
            try {
                return future.get() != null;
            } catch (Throwable th) {
                th.printStackTrace();
                return false;
            }
        }

        /**
         * Downloads to Glide's cache only, so a later load of the same URL into a view can use the
         * cached file.
         */
        public final FutureTarget<?> requestImage(String url) {
            return glide.downloadOnly().load(url).apply(Utils.defaultGlideOptions()).submit();
        }

        /**
         * Returns true only when it registered the receiver; a stopped tutorial or a device that
         * is already online or on Wi-Fi gets none.
         */
        public boolean registerNetworkReceiver() {
            if (stopped) return false;
            Context context = getOuter().getContext();
            if (UtilsCommon.isOnline(context) || UtilsCommon.isWifiConnected(context)) {
                return false;
            }
            context.registerReceiver(networkReceiver, wifiFilter);
            return (receiverRegistered = true);
        }

        /**
         * The tutorial thread is not interrupted; it exits at its next stopped check.
         */
        public void stop() {
            stopped = true;
            if (receiverRegistered) {
                Context context = getOuter().getContext();
                // The receiver stays flagged as registered if the fragment has no context at this
                // point.
                if (context != null) {
                    context.unregisterReceiver(networkReceiver);
                    receiverRegistered = false;
                }
            }
        }

        /**
         * The file extension taken from the URL decides between GIF decoding and a center-cropped
         * bitmap; both skip Glide's transition animation.
         */
        public static void loadTutorialImage(
                CameraTutorialController parent,
                ImageView view,
                String url
        ) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (ShareHelper.isGifExtension(extension)) {
                parent.glide.as(GifDrawable.class)
                        .load(url)
                        .dontAnimate()
                        .apply(Utils.defaultGlideOptions())
                        .into(view);
            } else {
                parent.glide.asBitmap()
                        .load(url)
                        .centerCrop()
                        .dontAnimate()
                        .apply(Utils.defaultGlideOptions())
                        .into(view);
            }
        }

        /**
         * Gives the inner class's methods the fragment for its context.
         */
        private CameraFragment getOuter() {
            return CameraFragment.this;
        }

    }
}
