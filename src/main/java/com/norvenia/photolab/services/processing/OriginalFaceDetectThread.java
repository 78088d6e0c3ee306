/*
 * Checks a list of crop models for faces on a background thread and leaves the answer in the
 * public faceFound field. For an uncropped model it first uses a face result stored in FacesSource
 * for the source uri. When no stored result exists, it runs FaceFinderService.simpleDetect on the
 * cached image with the model's crop. The loop ends at the first face found, or as soon as this
 * thread or the parent thread is interrupted.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.HashSet;
import java.util.Set;

public class OriginalFaceDetectThread extends Thread {
    public final Context appContext;
    public final CropNRotateModel[] models;
    /**
     * Interrupting the parent thread also ends this scan before the next model.
     */
    public final Thread parentThread;
    /**
     * Becomes true at the first model with a face, which ends the loop; stays false if no check
     * finds a face or every check fails.
     */
    public boolean faceFound;

    public OriginalFaceDetectThread(Context context, Thread parentThread, CropNRotateModel[] models) {
        // Keeps only the application context, so the thread holds no reference to the caller's
        // context.
        this.appContext = context.getApplicationContext();
        this.parentThread = parentThread;
        this.models = ShareHelper.copyOf(models, models.length,
                CropNRotateModel[].class);
    }

    @Override
    public void run() {
        try {
            FacesSource db = FacesSource.getInstance(appContext);
            // Uncropped models that share a source uri need only one check; cropped models are
            // never skipped, since each crop can give a different answer.
            final Set<Uri> skipdups = new HashSet<>();
            for (CropNRotateModel cropModel : models) {
                if (Thread.currentThread().isInterrupted()
                        || parentThread.isInterrupted()) {
                    return;
                }
                if (faceFound) {
                    return;
                }
                CropNRotateBase modelCrop = cropModel.cropNRotate;
                boolean noCrop = modelCrop.isEmpty();
                Uri source = cropModel.uriPair.source.uri;
                Uri cache = cropModel.uriPair.cache;
                if (noCrop) {
                    if (skipdups.contains(source)) {
                        continue;
                    }

                    skipdups.add(source);

                    try {
                        FacesSource.FaceImage image = db.getFaceImage(source);
                        // A stored result settles this model even when it has no faces; with no
                        // stored row, or a failing lookup, the model falls through to detection.
                        if (image != null) {
                            faceFound = image.hasFaces;
                            continue;
                        }
                    } catch (Throwable th) {
                        AnalyticsUtils.logCrashlyticsLogWithCode(Log.VERBOSE, "FacesSource.getFaceImage: " + th);
                        th.printStackTrace();
                    }
                }

                try {

                    // A thrown error leaves faceFound unchanged, which is false at this point, and
                    // the loop moves on to the next model.
                    faceFound = FaceFinderService.simpleDetect(appContext, cache, modelCrop);

                } catch (Throwable th) {
                    AnalyticsUtils.logCrashlyticsLogWithCode(Log.VERBOSE, "FaceFinderService.simpleDetect: " + th);
                    th.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
