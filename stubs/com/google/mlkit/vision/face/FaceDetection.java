package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's face detection entry point (the ML Kit engine is not served by the
 * registry). Its detector runs on a background thread in plain Java, so it works off a device too:
 * on the input bitmap (turned by its rotation, scaled down to at most DETECT_WIDTH wide) it finds
 * the connected regions of skin-toned pixels, and reports as a face each region at least
 * minFaceSize of the image width, about as tall as wide or taller, mostly filled, with a darker
 * spot (an eye) in each upper quarter.
 */
public class FaceDetection {
    private static final int DETECT_WIDTH = 160;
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
        float scale = Math.min(1f, DETECT_WIDTH / (float) Math.max(1, bitmap.getWidth()));
        matrix.postScale(scale, scale);
        Bitmap small = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int width = small.getWidth();
        int height = small.getHeight();
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] skin = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            skin[i] = isSkin(pixels[i]);
        }
        List<Face> faces = new ArrayList<>();
        int[] label = new int[pixels.length];
        int[] queue = new int[pixels.length];
        int regions = 0;
        for (int seed = 0; seed < pixels.length; seed++) {
            if (!skin[seed] || label[seed] != 0) continue;
            // flood fill one region, keeping its bounds and size
            label[seed] = ++regions;
            int head = 0, tail = 0, count = 0;
            int left = width, top = height, right = -1, bottom = -1;
            queue[tail++] = seed;
            while (head < tail) {
                int p = queue[head++];
                int x = p % width, y = p / width;
                count++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && label[n] == 0) {
                        label[n] = regions;
                        queue[tail++] = n;
                    }
                }
            }
            int w = right - left + 1, h = bottom - top + 1;
            if (w < minFaceSize * width || w < 8 || h < w * 0.8f || h > w * 2f || count < w * h * 0.5f) continue;
            int eyeTop = top + h / 5, eyeBottom = top + h * 11 / 20;
            if (hasEye(pixels, skin, width, left + w * 3 / 20, left + w / 2, eyeTop, eyeBottom)
                    && hasEye(pixels, skin, width, left + w / 2, right - w * 3 / 20, eyeTop, eyeBottom)) {
                faces.add(new Face(new Rect(Math.round(left / scale), Math.round(top / scale),
                        Math.round((right + 1) / scale), Math.round((bottom + 1) / scale))));
            }
        }
        if (small != bitmap) {
            small.recycle();
        }
        return faces;
    }

    private static boolean isSkin(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }

    /**
     * A dark pixel that isn't skin in the area (right and bottom excluded).
     */
    private static boolean hasEye(int[] pixels, boolean[] skin, int width, int left, int right, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = y * width + x;
                int c = pixels[p];
                if (!skin[p] && Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 80) {
                    return true;
                }
            }
        }
        return false;
    }
}
