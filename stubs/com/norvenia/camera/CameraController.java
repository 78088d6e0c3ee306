package com.norvenia.camera;

import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera engine stand-in (the camera library is not served): runs one camera at a time on its
 * preview. Once the engine has found the cameras it posts ControllerReadyEvent (NoSuchCameraEvent
 * when there are none); start opens the current camera on its preview, stop closes it, and a
 * pending switch or flash change is applied when the camera has closed.
 */
public class CameraController implements CameraView.StateCallback {
    public static final String TAG = "CameraController";

    public final FocusMode focusMode;
    public final ResultReceiver resultReceiver;
    public final boolean allowChangeFlashMode;
    public final boolean isVideo;

    public CameraEngine engine;
    public List<CameraDescriptor> cameras;
    public List<CameraView> cameraViews;
    public final Map<CameraDescriptor, CameraView> previewMap = new HashMap<>();
    public CameraSession session;
    public int currentCamera = -1;
    public boolean switchPending;
    public boolean flashChangePending;
    private boolean opening;

    public CameraController(FocusMode focusMode, ResultReceiver resultReceiver, boolean allowChangeFlashMode, boolean isVideo) {
        this.focusMode = focusMode;
        this.resultReceiver = resultReceiver;
        this.allowChangeFlashMode = allowChangeFlashMode;
        this.isVideo = isVideo;
    }

    public int getNumberOfCameras() {
        return cameras == null ? 0 : cameras.size();
    }

    /**
     * The preview of a camera: the views are given out to the cameras in their order.
     */
    public CameraView getPreview(CameraDescriptor descriptor) {
        CameraView view = previewMap.get(descriptor);
        if (view == null && cameraViews != null && cameras != null) {
            int index = cameras.indexOf(descriptor);
            if (index >= 0 && index < cameraViews.size()) {
                view = cameraViews.get(index);
                previewMap.put(descriptor, view);
            }
        }
        return view;
    }

    public boolean supportsFlash() {
        return session != null && session.descriptor.hasFlash;
    }

    public void start() {
        if (session != null || opening || cameras == null || cameras.isEmpty() || engine == null) {
            return;
        }
        if (currentCamera < 0 || currentCamera >= cameras.size()) {
            currentCamera = 0;
        }
        CameraDescriptor descriptor = cameras.get(currentCamera);
        CameraView preview = getPreview(descriptor);
        if (preview == null || !preview.isAvailable()) {
            // onReady starts it once the preview can show
            return;
        }
        preview.setVisibility(View.VISIBLE);
        FlashMode flashMode = engine.flashModes == null || engine.flashModes.isEmpty() || !descriptor.hasFlash
                ? FlashMode.OFF : engine.flashModes.get(0);
        opening = true;
        session = new CameraSession(descriptor, flashMode, preview);
        engine.open(session);
    }

    public void stop() throws Exception {
        CameraSession closing = session;
        if (closing == null) {
            return;
        }
        session = null;
        opening = false;
        engine.close(closing);
    }

    public void reportError(int code, Exception e) {
        Log.e(TAG, "camera error " + code, e);
    }

    @Override
    public void onReady(CameraView view) {
        if (session == null && cameras != null && currentCamera >= 0 && currentCamera < cameras.size()
                && getPreview(cameras.get(currentCamera)) == view) {
            start();
        }
    }

    @Override
    public void onDestroyed(CameraView view) {
        if (session != null && session.preview == view) {
            try {
                stop();
            } catch (Exception e) {
                reportError(3494, e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraEngine.CameraDescriptorsEvent event) {
        if (event.engine != engine) return;
        cameras = event.descriptors;
        if (currentCamera < 0 || currentCamera >= cameras.size()) {
            currentCamera = 0;
        }
        if (cameras.isEmpty()) {
            CameraFragment.bus.post(new NoSuchCameraEvent());
        } else {
            CameraFragment.bus.post(new ControllerReadyEvent(this));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraEngine.OpenedEvent event) {
        opening = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraEngine.ClosedEvent event) {
        if (cameraViews == null || cameras == null || !cameraViews.contains(event.session.preview)) return;
        if (switchPending) {
            switchPending = false;
            currentCamera = (currentCamera + 1) % cameras.size();
            start();
        } else if (flashChangePending) {
            flashChangePending = false;
            if (engine.flashModes != null && engine.flashModes.size() > 1) {
                engine.flashModes.add(engine.flashModes.remove(0));
            }
            start();
        }
    }

    // region events

    public static class NoSuchCameraEvent {
    }

    public static class ControllerReadyEvent {
        public final CameraController controller;

        public ControllerReadyEvent(CameraController controller) {
            this.controller = controller;
        }
    }

    public static class ControllerDestroyedEvent {
        public final CameraController controller;

        public ControllerDestroyedEvent(CameraController controller) {
            this.controller = controller;
        }
    }

    // endregion
}
