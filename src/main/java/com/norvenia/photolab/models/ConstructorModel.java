/*
 * Keeps the editable state of a multi-step image composition chain: an ordered list of steps, a
 * parallel list of per-step outcomes (a result or an error), the cropped first source image, and
 * data saved for sharing. Each step's output feeds the next active step. So every edit (add, edit,
 * move, delete, hide) changes the step list, then truncates outcomes from the first affected
 * index, and most edits then call normalizeStepsContent to re-mark which contents are locked
 * sources and which take the previous result. Processing runs through setCurrentlyProcessing, then
 * addResult or setError, and getNextProcessingIndex says where to resume. All state round-trips
 * through a Parcel in one fixed field order.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends TemplateModel so a step chain can go wherever a template is expected; its base template
 * fields are fixed values in the two-argument constructor and are copied from the source model in
 * the copy constructors.
 */
@SuppressWarnings("UnusedDeclaration")
public class ConstructorModel extends TemplateModel {

    public static final String TAG = UtilsCommon.getTag(ConstructorModel.class);

    public static final String LEGACY_ID = "constructor_legacy_id";
    /**
     * Combined with variantIndex in getCroppedSourceFilename, so variant 2 writes
     * "pp_constructor_cropped_source_2.jpg" and each variant has its own cropped cache file.
     */
    public static final String CROPPED_SOURCE_FILE_PREFIX = "pp_constructor_cropped_source_";
    public static final String EXTRA_CROPPED_ORIGINAL = "cropped_original";

    /**
     * Returned by the index lookups when nothing matches, and stored in currentlyProcessingIndex
     * while idle.
     */
    public static final int NO_INDEX = -1;

    /**
     * Used in the cropped-source filename and the result file prefix; the variant-deriving
     * constructor can give a copy a different value.
     */
    public final int variantIndex;

    /**
     * Hidden (inactive) steps stay in this list but are skipped when the final result and the next
     * step's input are chosen.
     */
    public final ArrayList<ConstructorStep> steps; // a list of steps (maybe empty)
    public ArrayList<Bundle> textModels; // saved bundles from texts control

    /**
     * Entry i is the outcome of step i; this list can be shorter than steps and is cut back from
     * the first step whose input changed.
     */
    public final ArrayList<ConstructorProcessingEventContainer> resultEvents; // a list of composition results and maybe error at the end
    public int currentlyProcessingIndex = NO_INDEX;

    /**
     * Only element 0 is read by the getters here; it is the chain's source image.
     */
    public CropNRotateModel[] originalModels; // array of original images
    public Uri croppedOriginal; // first original image cropped state
    public int originalFaceFound;
    /**
     * Built in setCropNRotateModel from the source uri and crop settings.
     */
    public String croppedTrackingResult;

    /**
     * Raised before each new ConstructorStep is created and by setCurrentlyProcessing, so it also
     * changes getResultFilePrefix between runs.
     */
    public int incrementalStepId; // next step UniqueId

    public int analyticsActiveIndex;

    /**
     * These four fields are set together by setShareData, or by the result-rebuilding constructor
     * for a CompositionModel base.
     */
    public boolean mWatermarkRemoved;
    public String mDownloadedFilePath;
    public CompositionModel mCreatedComposition;
    public Bundle mCreatedCompositionCollageBundle;

    public ConstructorModel(int variantIndex) {
        this(variantIndex, null);
    }

    /**
     * Builds an empty chain: no steps, no results, textModels null and the step id counter at
     * zero.
     */
    @SuppressWarnings("ConstantConditions")
    public ConstructorModel(int variantIndex, String[] iws) {
        super(90000002L, "{\"en\": \"Constructor\"}",
                false, 1, StubModel.DEFAULT_ASP, false, false, "",
                LEGACY_ID, 0, 0, false, null, 1, iws, null,
                1f, null, 1f,
                null, null,
                1f, TemplateFlags.EMPTY_FLAGS);

        this.variantIndex = variantIndex;

        this.steps = new ArrayList<>();
        this.textModels = null;

        this.resultEvents = new ArrayList<>();
        this.incrementalStepId = 0;
    }

    /**
     * Copies every field; the step and result lists are new ArrayLists, but they hold the same
     * step and event objects as src.
     */
    public ConstructorModel(ConstructorModel src) {
        super(src.id, src.title, src.faceDetection, src.maxPhotos,
                src.aspects, src.animated, false, src.preview, src.legacyId, src.apiType,
                src.resultType, src.isNew, src.tutorial, src.version, src.iws, src.originalUrl,
                src.originalAspect, src.resultUrl, src.resultAspect, src.resultPreviewVideoUrl, src.thumbnailUrl, src.thumbnailAspect, src.flags);

        this.variantIndex = src.variantIndex;
        this.incrementalStepId = src.incrementalStepId;
        this.currentlyProcessingIndex = src.currentlyProcessingIndex;

        this.steps = new ArrayList<>(src.steps);
        // An empty list becomes null, so hasTextModels stays the single emptiness test.
        this.textModels = UtilsCommon.isEmpty(src.textModels) ? null : new ArrayList<>(src.textModels);

        this.resultEvents = new ArrayList<>(src.resultEvents);
        this.originalModels = src.originalModels != null ? ShareHelper.copyOf(src.originalModels, src.originalModels.length, CropNRotateModel[].class) : null;
        this.croppedOriginal = src.croppedOriginal;
        this.croppedTrackingResult = src.croppedTrackingResult;
        this.originalFaceFound = src.originalFaceFound;

        analyticsActiveIndex = src.analyticsActiveIndex;
        mWatermarkRemoved = src.mWatermarkRemoved;
        mDownloadedFilePath = src.mDownloadedFilePath;
        mCreatedComposition = src.mCreatedComposition;
        mCreatedCompositionCollageBundle = src.mCreatedCompositionCollageBundle;
    }

    /**
     * Derives a new variant from src. It keeps the steps and texts but drops the results, crop
     * state and share data, and resets processing.
     */
    public ConstructorModel(ConstructorModel src, int variantIndex) {
        super(src.id, src.title, src.faceDetection, src.maxPhotos,
                src.aspects, src.animated, false, src.preview, src.legacyId, src.apiType,
                src.resultType, src.isNew, src.tutorial, src.version, src.iws, src.originalUrl,
                src.originalAspect, src.resultUrl, src.resultAspect, src.resultPreviewVideoUrl, src.thumbnailUrl, src.thumbnailAspect, src.flags);

        this.variantIndex = variantIndex;
        this.incrementalStepId = 0;
        this.currentlyProcessingIndex = NO_INDEX;

        this.steps = new ArrayList<>(src.steps);
        this.textModels = UtilsCommon.isEmpty(src.textModels) ? null : new ArrayList<>(src.textModels);

        this.resultEvents = new ArrayList<>();

        // Sets the counter one past the highest uniqueId, e.g. steps with ids 3 and 7 give 8, so
        // later ids don't collide with the copied steps.
        for (ConstructorStep step : this.steps) {
            this.incrementalStepId = Math.max(this.incrementalStepId, step.uniqueId + 1);
        }
    }

    @Override
    public String getAnalyticId() {
        return Long.toString(id);
    }

    public boolean isOriginalEmpty() {
        return UtilsCommon.isEmptyArray(originalModels);
    }

    public boolean hasStep(int stepIndex) {
        return Utils.isValidIndex(steps, stepIndex);
    }

    public ConstructorStep getStepIfExists(int stepIndex) {
        return hasStep(stepIndex) ? steps.get(stepIndex) : null;
    }

    public int getLastActiveIndex() {
        return getLastActiveIndex(steps.size() - 1);
    }

    /**
     * Walks back from stepIndex and skips hidden steps and steps whose outcome is a no-face error.
     * With steps [A active, B active, C hidden] and a no-face error at 1, starting from 2 it skips
     * C and B and returns 0. On an empty list the no-argument form passes -1 and gets NO_INDEX.
     */
    public int getLastActiveIndex(int stepIndex) {
        if (!hasStep(stepIndex)) {
            return NO_INDEX;
        }

        for (int i = stepIndex; i >= 0; i--) {
            if (steps.get(i).isActive() && !isNoFaceErrorIndex(i)) {
                return i;
            }
        }

        return NO_INDEX;
    }

    public String getCroppedSourceFilename() {
        return CROPPED_SOURCE_FILE_PREFIX + Integer.toString(variantIndex) + ".jpg";
    }

    /**
     * Replacing the source invalidates every step's output, so all results are cleared at the end.
     */
    public void setCropNRotateModel(CropNRotateModel[] originalModels, Uri original, int originalFaceFound) {
        this.originalModels = originalModels;
        this.croppedOriginal = original;
        this.originalFaceFound = originalFaceFound;
        if (!UtilsCommon.isEmptyArray(originalModels)) {
            CropNRotateModel originalModel = originalModels[0];
            // String concatenation turns a missing cropNRotate into the text "null", giving e.g.
            // "<uri>null" instead of "<uri><rect>;<flip>;<degrees>".
            croppedTrackingResult = originalModel.uriPair.source.uri + (originalModel.cropNRotate != null ? (originalModel.cropNRotate.cropRect + ";" + originalModel.cropNRotate.flip + ";" + originalModel.cropNRotate.rotateDegrees) : null);
        } else {
            croppedTrackingResult = null;
        }

        this.resultEvents.clear();
    }

    public int getOriginalFaceFound() {
        return this.originalFaceFound;
    }

    public boolean isStepsEmpty() {
        return UtilsCommon.isEmpty(steps);
    }

    /**
     * Counts only active steps; hidden steps are excluded.
     */
    public int getVisibleStepsCount() {
        int count = 0;
        for (ConstructorStep step : steps) {
            if (step.isActive()) {
                count++;
            }
        }

        return count;
    }

    public int getAnalyticsActiveIndex() {
        return analyticsActiveIndex;
    }

    public void setAnalyticsActiveIndex(int analyticsActiveIndex) {
        this.analyticsActiveIndex = analyticsActiveIndex;
    }

    /**
     * Returns the total step count, hidden steps included.
     */
    public int getAnalyticsMaxStepsIndex() {
        return getStepsSize();
    }

    public CropNRotateModel[] getOriginalModels() {
        return originalModels;
    }

    /**
     * Reads element 0 with no check, so callers need isOriginalEmpty to be false.
     */
    public CropNRotateModel getOriginalModel() {
        return originalModels[0];
    }

    public Uri getOriginalUri() {
        if (UtilsCommon.isEmptyArray(originalModels)) {
            return null;
        }

        CropNRotateModel originalModel = originalModels[0];

        // Prefers the local cache copy and falls back to the source uri when the cache uri is
        // empty.
        return UtilsCommon.isEmptyUri(originalModel.uriPair.cache) ? originalModel.uriPair.source.uri : originalModel.uriPair.cache;
    }

    public Uri getCroppedOriginalUri() {
        return croppedOriginal;
    }

    public String getCroppedTrackingResult() {
        return croppedTrackingResult;
    }

    public ArrayList<Bundle> getTextModels() {
        return textModels;
    }

    public boolean hasTextModels() {
        return !UtilsCommon.isEmpty(textModels);
    }

    public void setTextModels(ArrayList<Bundle> textModels) {
        this.textModels = textModels;
    }

    /**
     * An index in range returns that entry's error of any kind, no-face included. A negative or
     * too-large index falls back to the last entry and counts it only if its error is not a
     * no-face one. For example, with 3 entries, index 5 looks at entry 2. An empty list gives
     * null.
     */
    public Throwable getError(int index) {
        if (resultEvents.isEmpty()) {
            return null;
        } else {
            final boolean inRange = resultEvents.size() > index && index >= 0;
            ConstructorProcessingEventContainer eventContainer = inRange ? resultEvents.get(index) : resultEvents.get(resultEvents.size() - 1);
            // out of range: only the last error that is not a "no face" one counts
            ConstructorProcessingErrorEvent errorEvent = inRange ? (eventContainer != null ? eventContainer.errorEvent : null) : eventContainer.errorEvent != null && !eventContainer.errorEvent.isNoFace() ? eventContainer.errorEvent : null;
            return errorEvent != null ? errorEvent.error : null;
        }
    }

    public boolean isErrorIndex(int index) {
        return Utils.isValidIndex(resultEvents, index) && resultEvents.get(index).errorEvent != null;
    }

    /**
     * A no-face error marks a step that was skipped rather than failed; getLastActiveIndex,
     * getSkippableActiveResult and getNextProcessingIndex all step past it.
     */
    public boolean isNoFaceErrorIndex(int index) {
        return isErrorIndex(index) && resultEvents.get(index).errorEvent.isNoFace();
    }

    /**
     * Any error counts here, no-face errors included.
     */
    public boolean hasError() {
        if (!resultEvents.isEmpty()) {
            for (ConstructorProcessingEventContainer event : resultEvents) {
                if (event.errorEvent != null) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getStepLegacyId(int index) {
        final String legacyId;
        if (hasStep(index)) {
            legacyId = steps.get(index).legacyId;
        } else {
            legacyId = null;
        }

        return legacyId;
    }

    /**
     * Unlike getStepIfExists, this throws IndexOutOfBoundsException for a bad index.
     */
    public ConstructorStep getStep(int index) {
        return steps.get(index);
    }

    public int getStepsSize() {
        return steps.size();
    }

    /**
     * Returns the 1-based position of the step among active steps, or null if it is missing or
     * hidden. With [A active, B hidden, C active] and stepIndex 2, the count is 1 after A, goes to
     * 2 and back to 1 at B, then reaches 2 at C, so it returns 2. Steps are matched by identity.
     */
    @SuppressWarnings("ConstantConditions")
    public Integer getActivePosition(int stepIndex) {
        if (hasStep(stepIndex)) {
            int configurationIndex = stepIndex;
            ConstructorStep current = steps.get(configurationIndex);
            if (current != null && current.isActive()) {
                // calculate visible index
                int visibleIndex = 0;
                for (ConstructorStep step : steps) {
                    visibleIndex++;
                    if (step == current) {
                        return visibleIndex;
                    }
                    if (!step.isActive()) {
                        visibleIndex--;
                    }
                }
            }
        }

        return null;
    }

    public String getResultFilePrefix() {
        // For variant 0 and counter 5 this gives "0_5_".
        return variantIndex + "_" + incrementalStepId + "_";
    }

    /**
     * Removes the step at stepIndex and every step after it; an invalid index is ignored.
     */
    private void clearTemplatesFrom(int stepIndex) {
        if (!hasStep(stepIndex)) {
            return;
        }
        // delete stepIndex and above templates
        steps.subList(stepIndex, steps.size()).clear();
    }

    /**
     * Truncates outcomes from index to the end; an index at or past the end leaves the list
     * unchanged.
     */
    private void clearResultsFrom(int index) {
        if (!Utils.isValidIndex(resultEvents, index)) {
            return;
        }
        // delete resultIndex and above
        resultEvents.subList(index, resultEvents.size()).clear();
    }

    /**
     * Returns false for out-of-range indexes or when the move leaves the order unchanged, e.g.
     * oldIndex equal to newIndex. The snapshot is taken before the mutation so the two orders can
     * be compared. Steps before the smaller index keep their inputs, so a move from 3 to 1 clears
     * results from 1.
     */
    public boolean moveStep(int oldIndex, int newIndex) {
        if (oldIndex < 0 || newIndex < 0
                || oldIndex >= steps.size() || newIndex >= steps.size()) {
            return false;
        }
        final ArrayList<ConstructorStep> config = new ArrayList<>(steps);

        ConstructorStep step = steps.remove(oldIndex);
        steps.add(newIndex, step);
        if (config.equals(steps)) {
            return false;
        }

        clearResultsFrom(Math.min(oldIndex, newIndex));
        normalizeStepsContent();
        return true;
    }

    /**
     * Bounds are not checked: bad indexes throw from ArrayList. Results and lock flags are left
     * untouched.
     */
    public ConstructorStep moveStepSoft(int oldIndex, int newIndex) {
        final ConstructorStep step = steps.remove(oldIndex);
        steps.add(newIndex, step);
        return step;
    }

    /**
     * The step's own result is kept because its input is unchanged; hiding or showing it changes
     * the input of every later step, so results after it are dropped.
     */
    public boolean changeStepVisibility(int stepIndex, boolean isVisible) {
        if (!hasStep(stepIndex)) {
            return false;
        }

        steps.get(stepIndex).setActive(isVisible);

        final int afterIndex = stepIndex + 1;

        clearResultsFrom(afterIndex);
        normalizeStepsContent();
        return true;
    }

    public void deleteStep(int stepIndex) {
        if (!hasStep(stepIndex)) {
            return;
        }

        steps.remove(stepIndex);
        clearResultsFrom(stepIndex);
        normalizeStepsContent();
    }

    /**
     * Replaces the step with the last composition step of the event. For a non-image event, this
     * step and every later step are removed first, so the new step becomes the last one. For an
     * image event only this step is swapped.
     */
    public void editStep(int stepIndex, ProcessingResultEvent event, boolean addResult) {
        if (!hasStep(stepIndex)) {
            return;
        }

        final CompositionStep step = event.steps.get(event.steps.size() - 1);
        if (event.kind != ProcessingResultEvent.Kind.IMAGE) {
            clearTemplatesFrom(stepIndex);
        } else {
            steps.remove(stepIndex);
        }

        // A fresh id marks the step as new content.
        incrementalStepId++;

        steps.add(stepIndex, new ConstructorStep(step, incrementalStepId));

        // Results are truncated from stepIndex, so an added result is appended after at most
        // stepIndex surviving entries.
        clearResultsFrom(stepIndex);

        normalizeStepsContent();

        if (addResult) {
            addResult(event);
        }
    }

    /**
     * Replaces the step's contents in place. Any result-marked item in newContents is replaced by
     * the step's existing result content, which keeps the link to the previous step's output.
     */
    public void editStepPhotos(int stepIndex, CropNRotateModel[] newContents) {
        if (!hasStep(stepIndex)) {
            return;
        }
        final CompositionStep step = steps.get(stepIndex);
        CropNRotateModel result = null;
        for (CropNRotateModel crop : step.contents) {
            if (crop.isResult()) {
                result = crop;
                break;
            }
        }

        step.contents.clear();

        for (int i = 0; i < newContents.length; i++) {
            CropNRotateModel contentItem = newContents[i];
            if (contentItem.isResult() && result != null) {
                step.contents.add(result);
            } else {
                step.contents.add(contentItem);
            }
        }

        // Results from this step on no longer match the new photos; the lock flags are not
        // renormalized here.
        clearResultsFrom(Math.max(0, stepIndex));
    }

    /**
     * index may equal steps.size() to append; other out-of-range values are ignored. A non-image
     * event first removes the steps from index on, so the inserted step becomes last. Unlike
     * editStep, this does not call normalizeStepsContent.
     */
    public void addStep(int index, ProcessingResultEvent event, boolean addResult) {
        if (!(index < 0 || index > steps.size())) {
            final CompositionStep step = event.steps.get(event.steps.size() - 1);
            if (event.kind != ProcessingResultEvent.Kind.IMAGE) {
                clearTemplatesFrom(index);
            }

            incrementalStepId++;

            steps.add(index, new ConstructorStep(step, incrementalStepId));

            clearResultsFrom(index);

            if (addResult) {
                addResult(event);
            }
        }
    }

    public boolean hasResult(int stepIndex) {
        return getResult(stepIndex) != null;
    }

    public boolean hasAnyResult() {
        if (!resultEvents.isEmpty()) {
            for (ConstructorProcessingEventContainer event : resultEvents) {
                if (event.resultEvent != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gives null both for an out-of-range index and for an entry that holds an error.
     */
    public ProcessingResultEvent getResult(int stepIndex) {
        ConstructorProcessingEventContainer eventContainer = Utils.isValidIndex(resultEvents, stepIndex) ? resultEvents.get(stepIndex) : null;
        return eventContainer != null ? eventContainer.resultEvent : null;
    }

    /**
     * Walks back from startDirtyIndex and returns the first result found, passing over no-face
     * errors and stopping at any other error. With [result, no-face, no-face] and start 2, it
     * returns entry 0's result. A start at or past the list size returns null at once.
     */
    public ProcessingResultEvent getSkippableActiveResult(int startDirtyIndex) {
        for (int i = startDirtyIndex; i >= 0 && i < resultEvents.size(); i--) {
            final ConstructorProcessingEventContainer event = resultEvents.get(i);

            if (event.resultEvent != null) {
                return event.resultEvent;
            }

            if (!event.errorEvent.isNoFace()) {
                break;
            }
        }

        return null;
    }

    public ProcessingResultEvent getFinalResult() {
        return getResult(getLastActiveIndex());
    }

    /**
     * stepIndex must be a valid step index. The walk starts at the last index that has both an
     * outcome and a step, and it returns the first result whose step is still active.
     */
    public ProcessingResultEvent getPreviousResultEvent(int stepIndex) {
        if (stepIndex < 0 || stepIndex >= steps.size() || !hasAnyResult()) {
            return null;
        }

        for (int i = Math.min(resultEvents.size() - 1, stepIndex); i >= 0; i--) {
            final ConstructorProcessingEventContainer eventContainer = resultEvents.get(i);
            final ConstructorStep step = steps.get(i);
            if (eventContainer != null && eventContainer.resultEvent != null && step.isActive()) {
                return eventContainer.resultEvent;
            }
        }

        return null;
    }

    /**
     * The first result is stored as it is. A later result is stored with a cumulative step list:
     * the previous active result's steps plus the event's last step. For example, a previous [S0,
     * S1] and an event ending in S2 give [S0, S1, S2]. When results already exist and the event
     * has no steps, nothing is stored.
     */
    public void addResult(ProcessingResultEvent event) {
        if (!hasAnyResult()) {
            resultEvents.add(new ConstructorProcessingEventContainer(event));
        } else if (!UtilsCommon.isEmpty(event.steps)) {
            // Passing resultEvents.size() clears the guard in getPreviousResultEvent only while
            // there are fewer results than steps.
            ProcessingResultEvent previousEvent = getPreviousResultEvent(resultEvents.size());
            // With no earlier active result the list starts empty; the visible count only sets its
            // capacity.
            ArrayList<CompositionStep> steps = previousEvent != null ? new ArrayList<>(previousEvent.steps) : new ArrayList<CompositionStep>(getVisibleStepsCount());
            final ArrayList<CompositionStep> newSteps = event.steps;

            final CompositionStep newStep = newSteps.get(newSteps.size() - 1);
            steps.add(newStep);

            resultEvents.add(new ConstructorProcessingEventContainer(new ProcessingResultEvent(event.sessionId, event.kind, event.resultUri, event.remoteUri, event.resultId, steps, event.faceFound)));
        }
    }

    /**
     * Marks only the first content of each step. With [H hidden, A active, B active], the contents
     * of H and A become locked sources, and B's becomes an unlocked previous-result slot. The flag
     * flips after the first active step is marked, so that step stays locked.
     */
    private void normalizeStepsContent() {
        // lock contents up to and including the first active step, the following steps take the previous result
        boolean lock = true;

        for (ConstructorStep step : steps) {
            if (!UtilsCommon.isEmpty(step.contents)) {
                final CropNRotateModel model = step.contents.get(0);
                model.setLocked(lock);
                model.setResult(!lock);
            }
            if (step.isActive()) {
                lock = false;
            }
        }
    }

    public void setCurrentlyProcessing(int stepIndex) {
        // Bumping the counter gives each run a distinct getResultFilePrefix.
        incrementalStepId++;
        currentlyProcessingIndex = stepIndex;
    }

    public void clearCurrentlyProcessing() {
        currentlyProcessingIndex = NO_INDEX;
    }

    public boolean isCurrentlyProcessing() {
        return currentlyProcessingIndex != NO_INDEX;
    }

    /**
     * A null event removes the last entry only when index points at it. A non-null error is
     * appended only when index is the next free slot, size(). Other indexes change nothing, but
     * processing is cleared in every case.
     */
    public void setError(int index, ConstructorProcessingErrorEvent errorEvent) {
        if (errorEvent == null) {
            if (index >= 0 && index == resultEvents.size() - 1) {
                resultEvents.remove(index);
            }
        } else if (index == resultEvents.size()) {
            resultEvents.add(new ConstructorProcessingEventContainer(errorEvent));
        }

        clearCurrentlyProcessing();
    }

    public int getCurrentlyProcessing() {
        return currentlyProcessingIndex;
    }

    /**
     * Returns NO_INDEX for a negative stepIndex or a step that already has a successful outcome.
     * Otherwise it counts the leading outcomes up to stepIndex that are results or no-face errors,
     * and stops at the first other error. For example, [result, no-face] with stepIndex 3 gives 2,
     * and [result, other error] with stepIndex 1 gives 1, so step 1 runs again.
     */
    public int getNextProcessingIndex(int stepIndex) {
        if (stepIndex < 0 || (stepIndex < resultEvents.size() && resultEvents.get(stepIndex) != null && !isErrorIndex(stepIndex))) {
            return NO_INDEX;
        }

        int nextIndex = 0;

        for (int i = 0, size = steps.size(); i < size; i++) {
            if (i > stepIndex || i >= resultEvents.size()) {
                break;
            }

            final ConstructorProcessingErrorEvent event = resultEvents.get(i).errorEvent;

            if (event == null || event.isNoFace()) {
                nextIndex++;
            } else {
                break;
            }
        }

        return nextIndex;
    }

    /**
     * Collects the local file paths of every stored result plus the cached source, if one exists.
     */
    public List<String> getAllResultsImagesPaths() {
        final List<String> paths = new ArrayList<>();

        for (int i = 0; i < resultEvents.size(); i++) {
            if (hasResult(i)) {
                paths.add(resultEvents.get(i).resultEvent.resultUri.getPath());
            }
        }

        if (originalModels != null && originalModels.length > 0) {
            final CropNRotateModel originalModel = originalModels[0];

            if (originalModel.uriPair.cache != null) {
                paths.add(originalModel.uriPair.cache.getPath());
            }
        }

        return paths;
    }

    /**
     * Builds a text dump of the steps and outcomes, marking each content as HTTP or file with its
     * fixed and result flags; error entries are printed via the error event's toString.
     */
    public String getInfo() {
        final StringBuilder build = new StringBuilder("steps " + steps.size() + ": \n");

        for (ConstructorStep step : steps) {
            build.append(step.id)
                    .append(step.isActive() ? "" : "(HIDDEN)")
                    .append("{");
            for (CropNRotateModel content : step.contents) {
                if (UtilsCommon.isHttpUri(content.uriPair.source.uri)) {
                    build.append("(HTTP), ");
                } else {
                    build.append("(FILE)")
                            .append(content.isFixed() ? "(FIXED)" : "")
                            .append(content.isResult() ? "(RESULT)" : "")
                            .append(", ");
                }
            }
            build.append("} ");
        }

        build.append("\nResultEvents: ").append(resultEvents.size());

        if (!UtilsCommon.isEmpty(resultEvents)) {
            for (int i = 0; i < resultEvents.size(); i++) {
                build.append("\n");

                final ConstructorProcessingEventContainer container = resultEvents.get(i);

                if (container.resultEvent != null) {
                    for (CompositionStep step : container.resultEvent.steps) {
                        build.append(step.id)
                                .append("{");
                        for (CropNRotateModel content : step.contents) {
                            if (UtilsCommon.isHttpUri(content.uriPair.source.uri)) {
                                build.append("(HTTP), ");
                            } else {
                                build.append("(FILE)")
                                        .append(content.isFixed() ? "(FIXED)" : "")
                                        .append(content.isResult() ? "(RESULT)" : "")
                                        .append(", ");
                            }
                        }
                        build.append("} ");
                    }
                } else {
                    build.append(container.errorEvent);
                }
            }
        }

        return build.toString();
    }

    /**
     * Returns the iws of the first step, or null when there are no steps.
     */
    public String[] getFirstStepIWS() {
        TemplateModel firstStepTemplate = getStepIfExists(0);
        return firstStepTemplate != null ? firstStepTemplate.iws : null;
    }

    public void setShareData(Bundle savedCreateBundle,
                             CompositionModel model, boolean watermarkRemoved,
                             String downloadedResultFilePath) {
        mCreatedCompositionCollageBundle = savedCreateBundle;
        mCreatedComposition = model;
        mWatermarkRemoved = watermarkRemoved;
        mDownloadedFilePath = downloadedResultFilePath;
    }

    public CompositionModel getCreatedComposition() {
        return mCreatedComposition;
    }

    public Bundle getCreatedCompositionCollageBundle() {
        return mCreatedCompositionCollageBundle;
    }

    public boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }

    public String getDownloadedFilePath() {
        return mDownloadedFilePath;
    }

    /**
     * Blocks on Glide's get(), so it must not run on the main thread. Any failure is rethrown
     * unchecked through sneakyThrow.
     */
    @SuppressWarnings({"unchecked", "UnnecessaryBoxing"})
    public static Pair<Uri, Boolean> createCropped(Context context, CropNRotateModel cropAndRotate, String croppedSourceFilename, boolean detectFace) {
        try {
            final Uri croppedUri;
            Boolean faceFound;
            final Bitmap croppedBitmap;
            // A crop is rebuilt when crop or rotate settings exist or when there is no cached
            // copy; otherwise the cached uri is reused and no bitmap is decoded.
            final boolean recreateCrop = !cropAndRotate.cropNRotate.isEmpty() || UtilsCommon.isEmptyUri(cropAndRotate.uriPair.cache);

            if (recreateCrop) {
                final Uri sourceUri = UtilsCommon.isEmptyUri(cropAndRotate.uriPair.cache) ? cropAndRotate.uriPair.source.uri : cropAndRotate.uriPair.cache;
                final BitmapTransformation[] transformations = new BitmapTransformation[]{new Crop(cropAndRotate.cropNRotate, true),
                        new GlideUtils.FitCenterOnlyDownscale()};
                final int maxSize = SimpleAsyncImageLoader.getMaxSize(context);
                // Disk and memory caches are bypassed so the source is decoded fresh, then cropped
                // and only ever scaled down to fit within maxSize.
                croppedBitmap = Glide.with(context).asBitmap().load(sourceUri)
                        .signature(GlideUtils.createSignature(sourceUri))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .format(UtilsCommon.getDecodeFormat(context))
                        .transform(transformations)
                        .submit(maxSize, maxSize).get();
                // Writes under the given name in the cache dir, overwriting any earlier crop for
                // the same variant.
                final File croppedSourceFile = new File(Utils.getCacheDir(context), croppedSourceFilename);
                final FileOutputStream fos = new FileOutputStream(croppedSourceFile);

                try {
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                } catch (Throwable e) {
                    AnalyticsUtils.logException(e, context);
                    e.printStackTrace();
                    // The write error is logged and rethrown; the finally block still closes the
                    // stream.
                    throw e;
                } finally {
                    UtilsCommon.closeSilently(fos);
                }

                croppedUri = Uri.fromFile(croppedSourceFile);
                // Seeds Glide's cache for the new file uri with the bitmap already in memory,
                // under the same signature scheme.
                com.norvenia.photolab.utils.glide.GlideUtils.putToCache(context, croppedUri, GlideUtils.createSignature(croppedUri),
                        croppedBitmap, SimpleAsyncImageLoader.CACHE_OPTIONS, false, maxSize, maxSize,
                        new GlideUtils.FitCenterOnlyDownscale());
            } else {
                croppedUri = cropAndRotate.uriPair.cache;
                croppedBitmap = null;
            }

            if (detectFace) {
                Log.i(TAG, "AsyncTask: cropped original ready, start face detector");
                try {
                    // Detection uses the decoded bitmap when one exists, else reads the cached uri
                    // and passes the crop settings.
                    faceFound = croppedBitmap != null ? FaceFinderService.detectFace(context, croppedBitmap) : FaceFinderService.detectFaceInUri(context, croppedUri, cropAndRotate.cropNRotate);
                    Log.i(TAG, "AsyncTask: face detector finished - faceFound=" + faceFound);
                } catch (Throwable e) {
                    Log.e(TAG, "AsyncTask: face detector failed", e);
                    AnalyticsUtils.logException(e, context);
                    faceFound = true; // assume a face when detection fails
                }
            } else {
                // A null faceFound means detection was not requested, as opposed to false for no
                // face.
                faceFound = null;
            }

            return Pair.create(croppedUri, faceFound);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Must read fields in the exact order writeToParcel writes them, base class first; any change
     * to one side needs the same change to the other.
     */
    private ConstructorModel(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);

        this.variantIndex = in.readInt();

        this.incrementalStepId = in.readInt();
        this.currentlyProcessingIndex = in.readInt();

        this.steps = UtilsCommon.readArrayList(in, classLoader);
        this.textModels = UtilsCommon.readArrayList(in, classLoader);

        this.resultEvents = UtilsCommon.readArrayList(in, classLoader);
        this.originalModels = Utils.readParcelableArray(in, classLoader, CropNRotateModel[].class);
        this.croppedOriginal = Utils.parseUri(in.readString());
        this.croppedTrackingResult = in.readString();
        this.originalFaceFound = in.readInt();

        this.analyticsActiveIndex = in.readInt();

        // The boolean is stored as an int, 1 for true.
        mWatermarkRemoved = in.readInt() == 1;
        mDownloadedFilePath = in.readString();
        mCreatedComposition = in.readParcelable(classLoader);
        mCreatedCompositionCollageBundle = in.readParcelable(classLoader);
    }

    /**
     * Writes in the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(variantIndex);

        out.writeInt(incrementalStepId);
        out.writeInt(currentlyProcessingIndex);

        UtilsCommon.writeArrayList(out, steps, flags);
        UtilsCommon.writeArrayList(out, textModels, flags);

        UtilsCommon.writeArrayList(out, resultEvents, flags);
        out.writeParcelableArray(originalModels, flags);
        out.writeString(Utils.uriToString(croppedOriginal));
        out.writeString(croppedTrackingResult);
        out.writeInt(originalFaceFound);

        out.writeInt(analyticsActiveIndex);

        out.writeInt(mWatermarkRemoved ? 1 : 0);
        out.writeString(mDownloadedFilePath);
        out.writeParcelable(mCreatedComposition, flags);
        out.writeParcelable(mCreatedCompositionCollageBundle, flags);
    }

    /**
     * A null loader falls back to this class's loader so nested parcelables can be resolved.
     */
    public static final ClassLoaderCreator<ConstructorModel> CREATOR = new ClassLoaderCreator<ConstructorModel>() {

        @Override
        public ConstructorModel[] newArray(int size) {
            return new ConstructorModel[size];
        }

        @Override
        public ConstructorModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorModel createFromParcel(Parcel source, ClassLoader loader) {
            if (loader == null) {
                loader = ConstructorModel.class.getClassLoader();
            }

            return new ConstructorModel(source, loader);
        }
    };

    /**
     * Rebuilds an editable chain from a finished result. The first non-result content becomes the
     * locked source and is cropped without face detection. Each step gets fresh content copies and
     * a new id. Every intermediate step's result comes from the next step's remote result uri; the
     * last step uses the given result.
     */
    public ConstructorModel(Context context, TemplateModel baseTemplate, ProcessingResultEvent result, Bundle savedCreateBundle) {
        this(0);

        final int faceFound = result.faceFound;
        final List<CompositionStep> steps = result.steps;
        final ArrayList<CompositionStep> constructorSteps = new ArrayList<>(steps.size());

        List<CropNRotateModel> allSourceModels = new ArrayList<>();

        for (CompositionStep step : result.steps) {
            for (CropNRotateModel model : step.contents) {
                if (!model.isResult()) {
                    allSourceModels.add(model);
                }
            }
        }

        // Needs at least one non-result content; otherwise get(0) throws
        // IndexOutOfBoundsException.
        CropNRotateModel tmpSourceFile = allSourceModels.get(0);
        final CropNRotateModel sourceFile = new CropNRotateModel(tmpSourceFile, false, false);

        sourceFile.setLocked(true);
        allSourceModels.set(0, sourceFile);

        final String croppedSource = getCroppedSourceFilename();
        final Pair<Uri, Boolean> sourceCropPair = createCropped(context, sourceFile, croppedSource, false);
        setCropNRotateModel(new CropNRotateModel[]{sourceFile}, sourceCropPair.first, faceFound);

        for (int stepNum = 0; stepNum < steps.size(); stepNum++) {
            CompositionStep step = steps.get(stepNum);
            final ArrayList<CropNRotateModel> contents = new ArrayList<>(step.contents.size());
            boolean hasResultContentFixed = true;

            for (CropNRotateModel model : step.contents) {
                model = new CropNRotateModel(model, model.isResult(), model.isFixed() && model.isResult() && hasResultContentFixed);

                // On the first step, contents matching the source are locked.
                if (stepNum == 0 && model.uriPair.source.equals(sourceFile.uriPair.source)) {
                    model.setLocked(true);
                }

                contents.add(model);
                hasResultContentFixed = true;
            }

            step = new CompositionStep(step, contents);
            // outOptions are copied from the original step onto the new one.
            step.outOptions.putAll(steps.get(stepNum).outOptions);

            constructorSteps.add(step);
            // Pre-increment gives the first rebuilt step id 1.
            this.steps.add(new ConstructorStep(step, ++incrementalStepId));

            ProcessingResultEvent stepResult = result;

            if (stepNum != steps.size() - 1) { // download the result of the current step if it's not the last one
                final CropNRotateModel nextTemplateResult = steps.get(stepNum + 1).getResultContent();

                // A missing remote uri on the next step's result content aborts the rebuild with
                // IllegalArgumentException.
                if (nextTemplateResult == null || nextTemplateResult.uriPair.remote == null || UtilsCommon.isEmptyUri(nextTemplateResult.uriPair.remote.uri)) {
                    throw new IllegalArgumentException(stepNum + " step: Bad resultCropNRotateModel");
                }

                Uri stepRemoteUri = nextTemplateResult.uriPair.remote.uri;
                final AnalyticsInfo analyticsInfo = AnalyticsInfo.create(this, AnalyticsEvent.ProcessingType.Constructor);
                // The intermediate event comes from a ProcessorState built around this step with a
                // result-stub input, whose state uri is then set to the remote result.
                final ProcessorState processorState = new ProcessorState(context, BaseEvent.newSessionId(),
                        new ImageProcessModel[]{new ImageProcessModel(new SizedImageUri(CropNRotateModel.RESULT_STUB_URI, null), null, null, null, 0, null)},
                        step, this, analyticsInfo, new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(CropNRotateModel.RESULT_STUB_URI, null, null, null))}, 3, faceFound, false, null, null, true, 0L);
                processorState.stateData.uri = stepRemoteUri;
                stepResult = processorState.buildResultEvent();
            }

            // Each step is added with a snapshot of the steps rebuilt so far; addResult then makes
            // a later entry's list cumulative.
            addResult(new ProcessingResultEvent(stepResult.sessionId, stepResult.kind, stepResult.resultUri, stepResult.remoteUri, stepResult.resultId, new ArrayList<CompositionStep>(constructorSteps), stepResult.faceFound));

        }
        this.textModels = CollageView.extractTextModels(savedCreateBundle);

        // Share data is kept only for a CompositionModel base; the watermark flag and downloaded
        // path keep their defaults.
        if (baseTemplate instanceof CompositionModel) {
            mCreatedComposition = (CompositionModel) baseTemplate;
            mCreatedCompositionCollageBundle = savedCreateBundle;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
