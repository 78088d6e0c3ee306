package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's face detection entry point (the ML Kit engine is not served by the
 * registry). Its detector runs the platform's android.media.FaceDetector on the input bitmap
 * (turned by its rotation, copied to RGB_565 of even width) on a background thread, and reports
 * the faces at least minFaceSize of the image width.
 */
public class FaceDetection {
    private static final int MAX_FACES = 5;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static FaceDetector getClient(final FaceDetectorOptions options) {
        return new FaceDetector() {
            private volatile boolean closed;

            @Override
            public com.google.android.gms.tasks.Task<List<Face>> process(final InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("The detector is closed"));
                }
                return Tasks.call(EXECUTOR, () -> detect(image, options.minFaceSize));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    static List<Face> detect(InputImage image, float minFaceSize) {
        Bitmap bitmap = image.getBitmapInternal();
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getRotationDegrees());
        Bitmap rotated = image.getRotationDegrees() == 0 ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int width = rotated.getWidth() & ~1;
        List<Face> faces = new ArrayList<>();
        if (width <= 0 || rotated.getHeight() <= 0) {
            return faces;
        }
        Bitmap rgb565 = Bitmap.createBitmap(width, rotated.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(rotated, 0, 0, null);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, rgb565.getHeight(), MAX_FACES).findFaces(rgb565, found);
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            android.media.FaceDetector.Face face = found[i];
            if (face == null) continue;
            // the eye distance is about a third of the face width
            float faceWidth = face.eyesDistance() * 3f;
            if (faceWidth < minFaceSize * width) continue;
            face.getMidPoint(mid);
            faces.add(new Face(new Rect(Math.round(mid.x - faceWidth / 2), Math.round(mid.y - faceWidth / 2),
                    Math.round(mid.x + faceWidth / 2), Math.round(mid.y + faceWidth / 2))));
        }
        rgb565.recycle();
        return faces;
    }
}
