/*
 * Carries one finished processing run to the session that started it and can be parcelled into
 * saved state. The step list is never null, so the step queries can walk it without checks: the
 * step that made the result, whether a watermark is embedded, and the user's distinct source
 * photos. Custom data is a Bundle created on first use, and the copy constructor and the parcel
 * code carry it along.
 */
package com.norvenia.photolab.events;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A finished processing run: the downloaded result file, its remote uri, the tracking id of the
 * result and the composition steps that produced it. faceFound holds the result flags (bit 0: a
 * face on the original or no watermark, bit 1: a face on the result).
 */
public class ProcessingResultEvent extends BaseEvent implements Parcelable {

    public static final String EXTRA = ProcessingResultEvent.class.getName();

    public enum Kind {
        IMAGE, GIF, VIDEO, URL;

        /**
         * Chooses by suffix, ignoring case and anything after the first '?'. For example,
         * "clip.MP4?x=1" becomes "clip.mp4" and gives VIDEO. A null or unknown name gives IMAGE,
         * and URL is never returned here.
         */
        public static Kind getKindByFileExtension(String fileName) {
            if (fileName == null) {
                return IMAGE;
            }
            // Locale.US keeps the lowercasing the same on every device locale, so the suffix
            // checks always compare plain ASCII.
            String lower = fileName.toLowerCase(Locale.US);
            int query = lower.indexOf('?');
            if (query >= 0) {
                lower = lower.substring(0, query);
            }
            if (lower.endsWith(".gif")) {
                return GIF;
            }
            if (lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".3gp")
                    || lower.endsWith(".mov") || lower.endsWith(".mkv")) {
                return VIDEO;
            }
            return IMAGE;
        }

        public static Kind getKindByFileExtension(Uri uri) {
            // Only the path is checked, so a uri query never reaches the suffix test, and a null
            // uri gives IMAGE.
            return getKindByFileExtension(uri == null ? null : uri.getPath());
        }
    }

    public final Kind kind;
    public final Uri resultUri;
    public final Uri remoteUri;
    public final String resultId;
    public final ArrayList<CompositionStep> steps;
    public final int faceFound;
    /**
     * Stays null until getCustomData, the copy constructor or the parcel creates it;
     * getEmotionSource reads it without creating it.
     */
    private Bundle customData;

    public ProcessingResultEvent(double sessionId, Kind kind, Uri resultUri, Uri remoteUri, String resultId,
                                 ArrayList<CompositionStep> steps, int faceFound) {
        super(sessionId);
        this.kind = kind;
        this.resultUri = resultUri;
        this.remoteUri = remoteUri;
        this.resultId = resultId;
        // Replacing null with an empty list lets every step method iterate without a null check.
        this.steps = steps != null ? steps : new ArrayList<CompositionStep>();
        this.faceFound = faceFound;
    }

    /**
     * Copy with its own step list and custom data, so the copy can be changed on its own.
     */
    public ProcessingResultEvent(ProcessingResultEvent src) {
        // The list is new but holds the same step objects, so changing a step through the copy
        // also changes it in the source.
        this(src.sessionId, src.kind, src.resultUri, src.remoteUri, src.resultId,
                new ArrayList<>(src.steps), src.faceFound);
        if (src.customData != null) {
            customData = new Bundle(src.customData);
        }
    }

    public Bundle getCustomData() {
        if (customData == null) {
            customData = new Bundle();
        }
        return customData;
    }

    public boolean isVideo() {
        return kind == Kind.VIDEO;
    }

    /**
     * The step that made this result (the last one), or null for a result of no step.
     */
    public CompositionStep getCompositionStep() {
        // For steps [s1, s2, s3] this returns s3.
        return steps.isEmpty() ? null : steps.get(steps.size() - 1);
    }

    public int getStepCount() {
        return steps.size();
    }

    /**
     * True when one of the steps puts its own watermark into the result.
     */
    public boolean hasWatermark() {
        for (CompositionStep step : steps) {
            // A step with null flags counts as having no embedded watermark.
            if (step.flags != null && step.flags.embeddedWatermark) {
                return true;
            }
        }
        return false;
    }

    public String getEmotionSource() {
        return customData != null ? customData.getString("emotion_source") : null;
    }

    /**
     * The user's photos over all steps: every content that is not a previous result, each source
     * once, in step order.
     */
    public List<CropNRotateModel> getCropModels() {
        List<CropNRotateModel> models = new ArrayList<>();
        // Sources are matched with Uri.equals. A linear list is enough for the few photos a run
        // has.
        List<Uri> seen = new ArrayList<>();
        for (CompositionStep step : steps) {
            if (step.contents == null) {
                continue;
            }
            for (CropNRotateModel model : step.contents) {
                if (model.isResult()) {
                    continue;
                }
                // For example, step 1 holds photos p1 and p2, and step 2 holds a result and p1
                // again. The list is then [p1 from step 1, p2]: the first model seen for a source
                // is the one kept.
                Uri source = model.uriPair.source.uri;
                if (!seen.contains(source)) {
                    seen.add(source);
                    models.add(model);
                }
            }
        }
        return models;
    }

    public List<Uri> getSources() {
        // Same order as getCropModels, one uri per distinct source.
        List<Uri> sources = new ArrayList<>();
        for (CropNRotateModel model : getCropModels()) {
            sources.add(model.uriPair.source.uri);
        }
        return sources;
    }

    public int getPhotoCount() {
        // Rebuilds the whole list on each call.
        return getCropModels().size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        // Stored as the ordinal, so reordering Kind would change the meaning of events restored
        // from saved state; -1 stands for a null kind.
        dest.writeInt(kind == null ? -1 : kind.ordinal());
        dest.writeString(Utils.uriToString(resultUri));
        dest.writeString(Utils.uriToString(remoteUri));
        dest.writeString(resultId);
        UtilsCommon.writeArrayList(dest, steps, flags);
        dest.writeInt(faceFound);
        // A null bundle is written as a null marker, and readBundle gives null back, so a parcel
        // keeps customData unset.
        dest.writeBundle(customData);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them: session id, kind, the two
     * uris, result id, steps, flags and bundle.
     */
    private ProcessingResultEvent(Parcel in, ClassLoader loader) {
        super(in.readDouble());
        int kindIndex = in.readInt();
        this.kind = kindIndex < 0 ? null : Kind.values()[kindIndex];
        this.resultUri = Utils.parseUri(in.readString());
        this.remoteUri = Utils.parseUri(in.readString());
        this.resultId = in.readString();
        ArrayList<CompositionStep> readSteps = UtilsCommon.readArrayList(in, loader);
        this.steps = readSteps != null ? readSteps : new ArrayList<CompositionStep>();
        this.faceFound = in.readInt();
        this.customData = in.readBundle(loader);
    }

    public static final ClassLoaderCreator<ProcessingResultEvent> CREATOR = new ClassLoaderCreator<ProcessingResultEvent>() {
        @Override
        public ProcessingResultEvent createFromParcel(Parcel source, ClassLoader loader) {
            // Without a loader from the caller, this class's loader is used, so the step and
            // bundle classes can still be found when unparcelling.
            return new ProcessingResultEvent(source, loader == null ? ProcessingResultEvent.class.getClassLoader() : loader);
        }

        @Override
        public ProcessingResultEvent createFromParcel(Parcel source) {
            // Delegates with a null loader, which falls back to this class's loader.
            return createFromParcel(source, null);
        }

        @Override
        public ProcessingResultEvent[] newArray(int size) {
            return new ProcessingResultEvent[size];
        }
    };
}
