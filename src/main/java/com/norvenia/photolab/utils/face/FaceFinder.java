/*
 * Runs face detection on a bitmap with an ML Kit detector, an Android detector or both, and keeps
 * statistics per detector. findFace chooses the detectors for the requested engine and merges
 * their results into bit flags. runDetector does each detection, creates an Info entry in
 * infoByDetector the first time a detector runs, and adds the run count, elapsed uptime and any
 * hit to it. When the ML Kit detector throws, it is closed and its field set to null, so later
 * calls on this instance fall back to the Android detector.
 */
package com.norvenia.photolab.utils.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;

public class FaceFinder {

    public final HashMap<Detector, Info> infoByDetector = new HashMap<>();
    public final AndroidDetector androidDetector;
    public GoogleDetector googleDetector;

    /**
     * If building the ML Kit detector throws, the field stays null and findFace goes straight to
     * the Android detector.
     */
    public FaceFinder(Context context) {
        androidDetector = new AndroidDetector();
        try {
            googleDetector = new GoogleDetector(context);
        } catch (Throwable t) {
            googleDetector = null;
            t.printStackTrace();
        }
    }

    // Returns 4 when the Google detector found a face, 8 when the Android detector did, else 0
    public int findFace(Bitmap bitmap, FaceFinderService.Engine engine) {
        int flags = 0;

        try {
            // Trace: Google runs and finds nothing, so flags stay 0 and 0 is returned without
            // trying Android. Control reaches the Android pass only when the Google detector was
            // dropped during this run, which leaves the field null.
            if (engine == FaceFinderService.Engine.GOOGLE_ANDROID && googleDetector != null) {
                if (runDetector(bitmap, googleDetector)) {
                    flags |= 4;
                }

                if (googleDetector != null) {
                    return flags;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Release must come before nulling the field, because releaseGoogleDetector reads that
            // field.
            releaseGoogleDetector();
            googleDetector = null;
        }

        try {
            if (runDetector(bitmap, androidDetector)) {
                flags |= 8;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return flags;
    }

    public final boolean runDetector(Bitmap bitmap, Detector detector) {

        // An unavailable detector returns false without creating or updating its Info.
        if (!detector.isAvailable()) {
            return false;
        }

        try {
            final Info info = infoByDetector.get(detector);
            Info tempInfo = info;
            if (tempInfo == null) {
                tempInfo = new Info(detector);
                infoByDetector.put(detector, tempInfo);
            }
            final Info finalInfo = tempInfo;

            final long start = SystemClock.uptimeMillis();
            boolean face = detector.detect(bitmap);
            final long delay = SystemClock.uptimeMillis() - start;

            // Counters change only after detect returns, so a run that throws leaves them
            // untouched.
            ++finalInfo.runCount;
            finalInfo.totalMillis += delay;
            if (face) ++finalInfo.facesFound;

            return face;
        } catch (Throwable t) {
            t.printStackTrace();
            // Only the ML Kit detector is dropped on failure; an Android failure just yields false
            // for this call.
            if (detector == googleDetector) {
                releaseGoogleDetector();
                googleDetector = null;
            }
        }

        return false;
    }

    public void releaseGoogleDetector() {
        if (googleDetector != null) {
            googleDetector.faceDetector.close();
        }
    }

    /**
     * Accumulated statistics for one detector. Average time per run is totalMillis / runCount; for
     * example, 3 runs totalling 450 ms give 150 ms.
     */
    public static class Info {

        public final String detectorName;
        public int runCount;
        public int facesFound;
        public long totalMillis;

        public Info(Detector detector) {
            this.detectorName = UtilsCommon.getTag(detector.getClass());
        }
    }
}
