package com.norvenia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera engine stand-in (the camera library and the device camera are not available): a device
 * with a front camera and a back camera with flash. What the cameras see is the input frame
 * (setInput; a dark frame while none is set); the open camera shows it on its CameraView, and
 * takePicture JPEG-encodes it (mirrored for the front camera, as the preview shows it).
 * Results are posted on the main thread to CameraFragment.bus, as the device's callbacks would.
 */
public class CameraEngine {

    public enum ID {
        CLASSIC,
        CAMERA2
    }

    public static final int DARK_FRAME_WIDTH = 640;
    public static final int DARK_FRAME_HEIGHT = 480;

    private static volatile Bitmap sInput;

    public final Context context;
    public final ID id;
    public boolean interactiveZoom;
    public List<FlashMode> flashModes = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraEngine(Context context, ID id) {
        this.context = context.getApplicationContext();
        this.id = id;
    }

    public static CameraEngine buildInstance(Context context, ID id) {
        return new CameraEngine(context, id);
    }

    /**
     * The frame the cameras see (null: darkness).
     */
    public static void setInput(Bitmap input) {
        sInput = input;
    }

    public static Bitmap getInput() {
        Bitmap input = sInput;
        if (input == null) {
            input = Bitmap.createBitmap(DARK_FRAME_WIDTH, DARK_FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
            input.eraseColor(Color.BLACK);
        }
        return input;
    }

    /**
     * Finds the cameras, those facing the preferred way first, and posts CameraDescriptorsEvent.
     */
    public void loadCameraDescriptors(CameraSelectionCriteria criteria) {
        List<CameraDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new CameraDescriptor(Facing.BACK, true));
        descriptors.add(new CameraDescriptor(Facing.FRONT, false));
        if (criteria != null && criteria.facing != null) {
            List<CameraDescriptor> preferred = new ArrayList<>();
            List<CameraDescriptor> others = new ArrayList<>();
            for (CameraDescriptor descriptor : descriptors) {
                (descriptor.facing == criteria.facing ? preferred : others).add(descriptor);
            }
            descriptors = preferred;
            if (!criteria.facingExactMatch) {
                descriptors.addAll(others);
            }
        }
        post(new CameraDescriptorsEvent(this, Collections.unmodifiableList(descriptors)));
    }

    public void open(CameraSession session) {
        if (session.preview == null || !session.preview.isAvailable()) {
            post(new OpenedEvent(new IllegalStateException("No preview surface")));
            return;
        }
        session.preview.setMirror(session.descriptor.isFrontFacing() || session.preview.isMirror());
        session.preview.showFrame(getInput());
        post(new OpenedEvent(null));
    }

    public void close(CameraSession session) {
        if (session.preview != null) {
            session.preview.showFrame(null);
        }
        post(new ClosedEvent(session));
    }

    public void takePicture(CameraSession session, PictureTransaction transaction) {
        Bitmap input = getInput();
        Bitmap picture = input;
        if (session.descriptor.isFrontFacing()) {
            Matrix mirror = new Matrix();
            mirror.postScale(-1f, 1f);
            picture = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), mirror, false);
        } else if (input.getConfig() != Bitmap.Config.ARGB_8888) {
            picture = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(picture).drawBitmap(input, 0, 0, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        post(new PictureTakenEvent(transaction, new ImageContext(out.toByteArray())));
    }

    private void post(final Object event) {
        handler.post(() -> CameraFragment.bus.post(event));
    }

    // region events

    public static class CameraDescriptorsEvent {
        public final CameraEngine engine;
        public final List<CameraDescriptor> descriptors;

        public CameraDescriptorsEvent(CameraEngine engine, List<CameraDescriptor> descriptors) {
            this.engine = engine;
            this.descriptors = descriptors;
        }
    }

    public static class OpenedEvent {
        public final Exception exception;

        public OpenedEvent(Exception exception) {
            this.exception = exception;
        }
    }

    public static class ClosedEvent {
        public final CameraSession session;

        public ClosedEvent(CameraSession session) {
            this.session = session;
        }
    }

    public static class PictureTakenEvent {
        public final PictureTransaction transaction;
        public final ImageContext imageContext;

        public PictureTakenEvent(PictureTransaction transaction, ImageContext imageContext) {
            this.transaction = transaction;
            this.imageContext = imageContext;
        }
    }

    /** A camera failure reported by the device. */
    public static class CameraTwoGenericEvent {
        public final Exception exception;

        public CameraTwoGenericEvent(Exception exception) {
            this.exception = exception;
        }
    }

    /** The camera was taken by another app. */
    public static class DeepImpactEvent {
        public final Exception exception;

        public DeepImpactEvent(Exception exception) {
            this.exception = exception;
        }
    }

    // endregion
}
