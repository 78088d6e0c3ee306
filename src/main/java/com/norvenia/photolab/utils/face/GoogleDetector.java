/*
 * Wraps an ML Kit face detector that is set up to find face boxes only, with no landmarks,
 * classification or contours. It reports whether a bitmap contains at least one face, and it
 * blocks the caller until ML Kit finishes.
 */
package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleDetector implements Detector {
    static {
        UtilsCommon.getTag(GoogleDetector.class);
    }

    public FaceDetector faceDetector;

    public GoogleDetector(Context context) {
        // 1 and 2 are ML Kit's fast and accurate performance modes; accurate is chosen only on a
        // high-end tablet.
        int detectorMode = UtilsCommon.isHighEndDevice() && Utils.isTablet(context) ? 2 : 1;

        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setPerformanceMode(detectorMode)
                .setMinFaceSize(0.1f)
                .build();
        faceDetector = FaceDetection.getClient(options);
    }

    @Override
    public boolean detect(Bitmap bitmap) throws Exception {
        // Rotation 0 means the bitmap is analysed exactly as stored, with no orientation
        // correction.
        InputImage inputImage = InputImage.fromBitmap(bitmap, 0);

        Task<List<Face>> task = faceDetector.process(inputImage);
        // Blocks the calling thread for up to 10 seconds, so this must not run on the main thread.
        // A timeout or a failed task throws, and runDetector treats that as a detector failure.
        List<Face> faces = Tasks.await(task, 10L, TimeUnit.SECONDS);

        return faces != null && faces.size() > 0;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
