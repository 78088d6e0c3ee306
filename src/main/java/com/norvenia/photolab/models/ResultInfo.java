package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;

import java.io.File;
import java.util.ArrayList;

/**
 * What the postprocessing screen works on and hands back: the main result the effects are applied
 * to, the last result shown (the main one or an effect's), and the tab and effect selected.
 */
public class ResultInfo implements Parcelable {

    public static final String EXTRA = ResultInfo.class.getName();

    /**
     * The result effects are applied to, with what the effect list is chosen by.
     */
    public static class MainProcessingResult {
        public final ProcessingResultEvent event;
        public final Uri originalImage;
        // cache key of the image
        public final String originalImageParams;
        // face flags of the result
        public final int sourceType;

        public MainProcessingResult(ProcessingResultEvent event) {
            this.event = event;
            this.originalImage = event.resultUri;
            this.originalImageParams = event.resultId;
            this.sourceType = event.faceFound;
        }

        public int getSourceCount() {
            return Math.max(1, event.getPhotoCount());
        }

        /**
         * Whether the result comes with masks that effects can use.
         */
        public boolean getSourceParams() {
            return !EditableMask.getAltMasks(event, false).isEmpty();
        }
    }

    public static class PostprocessingTabPosition {
        public static final PostprocessingTabPosition NO_GROUP_TAB_POSITION = new PostprocessingTabPosition(-1, null);
        public static final String NO_TAB_ANALYTICS_ID = "none";

        public final int tabPosition;
        public final String tabLegacyId;

        public PostprocessingTabPosition(int tabPosition, String tabLegacyId) {
            this.tabPosition = tabPosition;
            this.tabLegacyId = tabLegacyId;
        }

        public String getAnalyticsTabLegacyId() {
            return TextUtils.isEmpty(tabLegacyId) ? NO_TAB_ANALYTICS_ID : tabLegacyId;
        }
    }

    /**
     * An effect in a tab; effectPosition 0 is "no effect".
     */
    public static class PostprocessingPosition extends PostprocessingTabPosition {
        public final int effectPosition;
        public final String effectLegacyId;
        public final TemplateModel templateModel;

        public PostprocessingPosition(int tabPosition, String tabLegacyId, int effectPosition,
                                      String effectLegacyId, TemplateModel templateModel) {
            super(tabPosition, tabLegacyId);
            this.effectPosition = effectPosition;
            this.effectLegacyId = effectLegacyId;
            this.templateModel = templateModel;
        }
    }

    public final MainProcessingResult mainProcessingResult;
    private ProcessingResultEvent lastResultEvent;
    private PostprocessingTabPosition selectedTab = PostprocessingTabPosition.NO_GROUP_TAB_POSITION;
    private PostprocessingPosition selectedEffect = new PostprocessingPosition(-1, null, 0, null, null);

    public ResultInfo(ProcessingResultEvent mainResult) {
        this.mainProcessingResult = new MainProcessingResult(mainResult);
        this.lastResultEvent = mainResult;
    }

    public ProcessingResultEvent getLastResultEvent() {
        return lastResultEvent;
    }

    /** The result now shown: an effect's result, or null for the main result. */
    public void setLastResult(ProcessingResultEvent event) {
        this.lastResultEvent = event != null ? event : mainProcessingResult.event;
    }

    public PostprocessingTabPosition getSelectedTabPosition() {
        return selectedTab;
    }

    public PostprocessingPosition getSelectedEffectPosition() {
        return selectedEffect;
    }

    /**
     * Selecting an effect also selects its tab; selecting a tab keeps the effect.
     */
    public void select(PostprocessingTabPosition position) {
        if (position instanceof PostprocessingPosition) {
            selectedEffect = (PostprocessingPosition) position;
            selectedTab = new PostprocessingTabPosition(position.tabPosition, position.tabLegacyId);
        } else {
            selectedTab = position != null ? position : PostprocessingTabPosition.NO_GROUP_TAB_POSITION;
        }
    }

    /**
     * True while an effect is selected whose result has not arrived yet.
     */
    public boolean isInProgress() {
        if (selectedEffect.effectPosition == 0) {
            return false;
        }
        CompositionStep lastStep = lastResultEvent.getCompositionStep();
        return lastResultEvent == mainProcessingResult.event || lastStep == null
                || !TextUtils.equals(lastStep.legacyId, selectedEffect.effectLegacyId);
    }

    /**
     * The result to keep: the main result with the applied effect's step appended, or the main
     * result itself when no effect is applied.
     */
    public ProcessingResultEvent addLastResult() {
        ProcessingResultEvent main = mainProcessingResult.event;
        ProcessingResultEvent last = lastResultEvent;
        CompositionStep effectStep = last.getCompositionStep();
        if (last == main || effectStep == null) {
            return main;
        }
        ArrayList<CompositionStep> steps = new ArrayList<>(main.steps);
        steps.add(effectStep);
        return new ProcessingResultEvent(main.sessionId, last.kind, last.resultUri, last.remoteUri,
                last.resultId, steps, last.faceFound);
    }

    /**
     * Like addLastResult, for a result that must be on disk: a missing local file fails.
     */
    public ProcessingResultEvent applyLastResult() throws CouldNotOpenImageException {
        ProcessingResultEvent result = addLastResult();
        Uri uri = result.resultUri;
        if (uri == null || ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists())) {
            throw new CouldNotOpenImageException();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mainProcessingResult.event, flags);
        dest.writeParcelable(lastResultEvent == mainProcessingResult.event ? null : lastResultEvent, flags);
        dest.writeInt(selectedTab.tabPosition);
        dest.writeString(selectedTab.tabLegacyId);
        dest.writeInt(selectedEffect.tabPosition);
        dest.writeString(selectedEffect.tabLegacyId);
        dest.writeInt(selectedEffect.effectPosition);
        dest.writeString(selectedEffect.effectLegacyId);
        dest.writeParcelable(selectedEffect.templateModel, flags);
    }

    private ResultInfo(Parcel in, ClassLoader loader) {
        ProcessingResultEvent main = in.readParcelable(loader);
        ProcessingResultEvent last = in.readParcelable(loader);
        this.mainProcessingResult = new MainProcessingResult(main);
        this.lastResultEvent = last != null ? last : main;
        this.selectedTab = new PostprocessingTabPosition(in.readInt(), in.readString());
        int tabPosition = in.readInt();
        String tabLegacyId = in.readString();
        int effectPosition = in.readInt();
        String effectLegacyId = in.readString();
        TemplateModel template = in.readParcelable(loader);
        this.selectedEffect = new PostprocessingPosition(tabPosition, tabLegacyId, effectPosition, effectLegacyId, template);
    }

    public static final ClassLoaderCreator<ResultInfo> CREATOR = new ClassLoaderCreator<ResultInfo>() {
        @Override
        public ResultInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new ResultInfo(source, loader == null ? ResultInfo.class.getClassLoader() : loader);
        }

        @Override
        public ResultInfo createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    };
}
